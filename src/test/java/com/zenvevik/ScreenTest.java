/*
 * Tests shared helpers of AppsBuilderApplication: the Volley image loader, the message bar, the
 * location client and the media player. The loader, the location client and the player are each
 * checked to come back as the same instance on a second call. Static fields are cleared first, so
 * that each test builds its own instance rather than reusing one left by another test.
 */
package com.zenvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.android.gms.location.LocationClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Images, message bar, location and media player. */
public class ScreenTest extends TestBase {

    @Test
    public void imagesComeBackAsBitmapsThenFromMemory() throws Exception {
        // Clears the static queue and loader through reflection, so getImageLoader builds them
        // against this test's activity.
        setStatic("requestImgQueue", null);
        setStatic("mImageLoader", null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4×3 PNG is served at /logo.png. The width check below reads the 4 back.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        answers.put("/logo.png", png.toByteArray());
        AppsBuilderMain activity = pushStart();
        String url = app.getString(R.string.domains) + "/logo.png";
        final Bitmap[] loaded = { null };
        ImageListener listener = new ImageListener() {

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        assertSame(loader, AppsBuilderApplication.getImageLoader(activity));

        loader.get(url, listener);
        waitFor(() -> {
            // Volley delivers its response on the main looper. Each round advances the looper's
            // clock by 100 ms so the posted delivery can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return loaded[0] != null;
        });

        assertEquals(4, loaded[0].getWidth());
        // The second get finds the bitmap in the memory cache and returns it at once.
        assertNotNull("served from memory", loader.get(url, listener).getBitmap());
        // Only one request for the image reached the server.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/logo.png")).count());
        // The loader also creates an image folder under the activity's cache directory.
        assertTrue(new File(activity.getCacheDir(), "app_1/images").isDirectory());
    }

    @Test
    public void messageBarShowsTheTextAndHidesOnTap() {
        AppsBuilderMain activity = pushStart();
        final boolean[] tapped = { false };

        // The callback records the tap, so the test can show the action ran.
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> tapped[0] = true);

        assertEquals("Saved", messageBar(activity));
        Button button = (Button) activity.findViewById(R.id.mbButton);
        assertEquals("UNDO", button.getText().toString());
        button.performClick();
        // Tapping the button hides the bar, so messageBar gives null.
        assertNull(messageBar(activity));
        assertTrue(tapped[0]);
    }

    @Test
    public void locationClientStartsOnceAndGivesTheLastFix() {
        // Clears the shared client, so the next call has to create it.
        AppsBuilderApplication.mLocationClient = null;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(2000);
        fix.setLatitude(45.46);
        // Robolectric's LocationManager shadow provides the last known GPS location that the
        // client reads.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);

        assertSame(client, AppsBuilderApplication.getGoogleServicesLocationClient(app));
        // The latitude set above comes back, so the client built by the helper can already return
        // a location.
        assertEquals(45.46, client.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void mediaPlayerIsShared() {
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }
}
