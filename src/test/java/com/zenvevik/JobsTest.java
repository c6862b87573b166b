/*
 * Tests the three start-up jobs mailingList, promoPopup and beacons, one at a time. Each test
 * calls a job on an activity from pushStart, where nothing else runs, so only that job changes the
 * screen. Before the call, a test installs a configuration with useConfiguration or a server
 * answer with answer. The listener stores the job's ABResult in result, and a test sets result
 * back to null before it calls a job again. The assertions then read the screen, the registered
 * flag, the logged requests or the beacon table.
 */
package com.zenvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvevik.AppsBuilderApplication.ABResult;
import com.zenvevik.AppsBuilderApplication.OnJobCompleteListener;

import org.junit.Test;

/** Mailing list, promo popup and beacons. */
public class JobsTest extends TestBase {
    static final String MAILING = "{\"mailinglist\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}";

    ABResult result;
    /**
     * result stays null until a job calls the listener, so assertNull shows that a job is still
     * waiting for the user.
     */
    final OnJobCompleteListener listener = success -> result = success;

    AppsBuilderMain mailingDialog() throws Exception {
        useConfiguration(app, MAILING);
        final AppsBuilderMain activity = pushStart();
        app.mailingList(activity, listener);
        // The dialog is built on the main looper, so waitFor idles the looper until the dialog's
        // layout exists.
        waitFor(() -> activity.findViewById(R.id.layout_mailinglist) != null);
        return activity;
    }

    @Test
    public void mailingListIsSkippedWhenDisabledOrAnsweredBefore() throws Exception {
        AppsBuilderMain activity = pushStart();
        useConfiguration(app, "{\"mailinglist\": {\"enable\": false}}");
        app.mailingList(activity, listener);
        // No waitFor is needed here: a disabled mailing list gives SUCCESS before mailingList
        // returns.
        assertEquals(ABResult.SUCCESS, result);

        result = null;
        useConfiguration(app, MAILING);
        // An enabled list is skipped too once the registered flag is true.
        app.setMailingListRegistered(true);
        app.mailingList(activity, listener);
        assertEquals(ABResult.SUCCESS, result);
    }

    @Test
    public void mailingListAsksAgainForAnInvalidEmail() throws Exception {
        AppsBuilderMain activity = mailingDialog();
        ((EditText) activity.findViewById(R.id.edit_mailinglist)).setText("not-an-email");

        activity.findViewById(R.id.button_yes).performClick();

        // An invalid address keeps the dialog up, does not call the listener and leaves the flag
        // false, so the user can try again.
        assertEquals("Please insert a valid email.", messageBar(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mailinglist).getVisibility());
        assertNull(result);
        assertEquals(false, app.getMailingListRegistered());
    }

    @Test
    public void mailingListSendsAValidEmailAndThanks() throws Exception {
        AppsBuilderMain activity = mailingDialog();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_mailinglist).getVisibility());
        ((EditText) activity.findViewById(R.id.edit_mailinglist)).setText("ann@example.com");

        activity.findViewById(R.id.button_yes).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.layout_mailinglist).getVisibility());
        assertEquals("Thanks", messageBar(activity));
        // After a valid address the job ends only when the message bar's button is tapped.
        assertNull("the listener waits for OK", result);
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(ABResult.SUCCESS, result);
        assertTrue(app.getMailingListRegistered());
        // The post runs off the main thread, so the test waits for it in the request log. The body
        // is form-encoded, which is why '@' shows as %40.
        waitFor(() -> requested("/mailinglist email=ann%40example.com"));
    }

    @Test
    public void mailingListNoIsAnAnswerToo() throws Exception {
        AppsBuilderMain activity = mailingDialog();

        activity.findViewById(R.id.button_no).performClick();

        // Answering No also sets the registered flag, so the first test's skip applies to it
        // later.
        assertEquals(ABResult.SUCCESS, result);
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void promoPopupShowsTheServersMessage() throws Exception {
        answer("/apps/1/popup", "{\"message\": \"<b>Sale</b>\"}");
        final AppsBuilderMain activity = pushStart();

        app.promoPopup(activity, listener);

        waitFor(() -> activity.findViewById(R.id.scrollViewFacebookLayout) != null);
        WebView web = (WebView) activity.findViewById(R.id.feed_adv_webview);
        // Robolectric's WebView shadow keeps the HTML last given to loadDataWithBaseURL.
        assertEquals("<b>Sale</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertNull(result);
        activity.findViewById(R.id.cancelFeedFacebook).performClick();
        assertEquals(ABResult.SUCCESS, result);
        // Cancel hides the popup as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollViewFacebookLayout).getVisibility());
    }

    @Test
    public void promoPopupGoesOnWithoutAMessage() throws Exception {
        AppsBuilderMain activity = pushStart();
        // No answer is registered, so the test server gives 404, yet the job still ends with
        // SUCCESS. It finishes asynchronously, hence waitFor.
        app.promoPopup(activity, listener);
        waitFor(() -> result != null);
        assertEquals("no answer", ABResult.SUCCESS, result);

        result = null;
        answer("/apps/1/popup", "{\"message\": \"\"}");
        app.promoPopup(activity, listener);
        waitFor(() -> result != null);
        assertEquals(ABResult.SUCCESS, result);
        // An empty message shows no popup at all.
        assertNull(activity.findViewById(R.id.scrollViewFacebookLayout));
    }

    @Test
    public void beaconsSyncTheTable() throws Exception {
        AppsBuilderMain activity = pushStart();
        useConfiguration(app, "{\"beacons\": []}");
        app.beacons(activity, listener);
        // An empty beacon list ends synchronously with SUCCESS.
        assertEquals("no beacons", ABResult.SUCCESS, result);

        result = null;
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        // Seeds rows 1 and 3. Row 3 is absent from the configuration below.
        db.addBeacon(1, true, "old", 1, 1, 0, 0, "", "", "", 0);
        db.addBeacon(3, true, "gone", 1, 3, 0, 0, "", "", "", 0);
        db.close();
        useConfiguration(app, "{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"new\"}, {\"id\": 2, \"enabled\": true, \"uuid\": \"added\"}]}");

        app.beacons(activity, listener);

        assertEquals(ABResult.SUCCESS, result);
        Cursor c = db.open().getAllBeacons();
        StringBuilder table = new StringBuilder();
        while (c.moveToNext()) {
            table.append(c.getInt(c.getColumnIndex("_id"))).append(c.getString(c.getColumnIndex("uuid"))).append(c.getInt(c.getColumnIndex("enabled"))).append(' ');
        }
        db.close();
        // Each row prints as id, uuid and enabled. Row 1's uuid went from old to new, row 2 was
        // inserted, and row 3 was kept but disabled (0).
        assertEquals("1new1 2added1 3gone0 ", table.toString());
    }
}
