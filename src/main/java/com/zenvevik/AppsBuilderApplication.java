package com.zenvevik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageRequest;
import com.zenvevik.Other.MessageBar;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * AppsBuilder Application class
 *
 */
public class AppsBuilderApplication extends Application implements StatusCallback {
    /**
     * Build mode of the application.
     *
     */
    static public enum ABMode {
        DEMO, RELEASE, PUSH
    }

    /**
     * Result of an event call.
     *
     */
    static public enum ABResult {
        SUCCESS, FAILED
    }

    /*
     * Interface when a job ends
     */
    static public interface OnJobCompleteListener {
        public void callback(ABResult success);
    }

    /*
     * Success callback interface.
     */
    static public interface OnSuccessListener {
        public void callback(boolean success);
    }

    /**
     * Interface called when authentication completes.
     *
     */
    static public interface OnABAuthListener {
        public void onAuthListener(ABResult success);
    }

    /*
     * Interface called on swipe to refresh.
     */
    static public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    /**
     * Holds a downloaded response body together with the arguments of its request.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    static public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData result);
    }

    static public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue result);
    }
    
    static public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject result);
    }

    /**
     * Returns the shared image loader, creating it with a memory cache on first use.
     *
     * @param Activity
     *            activity The activity used to create the request queue.
     */
    public static ImageLoader getImageLoader(Activity activity) {

        // Created once and shared across the app; the request queue comes from the first activity
        // passed.
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    /**
     * This method prepares and returns the request queue used for images,
     * cached in the "images" folder of the application cache.
     *
     * @param Activity
     *            activity The activity used to create the queue.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        // Built once. The cache folder is URL_CACHE formatted with the app id, plus "/images".
        if (requestImgQueue == null) {
            String cacheFolder = String.format(activity.getString(R.string.URL_CACHE), activity.getString(R.string.app_id));
            cacheFolder += "/images";
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), cacheFolder)), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    /**
     * Add an image request to the queue.
     *
     * @param Activity
     *            activity The activity used to get the queue.
     * @param ImageRequest
     *            req The request to add.
     * @return nothing.
     */
    public static void addImageRequest(Activity activity, ImageRequest req) {
        getRequestImgQueue(activity).add(req);
    }

    /**
     * Get GPS state, as set from the application resources.
     *
     * @return boolean true if is enables, false otherwise.
     */
    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /*
     * Set image cache size (bytes)
     */
    private static final int MEMORY_CACHE = 4194304; // 4mb

    /* interface to constants value */
    public static final int MENU_PROFILE = 16777202;
    public static final int MENU_LOGOUT = 16777201;

    /*
     * Preferences tags
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.zenvevik.PUSH_INTENT";
    public static final String AB_SHARED_PREFERENCES = "com.zenvevik.AB_SHARED_PREFERENCES";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_SERVICES = "com.zenvevik.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.zenvevik.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.zenvevik.intent.action.broadcast";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    /* flag used while open session to Facebook. */
    public boolean facebookSessionStarted = false;
    /* callback listener for authentication task */
    private OnABAuthListener authCallback;
    /* mediaplayer instance */
    private FFmpegMediaPlayer player;
    /* flag to detect if activity has landscape disabled */
    private boolean noLandscape;
    /* activity that started the Facebook login */
    Activity activity;
    /* debug purpose tag */
    private static final String TAG = "AppsBuilderApplication";
    /* current application server */
    private String server;
    /* static instance value of request queue for image caching */
    private static RequestQueue requestImgQueue;
    /* static instance value of image loader for image caching */
    private static ImageLoader mImageLoader;
    private static ImageCache mImageCache;

    /* Is application build in mode DEMO or RELEASE */
    private static boolean demo;
    private static WebView advWebView;
    /* JSON object to keep the payload of server */
    private static JSONObject jsonApp;
    /* Device location object */
    public static LocationClient mLocationClient;
    /* tag used to set layout tab */
    private boolean isLayoutTab;
    /* tag used to set layout tab sliding */
    private boolean isLayoutTabSlide;
    /* tag used to set layout fixed menu */
    private boolean isLayoutFixedMenu;
    /* flag storing whether GPS is enabled */
    private boolean gpsEnabled;
    /* last feed read by getFeed */
    private JSONObject feeds;
    private static int APP_ID;

    /**
     * @param Context
     *            context The context used to read the application id.
     * @return int the application id from resources.
     */
    public static int getAppId(Context context) {
        // A value of 0 means not loaded yet. Integer.parseInt throws NumberFormatException if the
        // app_id resource is not numeric.
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return APP_ID;
    }

    /**
     * using Facebook SDK Callback interface
     *
     * @param Session
     *            active session of Facebook service.
     * @param SessionState
     *            current active session state.
     * @param Exception
     *            if any
     * @return nothing.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // All session state changes go through facebookView; the exception is not inspected here.
        facebookView(session);
    }

    /**
     * Check if a user profile has been stored.
     *
     * @param Context
     *            context current activity context.
     * @return true if a profile is stored, false otherwise.
     */
    public boolean enabledUserProfile(Context context) {
        // Needs more than 3 characters, so an empty string and "{}" both count as no profile.
        return getUserProfile(context).length() > 3;
    }

    /*
     * Whether the app configuration contains any beacons.
     */
    public static boolean hasBeacons(Activity activity) {
        return getJsonApp(activity).has("beacons") && getJsonApp(activity).optJSONArray("beacons").length() > 0;
    }

    /**
     * @param Context
     *            context The context where to retrieve JSON content.
     * @return JSONObject current JSON object.
     */
    public static JSONObject getJsonApp(Context context) {
        // Loads the configuration once per process, first from preferences and then from the cache
        // file. If parsing fails, jsonApp stays null and the load is tried again on the next call.
        // A parsed object is written back to preferences whenever the app id is non-zero.
        if (jsonApp == null) {
            // load json from preferences
            String json = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
            if (TextUtils.isEmpty(json)) {
                // json has not be retrieved yet. get from cache json file
                json = Utilities.getCacheJsonFile(context);
            }
            try {
                jsonApp = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (getAppId(context) != 0) {
                setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }

    /**
     * Walks the category tree along a path of indexes. Every index but the last selects a node
     * whose "child" array is entered; the last index picks the node returned. For example, pos [2,
     * 0, 5] returns categories[2].child[0].child[5]. A null or empty path returns the whole
     * configuration, and a bad index or a missing "child" array returns null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> pos) {
        JSONObject json = getJsonApp(activity);
        if (pos != null && pos.size() != 0) {
            try {
                JSONArray child = json.getJSONArray("categories");
                int i;
                for (i = 0; i < pos.size() - 1; i++) {
                    child = child.getJSONObject(pos.get(i)).getJSONArray("child");
                }
                return child.getJSONObject(pos.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
        return json;
    }

    /**
     * @param Context
     *            context The context where JSON has to be set.
     * @param JSONObject
     *            object The JSON object to set.
     * @return nothing.
     */
    public static void setJsonApp(Context context, JSONObject object) {
        // A null object is ignored, so the cached and stored configuration stay as they were.
        if (object != null) {
            jsonApp = object;

            // save json object to preferences
            Editor editor = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putString("json", jsonApp.toString()).commit();
        }
    }

    /**
     * Uses the same index path as getABCategory, but replaces the "child" array of the target
     * node. The change is made on the cached configuration object in memory only; preferences keep
     * the previous copy until setJsonApp is called. A null or empty path does nothing.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> pos, JSONArray child) {
        if (pos != null && pos.size() != 0) {
            try {
                JSONArray jsonArray = getJsonApp(activity).getJSONArray("categories");
                int i;
                for (i = 0; i < pos.size() - 1; i++) {
                    jsonArray = jsonArray.getJSONObject(pos.get(i)).getJSONArray("child");
                }
                jsonArray.getJSONObject(pos.get(i)).put("child", child);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param Activity
     *            activity The activity where to find the object.
     * @param String
     *            id The feed id.
     * @return JSONObject feed found.
     */
    public JSONObject getFeed(Activity activity, String id) {
        // The entry is removed as soon as it is read, so each id returned by setNextFeed can be
        // read only once.
        String feed = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(id, "");
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(id).commit();
        try {
            feeds = new JSONObject(feed);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }
        return feeds;
    }

    /**
     * Syncs the beacons table with the configuration. Every stored beacon is disabled first, then
     * each configured beacon is updated if its id exists or added if it is new. Stored beacons
     * missing from the configuration stay disabled. The callback fires only after the Bluetooth
     * check completes, or at once when there are no beacons.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
            return;
        }

        JSONArray newBeacons = getJsonApp(getApplicationContext()).optJSONArray("beacons");
        if (newBeacons != null && newBeacons.length() > 0) {
            List<Integer> current = new ArrayList<Integer>();
            DBBeaconsAdapter dbBeaconsAdapter = new DBBeaconsAdapter(this);
            dbBeaconsAdapter.open();
            // This must run before the update loop so that beacons no longer listed end up
            // disabled.
            dbBeaconsAdapter.disableAllBeacons();
            Cursor c = dbBeaconsAdapter.getAllBeacons();
            while (c.moveToNext()) {
                current.add(c.getInt(c.getColumnIndex("_id")));
            }
            c.close();

            for (int i = 0; i < newBeacons.length(); i++) {
                JSONObject beacon = newBeacons.optJSONObject(i);
                if (current.contains(beacon.optInt("id")))
                    dbBeaconsAdapter.updateBeacon(beacon.optInt("id"), beacon.optBoolean("enabled"), beacon.optString("uuid"), beacon.optInt("major"), beacon.optInt("minor"),
                            beacon.optDouble("longitude"), beacon.optDouble("latitude"), beacon.optString("message"), beacon.optString("redirect_url"), beacon.optString("distance"),
                            beacon.optInt("timeout"));
                else
                    dbBeaconsAdapter.addBeacon(beacon.optInt("id"), beacon.optBoolean("enabled"), beacon.optString("uuid"), beacon.optInt("major"), beacon.optInt("minor"),
                            beacon.optDouble("longitude"), beacon.optDouble("latitude"), beacon.optString("message"), beacon.optString("redirect_url"), beacon.optString("distance"),
                            beacon.optInt("timeout"));
            }
            dbBeaconsAdapter.close();

            Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                @Override
                public void callback(boolean success) {
                    callback.callback(ABResult.SUCCESS);
                }
            });
        }
    }

    /*
     * Open session to Facebook server.
     */
    public void facebookLoginClicked(Activity activity, String application, Bundle savedInstanceState, OnABAuthListener callback) {
        // Stores the activity and callback first, because facebookView reads both when the
        // Facebook SDK calls back.
        Session session = null;
        this.activity = activity;
        this.authCallback = callback;
        if (savedInstanceState != null) {
            // Restoring from saved state keeps a session alive across activity recreation. A
            // new session is built only when nothing could be restored.
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(application).build();
        }

        Session.setActiveSession(session);
        // A cached token lets the session open without showing the login UI.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new OpenRequest(activity).setCallback(this));
        }
        // Interactive login is started only from these states; an already open or opening session
        // is left as it is.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {

            // check network connectivity
            if (!Utilities.isNetworkAvailable(activity)) {
                AppsBuilderApplication application_class = (AppsBuilderApplication) activity.getApplication();
                application_class.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            } else {
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            }
        }
    }

    /**
     * using Facebook SDK Handle callbacks method
     *
     * @param Session
     *            active session of Facebook service.
     * @return nothing.
     */
    private void facebookView(final Session session) {
        // On success, the authentication flag is stored and the callback is told SUCCESS right
        // away. The profile download runs on its own thread and does not delay the callback. Any
        // other state returns without calling the callback.
        if (session.isOpened()) {
            setFacebookPreferences(true);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
                    // request remote json
                    HashMap<String, String> args = new HashMap<String, String>();
                    String url = application.getServer() + String.format(getString(R.string.URL_AUTHENTICATION), getAppId(activity));
                    args.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, args, new OnAsyncDownloadCompleteListener() {

                        @Override
                        public void onAsyncDownloadComplete(DownloadData result) {
                            String json = result._result;
                            try {
                                JSONObject obj = new JSONObject(json);
                                // If the response has no "user_profile", the exception is
                                // swallowed and the stored profile is left unchanged.
                                application.setUserProfile(getApplicationContext(), obj.opt("user_profile").toString());
                            } catch (Exception e) {
                                // profile not available
                            }

                        }
                    }, false);
                }
            }).start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        }

    }

    /**
     * Retrieve current active server.
     *
     * @return String current server URL.
     */
    public String getServer() {
        // Set server and check if is DEMO build mode or not.
        if (!isDemoApp()) {
            server = getString(R.string.domains);
        } else {
            if (server == null) {
                server = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", getString(R.string.domains));
            }
        }

        return server;
    }

    /**
     * Application run into DEMO mode only if this value is true.
     * 
     * @return true if application is DEMO mode, as set by the "is_demo"
     *         string resource ("1" or "0").
     */
    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Application will be set
     * 
     * @param boolean to DEMO demo state.
     */
    private void setAppDemo(boolean _demo) {
        demo = _demo;
    }

    /**
     * Check application configuration state.
     * 
     * @param Activity
     *            activity the current activity.
     * @param JSONObject
     *            json the application configuration.
     * @return SUCCESS if it has at least one category, FAILED otherwise.
     */
    public ABResult checkForIntegrity(final Activity activity, JSONObject json) {
        // Success needs a non-empty "categories" array. A null configuration or an empty array
        // both fail.
        if (json == null || !json.has("categories") || !(json.optJSONArray("categories").length() > 0)) {
            // wrong, error happened
            return ABResult.FAILED;
        }
        return ABResult.SUCCESS;
    }

    /**
     * Disable the logout buttons when the application has no authentication.
     * 
     * @param Activity
     *            activity current activity.
     */
    public void checkForAuth(Activity activity) {
        JSONObject json = getJsonApp(activity);
        try {
            JSONObject pageoption = json.optJSONObject("pageoption");
            // Buttons are disabled only when "pageoption" exists and has no "auth". A missing
            // "pageoption" leaves the stored button states unchanged.
            if (pageoption != null) {
                if (!pageoption.has("auth")) {
                    // disable buttons on top menu
                    setButtonLogout(activity, false, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Check the json for authentication enabled
     * 
     * @param activity
     *            current activity instance
     * @param view
     *            current view
     * @param json
     *            the page json
     * @param callback
     *            called with the authentication result
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener callback, final boolean isCheckOnly) {
        JSONObject authJson = null;
        boolean enable = false;
        try {
            // A non-object "pageoption" throws NullPointerException here. It is caught, and auth
            // is then treated as off.
            if (json != null && json.has("pageoption"))
                authJson = json.optJSONObject("pageoption").optJSONObject("auth");

            if (authJson != null) {
                // When an "auth" object exists without "enable", authentication counts as enabled.
                enable = authJson.optBoolean("enable", true);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // With no auth, the callback runs at once on the calling thread. Otherwise the check is
        // posted to the UI thread.
        if (authJson == null || !enable) {
            callback.onAuthListener(ABResult.SUCCESS);
            return;

        } else {
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, callback, isCheckOnly);
                }
            });

        }

    }

    public static void prepareRunnableMainThread(Activity activity, Runnable r) {
        // With a null activity the runnable is dropped, so any callback it would call never fires.
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Check button logout state.
     * 
     * @param Context
     *            context current activity context.
     * @return boolean If button has to be shown or not.
     */
    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("auth_buttonMenuLogout", false);
    }

    /**
     * Check button logout at start state.
     * 
     * @param Context
     *            context current activity context.
     * @return boolean If button has to be shown or not.
     */
    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Set third parts push service information. Both values null removes it.
     * 
     * @param Context
     *            context current activity context.
     */
    public static void setParseInfo(Context context, String applicationId, String clientKey) {

        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Clears the entry only when both values are null. When just one is null, org.json's put
        // with a null value removes that key, so the stored object lacks it.
        if (applicationId == null && clientKey == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("application_id", applicationId);
                json.put("client_key", clientKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", json.toString()).commit();
        }
    }

    /**
     * Get third parts push service information.
     * 
     * @param Context
     *            context current activity context.
     * @return JSONObject
     */
    public JSONObject getParseInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject json = new JSONObject();
        // Returns an empty object when nothing is stored or the stored text cannot be parsed.
        if (prefs.contains("parse")) {
            try {
                json = new JSONObject(prefs.getString("parse", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;

    }

    /**
     * Set third parts push service information.
     * 
     * @param Context
     *            context current activity context.
     */
    public static void setUrbanairshipInfo(Context context, String sender, String key, String secret) {

        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        if (sender == null && key == null && secret == null) {
            editor.remove("urbanairship").commit();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("gcm_sender", sender);
            json.put("app_key", key);
            json.put("app_secret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", json.toString()).commit();
    }

    /**
     * Get third parts push service information.
     * 
     * @param Context
     *            context current activity context.
     * @return JSONObject the stored information, null if it can't be parsed.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        JSONObject json = null;
        try {
            // The "{}" default gives an empty object when nothing is stored; null comes back only
            // if the stored text cannot be parsed.
            json = new JSONObject(prefs.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    /**
     * @param Activity
     *            activity The activity where mail list to has to be shown.
     * @param OnJobCompleteListener
     *            listener Event Listener to call when popup ends.
     * @return nothing.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener listener) {

        JSONObject json = Utilities.getMailingListEnabled(activity);

        // The popup is skipped when the mailing list is disabled or was already answered. Both the
        // accept path and the decline path mark it answered, so the popup appears at most once.
        if (json == null || !json.optBoolean("enable", false) || getMailingListRegistered()) {
            listener.callback(ABResult.SUCCESS);
            return;
        }
        final String thanks = json.optString("message_thx", "");
        final String msg = json.optString("message", "");

        final Runnable yesRunnable = new Runnable() {

            @Override
            public void run() {
                Utilities.hideSoftwareKeyboard(activity);
                EditText inEmail = (EditText) activity.findViewById(R.id.edit_mailinglist);
                String emailTxt = inEmail.getText().toString();

                boolean invalid = TextUtils.isEmpty(emailTxt) || !EmailValidator.getInstance().isValid(emailTxt);

                MessageBar messagebar = getAbMessageBar(activity, false);

                // An invalid email keeps the dialog open and does not call the listener; the user
                // can retry.
                if (invalid) {
                    messagebar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

                        @Override
                        public void onMessageClick() {
                        }
                    });
                } else {
                    setMailingListRegistered(true);
                    activity.findViewById(R.id.layout_mailinglist).setVisibility(View.GONE);
                    HashMap<String, String> args = new HashMap<String, String>();
                    String url = getServer() + activity.getString(R.string.URL_MAIL_REGISTER);

                    args.put("email", emailTxt);

                    // The registration request is sent with no callback, and the listener waits
                    // only for the thanks message to be tapped.
                    Utilities.getRemoteFile(activity, url, args, null, false);

                    messagebar.show(thanks, "OK", -1, new MessageBar.OnMessageClickListener() {

                        @Override
                        public void onMessageClick() {

                            listener.callback(ABResult.SUCCESS);
                        }
                    });
                }

            }
        };

        // Declining counts as answered, so the popup will not be shown again.
        final Runnable noRunnable = new Runnable() {

            @Override
            public void run() {
                setMailingListRegistered(true);
                listener.callback(ABResult.SUCCESS);
            }
        };

        prepareRunnableMainThread(activity, new Runnable() {

            @Override
            public void run() {

                View dialoglayout = Utilities.inflateLoginView(activity);
                Utilities.prepareDialogStyle(activity, dialoglayout);
                TextView message = (TextView) dialoglayout.findViewById(R.id.message_text);

                EditText inEmail = (EditText) dialoglayout.findViewById(R.id.edit_mailinglist);

                message.setText(msg);

                inEmail.setHint("email@");
                inEmail.setText("");
                inEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                inEmail.setVisibility(View.VISIBLE);

                Utilities.prepareRunnableAuth(activity, dialoglayout, yesRunnable, noRunnable, false);
            }
        });

    }

    /**
     * Enable/disable taking user GPS position flag.
     * 
     * @param position
     *            True to enable, otherwise false.
     */
    private void setGpsEnabled(Boolean position) {
        gpsEnabled = position;
    }

    /**
     * Retrieve the saved user profile information.
     * 
     * @return profile information from Facebook authentication in JSON format.
     */
    public String getUserProfile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        return prefs.getString("user_profile", "");
    }

    /**
     * Set the saved user profile information.
     * 
     * @param String
     *            profile Profile information from Facebook authentication in
     *            JSON format.
     * @return nothing.
     */
    public void setUserProfile(Context context, String profile) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        prefs.edit().putString("user_profile", profile).commit();
    }

    /**
     * Set user already inserted email information.
     * 
     * @param boolean
     *            registered Email information.
     * @return nothing.
     */
    public void setMailingListRegistered(boolean registered) {
        SharedPreferences prefs = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        prefs.edit().putBoolean("mailing_list", registered).commit();
    }

    /**
     * Retrieve whether the user already handled the mailing list.
     * 
     * @return boolean true if registered, false otherwise.
     */
    public boolean getMailingListRegistered() {
        SharedPreferences prefs = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        return prefs.getBoolean("mailing_list", false);
    }

    /**
     * Retrieve user stored Facebook authentication status information.
     * 
     * @return boolean Authentication status.
     */
    public boolean getFacebookAuthenticate() {
        SharedPreferences prefs = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("facebookAuth", false);
    }

    /**
     * Set user Facebook authentication value information.
     * 
     * @param boolean
     *            authenitcate Authentication information.
     * @return nothing.
     */
    public void setFacebookPreferences(boolean authenticate) {
        getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("facebookAuth", authenticate).commit();
    }

    /**
     * Retrieve application class instance in no landscape state.
     * 
     * @return true if application has no landscape mode, false otherwise.
     */
    public boolean noLandscape() {
        return noLandscape;
    }

    /**
     * Set application class instance in landscape or no landscape state. Values
     * are set in init method.
     * 
     * @param boolean
     *            noLandscape true if application has no landscape mode, false
     *            otherwise.
     * @return nothing.
     */
    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    /**
     * Show application promo or message downloaded from the server.
     * 
     * @param Activity
     *            activity Current active activity.
     * @param OnJobCompleteListener
     *            callback Popup result callback class.
     * @return nothing
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener callback) {
        Utilities.hideSoftwareKeyboard(activity);

        Utilities.getRemoteFile(activity, ((AppsBuilderApplication) activity.getApplication()).getServer() + String.format(activity.getString(R.string.URL_JSON_POPUP), getAppId(activity)),
                null, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData result) {
                        try {
                            JSONObject object = new JSONObject(result._result);
                            final String promoPopup = object.optString("message");

                            // An empty message and any error below both report SUCCESS, so the
                            // caller's flow goes on without a promo.
                            if (TextUtils.isEmpty(promoPopup)) {
                                // if no message you could proceed without and go through
                                callback.callback(ABResult.SUCCESS);
                            } else {

                                // for stability do it on main thread
                                final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                                container.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
                                        LayoutInflater inflater = activity.getLayoutInflater();
                                        // The bubble layout is inflated into the content view, so
                                        // it overlays the current screen.
                                        final View promoView = inflater.inflate(R.layout.ab_social_buble, container).findViewById(R.id.scrollViewFacebookLayout);
                                        promoView.setVisibility(View.VISIBLE);
                                        final WebView advWebView = (WebView) promoView.findViewById(R.id.feed_adv_webview);
                                        final TextView cancelButton = (TextView) promoView.findViewById(R.id.cancelFeedFacebook);
                                        cancelButton.setText("OK");
                                        cancelButton.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                promoView.setVisibility(View.INVISIBLE);
                                                // The callback is delayed until the user taps OK.
                                                callback.callback(ABResult.SUCCESS);
                                            }
                                        });

                                        // Using the server as base URL makes relative links and
                                        // resources in the message resolve against it.
                                        advWebView.loadDataWithBaseURL(application.getServer(), promoPopup, "text/html", "utf-8", null);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.callback(ABResult.SUCCESS);
                        }

                    }
                }, false);
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {

        Utilities.logout(activity, callback);
    }

    /**
     * Log out by Facebook service.
     * 
     * @param Activity
     *            activity the current activity.
     */
    public void onClickLogout(Activity activity) {
        AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        // Only a session that is not already closed is cleared, and only then is the stored
        // Facebook flag reset.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            application.setFacebookPreferences(false);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerToExternalPushService(getApplicationContext());
    }

    public MessageBar getAbMessageBar(Activity activity, boolean hideKeyboard) {
        // One shared bar, re-initialized for the given activity on every call.
        MessageBar messagebar = MessageBar.getInstance(activity);
        messagebar.init(activity, hideKeyboard);
        return messagebar;
    }

    /**
     * Application will be set in Tab mode.
     * 
     * @param Boolean
     *            tabPosition Tab state.
     */
    public void setAppLayoutTab(Boolean tabPosition) {
        isLayoutTab = tabPosition;
    }

    /**
     * Application will be set in Fixed Menu mode.
     * 
     * @param Boolean
     *            fixedMenu Fixed menu state.
     */
    public void setAppLayoutFixedMenu(Boolean fixedMenu) {
        isLayoutFixedMenu = fixedMenu;
    }

    /**
     * Application will be set in Tab and Sliding mode.
     * 
     * @param Boolean
     *            tabSlide Tab sliding state.
     */
    public void setAppLayoutTabSlide(Boolean tabSlide) {
        isLayoutTabSlide = tabSlide;
    }

    /**
     * Is application Tab layout enabled or not.
     * 
     * @return true if application uses tabs, otherwise false.
     */
    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    /**
     * Is application Tab sliding layout enabled or not.
     * 
     * @return true if application uses sliding tabs, otherwise false.
     */
    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    /**
     * Is application Menu fixed enabled or not.
     * 
     * @return true if application is Menu fixed, otherwise false.
     */
    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    /**
     * Check if application is run for the first time, and clear the flag.
     * 
     * @param Context
     *            context The application context.
     * @return boolean If application is started for the first time.
     */
    public boolean isFirstStart(Context context) {
        // Consumes the flag, so only the first call ever returns true.
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean firstStart = prefs.getBoolean("first_start", true);
        if (firstStart) {
            prefs.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    public void init(Activity activity, AppsBuilderMain.OnABModeListener modeCallback) {
        Intent intent = activity.getIntent();
        // A push start skips every default below: layout flags, demo flag, server, GPS and app id
        // are not set in that case.
        if (intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            // started by push notification
            modeCallback.callback(ABMode.PUSH);
        } else {
            // handle default parameters
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);

            // is application Landscape
            setNoLandscape(false);
            // The demo flag must be set before getServer is used, because it decides whether the
            // stored server or the resource default applies.
            setAppDemo(getString(R.string.is_demo).equals("1"));
            // Resets the stored server to the resource default on every non-push start, so a demo
            // server chosen earlier must be set again after init.
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));
            new AppsBuilderExtra().initUserLocationRetrieve(activity, this);

            // register Device
            Utilities.registerDevice(activity);
            // Bluetooth notifications are switched on again at every non-push start, whatever was
            // stored before.
            enableBluetoothNotification(getApplicationContext(), true);
            if (AppsBuilderApplication.isDemoApp()) {
                modeCallback.callback(ABMode.DEMO);
            } else {
                // Only release mode stores the app id here. In demo mode, getAppId parses it from
                // resources the first time it is needed.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                modeCallback.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Store the logout button states.
     * 
     * @param Context
     *            context The application context.
     * @param boolean
     *            loginButton logout button in menu.
     * @param boolean
     *            logoutHomeButton logout button in home.
     */
    public void setButtonLogout(Context context, boolean loginButton, boolean logoutHomeButton) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editorPrefs = prefs.edit();
        // Each value is committed on its own, so the menu button state is saved even if the second
        // write fails.
        editorPrefs.putBoolean("auth_buttonMenuLogout", loginButton).commit();
        editorPrefs.putBoolean("auth_buttonMenuLogoutHome", logoutHomeButton).commit();
    }

    /**
     * Update and set the working server.
     * 
     * @param Activity
     *            activity The activity where server URL has to be set.
     * @param String
     *            _server The server URL. If null/empty,
     *            getString(R.string.domains) is used.
     */
    public void setServer(Activity activity, String _server) {
        // Both null and empty fall back to the resource domain. The chosen value is kept in the
        // field and persisted under "server".
        if (_server == null || TextUtils.isEmpty(_server)) {
            server = activity.getString(R.string.domains);
        } else {
            server = _server;
        }
        getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("server", server).commit();
    }

    /**
     * Reads the push service information.
     * 
     * @param Context
     *            context The application context.
     * @return nothing.
     */
    public void registerToExternalPushService(Context context) {

        getParseInfo(context);

    }

    /**
     * Store the current time as authentication time.
     * 
     * @param Context
     *            context The application context.
     * @return nothing.
     */
    public void setTimeoutAuthentication(Context context) {
        // The current time in milliseconds is saved as the moment of authentication.
        context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putLong("auth_timeout", new Date().getTime()).commit();
    }

    /**
     * Get the stored authentication time.
     * 
     * @param Context
     *            context The application context.
     * @return The stored time, -1 if not set.
     */
    public long getTimeoutAuthentication(Context context) {

        // The value is in milliseconds since the epoch, as written by setTimeoutAuthentication.
        return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
    }

    /**
     * Get the appsbuilder ID.
     * 
     * @param Context
     *            context The application context.
     * @return String the stored ID, empty if not set.
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString("appsbuilderid", "");
    }

    /**
     * Set the appsbuilder ID.
     * 
     * @param Context
     *            context The application context.
     * @param String
     *            appsBuilderId The unique appsbuilder ID.
     * @return nothing.
     */
    public static void setAppsBuilderId(Context context, String appsBuilderId) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("appsbuilderid", appsBuilderId).commit();
    }

    /**
     * Enable or disable bluetooth notifications.
     * 
     * @param Context
     *            context The application context.
     * @param boolean true if services is enabled by user, false otherwise.
     * @return nothing.
     */
    public void enableBluetoothNotification(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("enabled_bluetooth_notification", status).commit();
    }

    /**
     * Check if services is enabled by User.
     * 
     * @param Context
     *            context The application context.
     * @return true if services is enabled by user, false otherwise.
     */
    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("enabled_bluetooth_notification", false);
    }

    /**
     * Set the application ID.
     * 
     * @param int
     *            appID
     * @return nothing.
     */
    public void setAppId(Activity activity, int appID) {
        APP_ID = appID;
    }

    /**
     * Get the location client, starting location retrieval if not created yet.
     * 
     * @return the location client.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        // Location retrieval starts only when no client exists yet; the current field is returned
        // either way.
        if (mLocationClient == null) {
            new AppsBuilderExtra().setUserLocationRetrieve(context);

        }
        return mLocationClient;
    }

    public FFmpegMediaPlayer getMediaPlayer() {
        // A single player is shared by the whole application.
        if (player == null) {
            player = new FFmpegMediaPlayer();
        }
        return player;
    }

    /**
     * Store a feed under a new id.
     * 
     * @return String the id of the stored feed.
     */
    public String setNextFeed(Activity activity, JSONObject object) {
        // The current time in milliseconds becomes the key that getFeed later reads and deletes.
        String id = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(id, object.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
