/*
 * Launches the app. application.init picks a mode, and a push start only shows the notification
 * text. Any other mode downloads the configuration on a background thread, then returns to the UI
 * thread to parse, store and check it. After the integrity and authentication checks pass, the
 * mailing list, promo popup and beacon jobs run one after another, each started from the previous
 * one's completion callback.
 */
package com.zenvevik;

import android.app.Activity;
import android.os.Bundle;

import com.zenvevik.AppsBuilderApplication.ABMode;
import com.zenvevik.AppsBuilderApplication.ABResult;
import com.zenvevik.AppsBuilderApplication.DownloadData;
import com.zenvevik.AppsBuilderApplication.OnABAuthListener;
import com.zenvevik.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.zenvevik.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: starts the application in the mode that init picks.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        void callback(ABMode mode);
    }

    private AppsBuilderApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AppsBuilderApplication) getApplication();
        application.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {
                if (mode == ABMode.PUSH) {
                    // Shows the text carried by the push intent with an OK button, no icon and no
                    // listener, so a tap only hides the bar; the configuration is not loaded in
                    // this mode.
                    application.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else {
                    loadApp();
                }
            }
        });
    }

    /**
     * Downloads the configuration, then runs the start jobs in turn.
     */
    private void loadApp() {
        String url = application.getServer() + String.format(getString(R.string.URL_JSON_APP), AppsBuilderApplication.getAppId(this));
        // No form args, so this is a GET. Cache true also writes the body to the cache json file
        // before the listener runs.
        Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(final DownloadData result) {
                // The listener runs on the download thread and startApp touches views, so it is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startApp(result._result);
                    }
                });
            }
        }, true);
    }

    private void startApp(String body) {
        final Activity activity = this;
        try {
            // A failed download gives a null body and the parse throws. The catch swallows it, so
            // getJsonApp below falls back to the configuration kept earlier.
            AppsBuilderApplication.setJsonApp(this, new JSONObject(body));
        } catch (Exception e) {
            // no answer: the stored or cached configuration serves
        }
        JSONObject json = AppsBuilderApplication.getJsonApp(this);
        // Stops with a message when the configuration is null or lacks a non-empty categories
        // array, the cases checkForIntegrity fails on in ConfigurationTest.
        if (application.checkForIntegrity(this, json) == ABResult.FAILED) {
            application.getAbMessageBar(this, false).show("This app has no content.", "OK", -1, null);
            return;
        }
        application.checkForAuth(this);
        // The trailing false asks for the full check, which may show the Facebook login dialog.
        // The start jobs run only on SUCCESS.
        application.checkAuthApp(this, findViewById(android.R.id.content), json, new OnABAuthListener() {

            @Override
            public void onAuthListener(ABResult success) {
                if (success != ABResult.SUCCESS) {
                    return;
                }
                // Each job's result is ignored, so the next job starts even when the previous one
                // failed; the empty beacons callback ends the chain.
                application.mailingList(activity, new OnJobCompleteListener() {

                    @Override
                    public void callback(ABResult success) {
                        application.promoPopup(activity, new OnJobCompleteListener() {

                            @Override
                            public void callback(ABResult success) {
                                application.beacons(activity, new OnJobCompleteListener() {

                                    @Override
                                    public void callback(ABResult success) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, false);
    }
}
