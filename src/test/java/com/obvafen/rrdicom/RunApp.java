/*
 * Runs the app by hand and prints what it does, instead of checking results. The start intent
 * comes from system properties. After launch, it fetches the first loaded page and any extra
 * paths, sends ready unless the licence page is showing, and then sends each JSON message. Each
 * step prints the new scripts, toasts and started intents. Polling goes on until three seconds
 * pass with nothing new, then the activity is paused, stopped and destroyed.
 */
package com.obvafen.rrdicom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowRendererWebView;
import stubs.UpdateServer;

/**
 * Starts the app as Android would, under Robolectric, and plays the page's part (see README):
 * -Dopen=FILE or -Dlink=rrdicom:... for the start intent, -Dget='/path ...' for further requests,
 * -Dpost='{json} {json}' for bridge messages. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * How much of the shared script list and the toast count has already been printed, so each
     * report shows only what is new.
     */
    private int scriptsShown, toastsShown;
    /**
     * Time of the last printed line. The run ends once it is 3 seconds old.
     */
    private long lastNews;

    @Test
    public void run() throws Exception {
        UpdateServer.start();
        String open = System.getProperty("open"), link = System.getProperty("link");
        // open takes precedence over link, and with neither the app starts as from the launcher.
        Intent start = open != null ? new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()))
                : link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        System.out.println("start   " + start);
        Page page = Page.launch(start);
        // Starts the quiet clock at launch, so a silent start still ends after 3 seconds.
        lastNews = System.currentTimeMillis();
        Uri loaded = Uri.parse(shadowOf(page.web).getLastLoadedUrl());
        // Rebuilds the encoded path and query so show fetches exactly what the WebView loaded, for
        // instance /__licence?blocking=1.
        show(page, loaded.getEncodedPath() + (loaded.getQuery() == null ? "" : "?" + loaded.getEncodedQuery()));
        // An empty or blank property splits into one empty string, which is skipped.
        for (String path : System.getProperty("get", "").trim().split("\\s+"))
            if (!path.isEmpty()) show(page, path);
        // The licence page sends no ready message.
        if (!loaded.getPath().startsWith("/__licence")) post(page, "{\"cmd\":\"ready\"}");
        // Reads JSON values one after another from the text, so messages only need spaces between
        // them.
        JSONTokener messages = new JSONTokener(System.getProperty("post", ""));
        while (messages.more()) post(page, messages.nextValue().toString());
        while (System.currentTimeMillis() - lastNews < 3000) news(page);
        page.controller.pause().stop().destroy();
    }

    private void show(Page page, String path) throws Exception {
        WebResourceResponse r = page.request(path);
        String body = Page.body(r);
        // The report shows the page title when there is one, else the body's length.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(body);
        System.out.println("get     " + path + " -> " + r.getStatusCode() + " " + r.getMimeType()
                + (title.find() ? " \"" + title.group(1) + "\"" : " " + body.length() + " bytes"));
        news(page);
    }

    private void post(Page page, String json) {
        System.out.println("post    " + page.post(json) + " " + json);
        news(page);
    }

    /** Prints what the app did since the last call: scripts, toasts and started intents. */
    private void news(Page page) {
        // Idles the looper once, so work queued by the last step has run before anything is
        // reported.
        Page.waitFor(() -> true);
        // Only scripts recorded since the last report are printed.
        while (scriptsShown < ShadowRendererWebView.scripts.size())
            tell("script  " + ShadowRendererWebView.scripts.get(scriptsShown++));
        // Only the latest toast text is available, so several toasts between reports print as one
        // line with the last text.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            tell("toast   " + ShadowToast.getTextOfLatestToast());
        }
        // Drains every started intent. For a wrapper intent, the intent inside it is printed too.
        for (Intent i; (i = shadowOf(page.activity).getNextStartedActivity()) != null; )
            tell("intent  " + i + (i.hasExtra(Intent.EXTRA_INTENT) ? " of " + i.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
        // The 50 ms pause keeps the quiet-wait loop from spinning. An interrupt is kept as the
        // thread's flag.
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void tell(String line) {
        System.out.println(line);
        // Every printed line resets the quiet clock.
        lastNews = System.currentTimeMillis();
    }
}
