/*
 * Checks the configuration store and its helpers on AppsBuilderApplication: where the
 * configuration is loaded from, how category index paths walk it, the integrity rule, the server
 * choice by demo flag, one-time feeds, push-service settings and the first-start flag. setStatic
 * sets static fields of the application so a case starts from a known state.
 */
package com.zenvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvevik.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Configuration, server, feeds, push-service settings and first start. */
public class ConfigurationTest extends TestBase {
    /**
     * Two top categories: a has one child a0, and b has no child array.
     */
    static final String TREE = "{\"categories\": [{\"name\": \"a\", \"child\": [{\"name\": \"a0\"}]}, {\"name\": \"b\"}]}";

    /**
     * Index path into nested categories: the first index goes into the top array, each later one
     * into the child array.
     */
    static ArrayList<Integer> path(Integer... indexes) {
        return new ArrayList<Integer>(Arrays.asList(indexes));
    }

    @Test
    public void configurationComesFromThePreferencesElseTheCacheFile() throws Exception {
        // The cache folder for this test's app id; with no stored copy, getJsonApp reads this
        // file.
        File folder = new File(app.getCacheDir(), "app_1");
        folder.mkdirs();
        Files.write(new File(folder, "json").toPath(), "{\"from\": \"cache\"}".getBytes());

        assertEquals("cache", AppsBuilderApplication.getJsonApp(app).getString("from"));
        // A configuration loaded from the cache file is also written to the preferences.
        assertTrue("loaded copy is stored", prefs().getString("json", "").contains("cache"));

        // Clears the in-memory copy so the next getJsonApp reads the preferences, which win over
        // the cache file.
        setStatic("jsonApp", null);
        prefs().edit().putString("json", "{\"from\": \"preferences\"}").commit();
        assertEquals("preferences", AppsBuilderApplication.getJsonApp(app).getString("from"));
    }

    @Test
    public void getABCategoryWalksTheIndexPath() throws Exception {
        AppsBuilderMain activity = pushStart();
        useConfiguration(app, TREE);

        assertEquals("a0", AppsBuilderApplication.getABCategory(activity, path(0, 0)).getString("name"));
        assertEquals("b", AppsBuilderApplication.getABCategory(activity, path(1)).getString("name"));
        // A null path returns the whole configuration.
        assertTrue(AppsBuilderApplication.getABCategory(activity, null).has("categories"));
        // An index out of range gives null rather than throwing.
        assertNull("bad index", AppsBuilderApplication.getABCategory(activity, path(5)));
        // b has no child array, so a second index finds nothing.
        assertNull("no child array", AppsBuilderApplication.getABCategory(activity, path(1, 0)));
    }

    @Test
    public void addContentToTreeChangesTheTreeInMemoryOnly() throws Exception {
        AppsBuilderMain activity = pushStart();
        useConfiguration(app, TREE);

        app.addContentToTree(activity, path(1), new JSONArray("[{\"name\": \"b0\"}]"));

        assertEquals("b0", AppsBuilderApplication.getABCategory(activity, path(1, 0)).getString("name"));
        // The added children live only in the in-memory tree; the stored preferences copy is
        // unchanged.
        assertFalse(prefs().getString("json", "").contains("b0"));
    }

    @Test
    public void checkForIntegrityNeedsACategory() throws Exception {
        AppsBuilderMain activity = pushStart();

        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, new JSONObject(TREE)));
    }

    @Test
    public void serverFollowsTheMode() throws Exception {
        AppsBuilderMain activity = pushStart();
        String domains = app.getString(R.string.domains);
        prefs().edit().putString("server", "http://localhost:9").commit();

        // In demo mode the stored server is used; otherwise the domains resource is.
        setStatic("demo", true);
        assertEquals("demo: the stored server", "http://localhost:9", app.getServer());
        setStatic("demo", false);
        assertEquals("release", domains, app.getServer());
        setStatic("demo", true);
        // An empty server falls back to the domains resource, and that value is stored.
        app.setServer(activity, "");
        assertEquals(domains, app.getServer());
        assertEquals(domains, prefs().getString("server", null));
    }

    @Test
    public void aFeedCanBeReadOnce() throws Exception {
        AppsBuilderMain activity = pushStart();
        String id = app.setNextFeed(activity, new JSONObject("{\"title\": \"t\"}"));

        assertEquals("t", app.getFeed(activity, id).getString("title"));
        // getFeed removes the feed, so a second read of the same id gives null.
        assertNull(app.getFeed(activity, id));
    }

    @Test
    public void pushServiceSettingsAreStored() throws Exception {
        AppsBuilderApplication.setParseInfo(app, "id", "key");
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "k", "s");

        assertEquals("key", app.getParseInfo(app).getString("client_key"));
        assertEquals("sender", app.getUrbanairshipInfo(app).getString("gcm_sender"));
        AppsBuilderApplication.setParseInfo(app, null, null);
        // Null values leave an empty settings object.
        assertEquals(0, app.getParseInfo(app).length());
    }

    @Test
    public void firstStartIsTrueOnce() {
        assertTrue(app.isFirstStart(app));
        // The first call records the start, so later calls report false.
        assertFalse(app.isFirstStart(app));
    }
}
