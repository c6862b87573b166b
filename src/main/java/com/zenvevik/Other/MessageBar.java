/*
 * Keeps one shared MessageBar whose bar view belongs to the activity passed to the last init. show
 * fills in that view, so init must run for the current activity first. getInstance ignores its
 * argument.
 */
package com.zenvevik.Other;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevik.R;
import com.zenvevik.Utilities;

/**
 * A bar over the bottom of the screen with a message and a button; a tap on the button hides it.
 */
public class MessageBar {

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    private static MessageBar instance;
    private View bar;

    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    /**
     * Puts the bar on the activity's content, once per activity.
     */
    public void init(Activity activity, boolean hideKeyboard) {
        if (hideKeyboard) {
            Utilities.hideSoftwareKeyboard(activity);
        }
        // Reuses the bar already added to this activity, so repeated init calls do not stack
        // copies.
        bar = activity.findViewById(R.id.mbContainer);
        if (bar == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflated with content as the parent for its layout params but not attached, then
            // added explicitly.
            bar = activity.getLayoutInflater().inflate(R.layout.ab_message_bar, content, false);
            content.addView(bar);
        }
    }

    public void show(String message, String buttonText, int icon, final OnMessageClickListener listener) {
        TextView text = (TextView) bar.findViewById(R.id.mbMessage);
        text.setText(message);
        // -1 means no icon, and 0 clears the left drawable.
        text.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        // Captured so the click hides the bar this call showed, even if a later init points bar at
        // another activity's view.
        final View shown = bar;
        Button button = (Button) bar.findViewById(R.id.mbButton);
        button.setText(buttonText);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shown.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        bar.setVisibility(View.VISIBLE);
        bar.bringToFront();
    }
}
