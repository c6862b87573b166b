/*
 * Tests the whole start of AppsBuilderMain. A normal launch loads the configuration from the test
 * server, registers the device and runs the jobs. A push start only shows its message. CONFIG
 * enables the mailing list, so its dialog marks that the job chain got that far.
 */
package com.zenvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends TestBase {
    static final String CONFIG = "{\"categories\": [{\"name\": \"News\"}], \"pageoption\": {},"
            + " \"mailinglist\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}";

    @Test
    public void releaseStartLoadsTheConfigurationAndRunsTheJobs() throws Exception {
        // The configuration and device-registration answers. Their paths carry the app id 1.
        answer("/apps/1/json", CONFIG);
        answer("/apps/1/device", "{\"appsbuilderid\": \"ab7\"}");
        // Set to true beforehand, so the assertFalse below shows that the configuration's
        // pageoption turned it off.
        prefs().edit().putBoolean("auth_buttonMenuLogout", true).commit();
        // Cleared, so that the last assertion shows the start created the client.
        AppsBuilderApplication.mLocationClient = null;
        final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        // Waits for both the dialog and the device id, because they finish independently.
        waitFor(() -> main.findViewById(R.id.layout_mailinglist) != null && "ab7".equals(AppsBuilderApplication.getAppsBuilderId(app)));
        assertEquals("Join us", ((TextView) main.findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mailinglist).getVisibility());
        assertEquals("News", AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(0).getString("name"));
        // The loaded configuration is also written to the cache file.
        assertTrue(Utilities.getCacheJsonFile(app).contains("Join us"));
        assertEquals(app.getString(R.string.domains), prefs().getString("server", null));
        assertTrue(app.isEnabledBluetoothNotification(app));
        assertFalse("a pageoption without auth hides the logout buttons", app.getButtonLogoutEnabled(app));
        assertTrue("GPS on: location retrieval started", AppsBuilderApplication.mLocationClient != null);
    }

    @Test
    public void pushStartShowsTheMessageAndSkipsTheRest() throws Exception {
        AppsBuilderMain main = pushStart("hello");

        assertEquals("hello", messageBar(main));
        // Unlike the normal start, a push start never stores the server preference and sends no
        // request.
        assertFalse(prefs().contains("server"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void startWithoutContentSaysSoAndStops() throws Exception {
        // No answer is registered, so the configuration request gets 404. The start reports no
        // content and runs neither the mailing list nor the popup.
        final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        waitFor(() -> messageBar(main) != null);
        assertEquals("This app has no content.", messageBar(main));
        assertEquals(null, main.findViewById(R.id.layout_mailinglist));
        assertFalse(requested("/apps/1/popup"));
    }

    @Test
    public void aRegisteredDeviceIsNotRegisteredAgain() throws Exception {
        // With an id already stored, the start skips the device request and keeps that id.
        AppsBuilderApplication.setAppsBuilderId(app, "known");
        answer("/apps/1/json", CONFIG);
        final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        waitFor(() -> main.findViewById(R.id.layout_mailinglist) != null);
        assertFalse(requested("/apps/1/device"));
        assertEquals("known", AppsBuilderApplication.getAppsBuilderId(app));
    }
}
