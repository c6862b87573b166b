/*
 * Drives AppsBuilderApplication's authentication through a launcher started by TestBase's
 * pushStart. Server replies are set up with answer and checked with requested. A shared listener
 * records the last ABResult, and tests that trigger background work poll with waitFor before
 * asserting.
 */
package com.zenvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.zenvevik.AppsBuilderApplication.ABResult;
import com.zenvevik.AppsBuilderApplication.OnABAuthListener;

import org.json.JSONObject;
import org.junit.Test;

/** Page authentication, Facebook login and profile, logout. */
public class AuthTest extends TestBase {
    /**
     * One category and an auth object with no enable key, which checkAuthApp treats as
     * authentication required.
     */
    static final String AUTH = "{\"categories\": [{}], \"pageoption\": {\"auth\": {}}}";

    ABResult result;
    /**
     * Stores each reported result; tests reset it to null so a second call's answer is not
     * confused with the first.
     */
    final OnABAuthListener listener = success -> result = success;

    @Test
    public void checkAuthAppPassesAtOnceWithoutAuthOrWithAuthDisabled() throws Exception {
        AppsBuilderMain activity = pushStart();

        // Both cases report SUCCESS before returning, so no waitFor is needed.
        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {}}"), listener, false);
        assertEquals(ABResult.SUCCESS, result);
        result = null;
        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {\"enable\": false}}}"), listener, false);
        assertEquals(ABResult.SUCCESS, result);
    }

    @Test
    public void checkAuthAppFailsACheckOnlyAndPassesAUserLoggedInBefore() throws Exception {
        AppsBuilderMain activity = pushStart();

        // A check-only call with no stored login time fails without showing a dialog.
        app.checkAuthApp(activity, null, new JSONObject(AUTH), listener, true);
        waitFor(() -> result != null);
        assertEquals(ABResult.FAILED, result);

        result = null;
        // Stores a login time, after which getTimeoutAuthentication no longer returns -1 and
        // checkForAppAuth passes at once.
        app.setTimeoutAuthentication(app);
        app.checkAuthApp(activity, null, new JSONObject(AUTH), listener, false);
        waitFor(() -> result != null);
        assertEquals(ABResult.SUCCESS, result);
        assertNull("no dialog", activity.findViewById(R.id.layout_mailinglist));
    }

    @Test
    public void loginDialogNoFails() throws Exception {
        final AppsBuilderMain activity = pushStart();
        app.checkAuthApp(activity, null, new JSONObject(AUTH), listener, false);
        // The dialog is added to the activity's content by inflateLoginView, possibly after
        // checkAuthApp returns, so the test waits for it.
        waitFor(() -> activity.findViewById(R.id.layout_mailinglist) != null);
        assertEquals(app.getString(R.string.auth_message), ((TextView) activity.findViewById(R.id.message_text)).getText().toString());

        // performClick runs the no handler synchronously: it hides the dialog and reports FAILED.
        activity.findViewById(R.id.button_no).performClick();

        assertEquals(ABResult.FAILED, result);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mailinglist).getVisibility());
        // -1 is the no-login value, so refusing stores nothing.
        assertEquals(-1, app.getTimeoutAuthentication(app));
    }

    @Test
    public void loginDialogYesLogsInWithFacebook() throws Exception {
        // The auth endpoint's reply carries the profile that enabledUserProfile later reports.
        answer("/apps/1/auth", "{\"user_profile\": {\"name\": \"Ann\"}}");
        final AppsBuilderMain activity = pushStart();
        app.checkAuthApp(activity, null, new JSONObject(AUTH), listener, false);
        waitFor(() -> activity.findViewById(R.id.layout_mailinglist) != null);

        activity.findViewById(R.id.button_yes).performClick();

        // The yes path reports SUCCESS directly, but the profile arrives from a download, hence
        // the waitFor that follows.
        assertEquals(ABResult.SUCCESS, result);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mailinglist).getVisibility());
        assertTrue(app.getTimeoutAuthentication(app) > 0);
        // Set by the setButtonLogout call made on a successful login.
        assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
        waitFor(() -> app.enabledUserProfile(app));
    }

    @Test
    public void facebookLoginOfflineSaysSo() {
        AppsBuilderMain activity = pushStart();
        // Removing the active network makes isNetworkAvailable false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.facebookLoginClicked(activity, "0", null, listener);

        assertEquals("Check your internet connection", messageBar(activity));
        // Offline, the listener is not called and nothing is marked authenticated.
        assertNull(result);
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginStoresTheProfileAndLogoutClearsTheFlag() throws Exception {
        answer("/apps/1/auth", "{\"user_profile\": {\"name\": \"Ann\"}}");
        AppsBuilderMain activity = pushStart();

        app.facebookLoginClicked(activity, "0", null, listener);

        assertEquals(ABResult.SUCCESS, result);
        assertTrue(app.getFacebookAuthenticate());
        waitFor(() -> app.enabledUserProfile(app));
        assertEquals("Ann", new JSONObject(app.getUserProfile(app)).getString("name"));
        // The auth request carries the Facebook session's token as a form argument.
        assertTrue(requested("/apps/1/auth token=" + Session.getActiveSession().getAccessToken()));

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void logoutTellsTheServerAndClearsTheLogin() throws Exception {
        answer("/apps/1/logout", "{\"logout\": true}");
        AppsBuilderMain activity = pushStart();
        app.facebookLoginClicked(activity, "0", null, listener);
        // Read before logout closes the session.
        String token = Session.getActiveSession().getAccessToken();
        app.setTimeoutAuthentication(app);
        app.setUserProfile(app, "{\"name\": \"Ann\"}");
        final String[] answer = { null };

        // logout clears the profile and login time at once, then hands the server's answer to this
        // callback from the download thread.
        app.logout(activity, data -> answer[0] = data._result);

        waitFor(() -> answer[0] != null);
        assertEquals("{\"logout\": true}", answer[0]);
        assertTrue(requested("/apps/1/logout token=" + token));
        assertFalse(app.enabledUserProfile(app));
        assertEquals(-1, app.getTimeoutAuthentication(app));
        assertTrue(Session.getActiveSession().isClosed());
    }
}
