package com.zenvevik;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.zenvevik.AppsBuilderApplication.ABResult;
import com.zenvevik.AppsBuilderApplication.DownloadData;
import com.zenvevik.AppsBuilderApplication.OnABAuthListener;
import com.zenvevik.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.zenvevik.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the application: downloads, the cached configuration, the dialog and the
 * device registration.
 */
public class Utilities {

    /* Queue of file requests, handed to OnAsyncDownloadQueueCompleteListener. */
    public static class FileRequestQueue {
    }

    /**
     * Downloads a url on a thread of its own: a GET, or a form POST of args when they are given.
     * The listener gets the body (null when the request fails) and the args. With cache true a
     * body is also written as the cache json file.
     */
    public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> args, final OnAsyncDownloadCompleteListener listener,
            final boolean cache) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadData data = new DownloadData();
                data._args = new Bundle();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (args != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> arg : args.entrySet()) {
                            data._args.putString(arg.getKey(), arg.getValue());
                            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(arg.getValue() == null ? "" : arg.getValue(), "UTF-8"));
                        }
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    data._result = readAll(connection.getInputStream());
                    if (cache) {
                        File folder = getCacheFolder(context);
                        folder.mkdirs();
                        FileOutputStream file = new FileOutputStream(new File(folder, "json"));
                        file.write(data._result.getBytes(StandardCharsets.UTF_8));
                        file.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onAsyncDownloadComplete(data);
                }
            }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static File getCacheFolder(Context context) {
        return new File(context.getCacheDir(), String.format(context.getString(R.string.URL_CACHE), context.getString(R.string.app_id)));
    }

    /**
     * @return the text of the cache json file, "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        try {
            return readAll(new FileInputStream(new File(getCacheFolder(context), "json")));
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * @return the "mailinglist" object of the configuration, null when there is none.
     */
    public static JSONObject getMailingListEnabled(Activity activity) {
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        return json == null ? null : json.optJSONObject("mailinglist");
    }

    /**
     * Returns the dialog over the activity's content, adding it the first time.
     */
    public static View inflateLoginView(Activity activity) {
        View dialog = activity.findViewById(R.id.layout_mailinglist);
        if (dialog == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            dialog = activity.getLayoutInflater().inflate(R.layout.ab_dialog, content, false);
            content.addView(dialog);
        }
        return dialog;
    }

    /**
     * Shows the dialog in front, as a plain message: the email field is emptied and gone.
     */
    public static void prepareDialogStyle(Activity activity, View dialog) {
        EditText email = (EditText) dialog.findViewById(R.id.edit_mailinglist);
        email.setText("");
        email.setVisibility(View.GONE);
        dialog.setVisibility(View.VISIBLE);
        dialog.bringToFront();
    }

    /**
     * Binds the dialog's buttons: no hides it and runs no; yes hides it first when hideOnYes,
     * then runs yes.
     */
    public static void prepareRunnableAuth(Activity activity, final View dialog, final Runnable yes, final Runnable no, final boolean hideOnYes) {
        dialog.findViewById(R.id.button_no).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.setVisibility(View.GONE);
                no.run();
            }
        });
        dialog.findViewById(R.id.button_yes).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hideOnYes) {
                    dialog.setVisibility(View.GONE);
                }
                yes.run();
            }
        });
    }

    /**
     * A stored login passes; else a check-only call fails, and otherwise the dialog asks the
     * user to log in with Facebook.
     */
    public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener callback, boolean isCheckOnly) {
        final AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
        if (application.getTimeoutAuthentication(activity) != -1) {
            callback.onAuthListener(ABResult.SUCCESS);
            return;
        }
        if (isCheckOnly) {
            callback.onAuthListener(ABResult.FAILED);
            return;
        }
        View dialog = inflateLoginView(activity);
        prepareDialogStyle(activity, dialog);
        ((TextView) dialog.findViewById(R.id.message_text)).setText(R.string.auth_message);
        prepareRunnableAuth(activity, dialog, new Runnable() {

            @Override
            public void run() {
                application.facebookLoginClicked(activity, activity.getString(R.string.facebook_app_id), null, new OnABAuthListener() {

                    @Override
                    public void onAuthListener(ABResult success) {
                        if (success == ABResult.SUCCESS) {
                            application.setTimeoutAuthentication(activity);
                            application.setButtonLogout(activity, true, true);
                        }
                        callback.onAuthListener(success);
                    }
                });
            }
        }, new Runnable() {

            @Override
            public void run() {
                callback.onAuthListener(ABResult.FAILED);
            }
        }, true);
    }

    /**
     * Tells the server, clears the stored profile and login time, closes the Facebook session
     * and hands the server's answer to the callback.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> args = new HashMap<String, String>();
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            args.put("token", session.getAccessToken());
        }
        String url = application.getServer() + String.format(activity.getString(R.string.URL_LOGOUT), AppsBuilderApplication.getAppId(activity));

        application.setUserProfile(activity, "");
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
        application.onClickLogout(activity);
        getRemoteFile(activity, url, args, callback, false);
    }

    /**
     * Registers the device with the server once, storing the id that the server gives.
     */
    public static void registerDevice(Activity activity) {
        if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
            return;
        }
        final Context context = activity.getApplicationContext();
        AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        String url = application.getServer() + String.format(activity.getString(R.string.URL_REGISTER_DEVICE), AppsBuilderApplication.getAppId(activity));

        getRemoteFile(context, url, args, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData result) {
                try {
                    AppsBuilderApplication.setAppsBuilderId(context, new JSONObject(result._result).getString("appsbuilderid"));
                } catch (Exception e) {
                    // not registered: tried again at the next start
                }
            }
        }, false);
    }

    /**
     * Tells the listener whether Bluetooth is there and on.
     */
    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
