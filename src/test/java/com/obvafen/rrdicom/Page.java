/*
 * Stands in for the web page and the user around one launched MainActivity. Launch builds the
 * activity through Robolectric and takes the WebView out of the content view. Requests go straight
 * to its WebViewClient's shouldInterceptRequest, and messages go in by reflection through the
 * "RRAndroid" interface with rising IDs. Replies are picked out of the scripts that
 * ShadowRendererWebView records. Every wait runs through waitFor, which idles the main looper
 * before each check and fails after 10 seconds.
 */
package com.obvafen.rrdicom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowRendererWebView;

/** Plays the page's part for a launched MainActivity, as the WebView would. */
final class Page {
    /**
     * Kept so tests can drive the lifecycle, or see that the activity was recreated.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    /**
     * Raised before each post, so the first message gets ID 1 and every reply can be matched to
     * its message.
     */
    private int lastId;

    private Page(Intent intent) {
        // The recorded scripts are static and outlive a launch. Clearing them first lets find see
        // only this launch's scripts.
        ShadowRendererWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is the first child of the first child of the content frame. A change to that
        // layout breaks this cast.
        web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static Page launch(Intent intent) { return new Page(intent); }

    static Page launch() {
        return new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Requests a path of the app's origin through its WebViewClient. */
    WebResourceResponse request(String path, Map<String, String> headers) {
        // The path must start with "/", which substring(1) drops before joining to ORIGIN. For
        // example, "/index.html" becomes ORIGIN + "index.html".
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                request(Uri.parse(MainActivity.ORIGIN + path.substring(1)), headers));
    }

    /**
     * A main-frame GET with no gesture and no redirect, carrying the given headers map as is.
     */
    static WebResourceRequest request(Uri url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    WebResourceResponse request(String path) { return request(path, new HashMap<>()); }

    static String body(WebResourceResponse r) throws IOException {
        return new String(MainActivity.readAll(r.getData()), StandardCharsets.UTF_8);
    }

    /** Waits for the next intent that the app starts. */
    Intent started() {
        // A one-slot array lets the lambda both test and keep the intent. getNextStartedActivity
        // consumes each intent it returns.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Posts a message through the RRAndroid bridge and returns its id. */
    int post(String json) {
        try {
            Object bridge = shadowOf(web).getJavascriptInterface("RRAndroid");
            Method post = bridge.getClass().getMethod("post", int.class, String.class);
            // Allows the call even if the bridge class itself is not public.
            post.setAccessible(true);
            post.invoke(bridge, ++lastId, json);
            return lastId;
        } catch (ReflectiveOperationException e) {
            // Any reflection failure ends the test as a failed assertion.
            throw new AssertionError(e);
        }
    }

    /** Waits for the reply to message id: "true,VALUE" or "false,MESSAGE". */
    String reply(int id) {
        // Waits for a reply script for this ID, then strips everything up to "__rrReply(ID," and
        // the final ")", leaving for instance true,"ok". The comma in the prefix keeps ID 1 from
        // matching a reply to 12.
        return script("window.__rrReply&&window.__rrReply(" + id + ",")
                .replaceFirst("^.*?__rrReply\\(" + id + ",", "").replaceFirst("\\)$", "");
    }

    /** Posts a message and waits for its reply. */
    String call(String json) { return reply(post(json)); }

    /** The first script run in a page so far that starts with prefix, or null. */
    static String find(String prefix) {
        // Holds the list's lock while scanning, so scripts recorded meanwhile cannot disturb the
        // loop.
        synchronized (ShadowRendererWebView.scripts) {
            for (String s : ShadowRendererWebView.scripts) if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    /** Waits for the first script run in a page that starts with prefix. */
    String script(String prefix) {
        waitFor(() -> find(prefix) != null);
        return find(prefix);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The looper is idled before the condition is checked, so even a wait that is already due
        // runs the queued work and checks once. The 10 ms sleep gives other threads time to move.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
