/*
 * Launches AppsBuilderMain the way the launcher does, over a simulated Wi-Fi connection, then
 * prints the visible texts and web contents once the screen stops changing. It does not extend
 * TestBase, so it starts no test server and resets no static fields. The optional push property
 * starts the app as a push notification would.
 */
package com.zenvevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app under Robolectric, as Android starts its launcher, and prints what the screen
 * shows: mvn -q test -Dtest=StartApp [-Dpush=TEXT]. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so any connectivity check the app makes sees a
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, AppsBuilderMain.class);
        if (System.getProperty("push") != null) {
            // Sets the same extra that TestBase.pushStart uses.
            intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, System.getProperty("push"));
        }
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();

        // the screen has settled when it stayed the same for a second; ten seconds at most
        String screen = "";
        long end = System.currentTimeMillis() + 10000;
        long stable = System.currentTimeMillis();
        // The loop ends at whichever comes first: ten seconds in total, or one second without a
        // change. For example, if the last change happens at 3.2 s, it stops at about 4.2 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1000) {
            // Runs the main-thread work that is pending. The 50 ms sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder now = new StringBuilder();
            describe(main.getWindow().getDecorView(), now);
            // Any difference in the whole description restarts the one-second count.
            if (!now.toString().equals(screen)) {
                screen = now.toString();
                stable = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        System.out.println("The screen shows:\n" + screen);
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not searched further, so button labels print as
        // well. An empty TextView prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            out.append("  web view: ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).append('\n');
        } else if (view instanceof ViewGroup) {
            // Walks the children depth first, in drawing order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
