/*
 * Shared Robolectric base for the tests. It runs one local HTTP server on the port in
 * R.string.domains, answers each path from answers with a 404 for unknown paths, and logs every
 * request. Before each test it clears answers, requests and the static jsonApp and demo fields, so
 * nothing from one test reaches the next. Work often finishes on other threads and posts to the
 * main looper, so tests poll with waitFor. pushStart, messageBar and useConfiguration set up or
 * read the screen.
 */
package com.zenvevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' server on the port of R.string.domains, answering what each test puts in answers,
 * and the helpers that wait for downloads and read the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    static HttpServer server;
    /**
     * Server threads read this map while the test thread writes it, hence a concurrent map.
     */
    static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /* each request as "path body" */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    AppsBuilderApplication app;

    @Before
    public void setUpServer() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        answers.clear();
        requests.clear();
        // These static fields outlive a test, so a configuration or demo mode set earlier would
        // otherwise carry over.
        setStatic("jsonApp", null);
        setStatic("demo", false);
        if (server == null) {
            // The port comes from the domain URL. If the URL names no port, getPort gives -1 and
            // creating the address throws.
            server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(app.getString(R.string.domains)).getPort()), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Logs the request before answering, e.g. "/mailinglist email=…" as JobsTest
                // expects.
                requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] body = answers.get(path);
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Set to null, so the next class's first test starts a new server.
        server = null;
    }

    static void answer(String path, String body) {
        // Replaces any earlier answer for the same path.
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static void setStatic(String name, Object value) throws Exception {
        // Throws NoSuchFieldException when the name does not exist. setAccessible lets private
        // fields be reset.
        Field field = AppsBuilderApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The condition is checked after each idle of the main looper, at least once. The wait gives
     * up through a failed assertion after about five seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static boolean requested(String prefix) {
        // Matches the path and body as a prefix, so a bare path matches whatever body was sent.
        return requests.stream().anyMatch(r -> r.startsWith(prefix));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /* AppsBuilderMain as a push notification starts it: a screen with nothing else running */
    AppsBuilderMain pushStart(String text) {
        // The push extra holds the text that the message bar shows.
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, text);
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    AppsBuilderMain pushStart() {
        return pushStart("push");
    }

    /* the message bar's text, null when it doesn't show */
    static String messageBar(AppsBuilderMain activity) {
        View bar = activity.findViewById(R.id.mbContainer);
        // Gives null both when the container does not exist and when it is hidden.
        return bar == null || bar.getVisibility() != View.VISIBLE ? null : ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
    }

    static void useConfiguration(Context context, String json) throws Exception {
        // Replaces the app's configuration directly, without any server request.
        AppsBuilderApplication.setJsonApp(context, new JSONObject(json));
    }
}
