/*
 * Hosts the bundled viewer web app in a WebView and answers its requests from native code.
 * Client.shouldInterceptRequest serves pages, opened files, a licence page and a relay for outside
 * HTTP requests under one asset origin, and every HTML page it serves gets SHIM injected after its
 * head tag. The page's messages reach Bridge.post and handle, and each command answers through
 * reply, which calls __rrReply in the page on the main thread. Files from incoming intents are
 * copied into the cache, queued in pending, and sent to the page only after it posts 'ready'.
 * Blocking work is spread over io, net and sends, and Licence decides whether the viewer or the
 * licence page loads.
 */
package com.obvafen.rrdicom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Light shell around the RR desktop web app (www/).
 *
 * The web app posts {cmd, ...} through "RRDesktop.native.postMessage",
 * installed by SHIM below; the native side here answers with
 * window.__rrReply(id, ok, valueOrMessage). Opened files are handed to the
 * page through window.RRMacOpen(array).
 *
 * The viewer is served from https://appassets.androidplatform.net/ by
 * shouldInterceptRequest, so pages and modules load as https URLs.
 *
 * Network, file and socket work runs on background threads.
 */
public final class MainActivity extends Activity {

    /**
     * Base of every loadUrl and of the print page. The trailing slash lets paths such as
     * "index.html" or "__licence?blocking=1" be appended directly.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net/";
    /** Host the viewer is served from — used to decide what stays in-app. */
    static final String HOST = "appassets.androidplatform.net";

    /**
     * Request code for the Save dialog. It must differ from REQ_CHOOSER because onActivityResult
     * tells the two results apart only by this number.
     */
    private static final int REQ_SAVE = 11;
    private static final int REQ_CHOOSER = 13;

    /* Injected right after the opening <head> tag: exposes the RRDesktop
     * native channel the app calls. Requests go to
     * "RRDesktop.native.postMessage" and await
     * window.__rrReply(id, ok, valueOrMessage). */
    private static final String SHIM =
        "<script>(function(){"
      + "if(window.RRDesktop)return;"
      /* Inside a frame, reuse the top frame's bridge when it can be reached. */
      + "if(window!==window.top){try{if(window.top.RRDesktop){"
      + "window.RRDesktop=window.top.RRDesktop;return;"
      + "}}catch(e){}}"
      + "var n=0,w={};"
      + "window.__rrReply=function(id,ok,v){var p=w[id];if(!p)return;delete w[id];"
      + "if(ok)p[0](v);else p[1](new Error(v));};"
      + "function post(m){return new Promise(function(a,b){var id=++n;"
      + "w[id]=[a,b];try{RRAndroid.post(id,JSON.stringify(m));}"
      + "catch(e){delete w[id];b(e);}});}"
      + "window.RRDesktop={platform:'android',nativePrint:false,dictation:false,"
      + "native:{postMessage:post}};"
      /* Tell the native side once the viewer is up (polls for up to 60 s). */
      + "document.addEventListener('DOMContentLoaded',function(){var t=0,i=setInterval(function(){"
      + "if(window.RRMacReady&&window.RRLV_host){clearInterval(i);post({cmd:'ready'}).catch(function(){});}"
      + "else if(++t>600)clearInterval(i);},100);});"
      + "})();</script>";

    /**
     * One thread, so tasks run one after another. This covers copies of incoming files, writes of
     * outgoing files and deliver, so a deliver queued by 'ready' runs only after any copy queued
     * before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Cached pool for blocking network work: licence refreshes, update checks, socket connects and
     * listens. Threads are created as needed, with no fixed limit.
     */
    private final ExecutorService net = Executors.newCachedThreadPool();
    /**
     * Kept separate from net so that socket writes are never queued behind a slow connect or
     * licence call.
     */
    private final ExecutorService sends = Executors.newSingleThreadExecutor();
    /**
     * Bridge calls arrive on a WebView background thread, and WebView and UI calls must run on the
     * main looper, so results are posted through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private WebView web;
    /**
     * Kept in a field so the off-screen print WebView stays referenced while its page loads and
     * the print job is created. Each print request replaces it.
     */
    private WebView printView;
    private Licence lic;

    /**
     * False until the page posts 'ready'. Until then deliver returns at once, so files opened
     * earlier wait in pending.
     */
    private boolean ready = false;
    /**
     * Filled by io tasks in handleIntent and emptied by deliver. Every access synchronizes on the
     * list itself.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * These three fields carry one save across the system Save dialog. pendingSaveId of -1 means
     * no save is waiting, and a second save started before the result arrives overwrites all
     * three.
     */
    private File pendingSave;
    private String pendingSaveName;
    private int pendingSaveId = -1;
    /**
     * WebView's callback for the open file chooser, held until onActivityResult answers it. Null
     * when no chooser is open.
     */
    private ValueCallback<Uri[]> chooserCallback;
    /**
     * Open connections keyed by ids from sockN. Sockets and servers draw from the same counter, so
     * no number ever names both a socket and a server.
     */
    private final Map<Integer, Socket> socks = new ConcurrentHashMap<>();
    private final Map<Integer, ServerSocket> servers = new ConcurrentHashMap<>();
    /**
     * Shared id counter. incrementAndGet makes the first id 1, so 0 never names a socket.
     */
    private final AtomicInteger sockN = new AtomicInteger();
    /**
     * Time in milliseconds of the last back press that did not leave the app. Starts at 0, so the
     * first press is never treated as a double press.
     */
    private long lastBack = 0;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Created before loadUrl below because the first page is chosen from lic.ok().
        lic = new Licence(this);

        root = new FrameLayout(this);
        // Same color as the WebView background, so the padding added for system bars matches the
        // page.
        root.setBackgroundColor(Color.parseColor("#12161B"));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        /* Draw edge to edge and pad the root by the system bars, the display
         * cutout and the keyboard, whichever is larger at the bottom. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the window draw under the system bars. The listener below then pads root by the
            // bars so the page content stays clear of them.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets bars = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
                android.graphics.Insets ime = insets.getInsets(
                        android.view.WindowInsets.Type.ime());
                // Takes the larger bottom inset. With a 48 px navigation bar and an 800 px
                // keyboard the padding is 800; once the keyboard closes, ime.bottom is 0 and the
                // padding drops back to 48.
                int bottom = Math.max(bars.bottom, ime.bottom);
                v.setPadding(bars.left, bars.top, bars.right, bottom);
                // CONSUMED stops the insets from reaching the WebView, so they are not applied a
                // second time.
                return android.view.WindowInsets.CONSUMED;
            });
        }

        // Remote WebView debugging is switched on only in debuggable builds.
        boolean dbg = (getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (dbg) WebView.setWebContentsDebuggingEnabled(true);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // File and content URLs stay off because every page and file reaches the WebView through
        // shouldInterceptRequest.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        /* The viewer handles its own zooming: keep the WebView's out of its way. */
        ws.setTextZoom(100);
        ws.setSupportMultipleWindows(false);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // Makes the WebView honour the page's viewport meta tag instead of a fixed narrow layout
        // width.
        ws.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keeps the page's own dark colors rather than letting the platform recolor it.
            ws.setAlgorithmicDarkeningAllowed(false);
        }
        web.setBackgroundColor(Color.parseColor("#12161B"));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // The name "RRAndroid" must match SHIM, whose post calls RRAndroid.post(id, json).
        web.addJavascriptInterface(new Bridge(), "RRAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // Picks the first page from the cached licence state. The background refresh below may
        // switch pages afterwards.
        web.loadUrl(ORIGIN + (lic.ok() ? "index.html" : "__licence?blocking=1"));

        // Handles a file opened at launch. Its copies wait in pending until the page reports
        // 'ready'.
        handleIntent(getIntent());

        /* Refresh the licence and load the price in the background, then send
         * a user without a valid licence to the licence page, or show the
         * trial days left. */
        net.execute(() -> {
            // Runs on net because refresh and loadPrice may block. The page decision is posted
            // back to the main thread.
            lic.refresh();
            lic.loadPrice();
            main.post(() -> {
                // A user with no valid licence or trial is always sent to the licence page. A
                // trial user gets a toast instead, with "1 day" for one day and "3 days" for
                // three.
                if (!lic.ok() && !onLicencePage()) {
                    web.loadUrl(ORIGIN + "__licence?blocking=1");
                } else if (lic.ok() && !lic.licensed() && !onLicencePage()) {
                    Toast.makeText(this, "RR DICOM Viewer — free trial: "
                            + lic.trialDays() + " day" + (lic.trialDays()==1?"":"s")
                            + " left", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Matches on the path alone, so "__licence?blocking=1" and a plain "/__licence" both count as
     * the licence page.
     */
    private boolean onLicencePage() {
        String u = web.getUrl();
        return u != null && u.contains("/__licence");
    }
    /**
     * Navigates only away from the licence page. If the viewer is already showing, it is not
     * reloaded and its state survives.
     */
    private void showViewer() {
        if (onLicencePage()) web.loadUrl(ORIGIN + "index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Back from the browser or on the licence page while unlicensed:
         * check again whether a licence has arrived. */
        if (!lic.licensed() && (lic.polling || onLicencePage())) {
            // Only refreshes lic on net and does not change the page itself. The new state is used
            // the next time lic is checked.
            net.execute(lic::refresh);
        }
    }

    @Override
    protected void onDestroy() {
        // Closing each socket makes its reader thread's blocking read fail, and closing a server
        // makes its accept loop break. The JavaScript those threads then post is dropped, because
        // run checks that web is not null.
        for (Socket s : socks.values()) try { s.close(); } catch (IOException ignore) {}
        for (ServerSocket s : servers.values()) try { s.close(); } catch (IOException ignore) {}
        // shutdown lets queued tasks finish but takes no new ones. Their replies then become
        // no-ops once web is null.
        io.shutdown();
        net.shutdown();
        sends.shutdown();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (onLicencePage()) {
            // Back on the licence page returns to the viewer when the licence or trial is valid,
            // and otherwise closes the activity.
            if (lic.ok()) showViewer(); else finish();
            return;
        }
        long now = System.currentTimeMillis();
        // A second press within 1500 ms sends the task to the background without finishing the
        // activity. For example, presses at 0 s and 1.2 s leave the app, but a third press at 3 s
        // counts as a new first press and sends Escape again.
        if (now - lastBack < 1500) { moveTaskToBack(true); return; }
        lastBack = now;
        /* Hands the page an Escape key press. */
        run("document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}))");
        Toast.makeText(this, "Back again to leave", Toast.LENGTH_SHORT).show();
    }

    /* ---------------------------------------------------------------------
                                web -> native -> web
     --------------------------------------------------------------------- */

    /** Runs JavaScript in the loaded page; a no-op once the WebView is destroyed. */
    private void run(String js) {
        // evaluateJavascript must run on the main thread, so posting here lets any worker thread
        // call run.
        main.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    /**
     * Turns the result into a JavaScript literal. Errors and plain values become quoted strings,
     * while JSON objects, arrays, numbers and booleans are written as they are. For example,
     * reply(5,"ok",null) runs __rrReply(5,true,"ok"), reply(3,12,null) runs __rrReply(3,true,12),
     * and reply(7,null,"Bad") runs __rrReply(7,false,"Bad").
     */
    private void reply(int id, Object data, String err) {
        String arg;
        if (err != null) arg = JSONObject.quote(err);
        else if (data == null) arg = "null";
        else if (data instanceof JSONObject || data instanceof JSONArray
                || data instanceof Number || data instanceof Boolean) arg = data.toString();
        else arg = JSONObject.quote(String.valueOf(data));
        // The __rrReply&& guard keeps pages without SHIM from throwing when a late reply arrives.
        run("window.__rrReply&&window.__rrReply(" + id + "," + (err == null) + "," + arg + ")");
    }

    /* ---------------------------------------------------------------------
                                  incoming intents
     --------------------------------------------------------------------- */

    private void handleIntent(Intent intent) {
        // Only VIEW, SEND and SEND_MULTIPLE intents produce files. Anything else leaves uris empty
        // and returns below without consuming the intent.
        if (intent == null) return;
        List<Uri> uris = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null
                && "rrdicom".equals(intent.getData().getScheme())) {
            /* rrdicom: link back into the app. Drop the intent and show the
             * viewer once the refreshed licence is valid. */
            setIntent(new Intent());
            // The refresh runs on net. The viewer is shown only if the refreshed licence is a paid
            // one, not merely a trial.
            net.execute(() -> { lic.refresh();
                if (lic.licensed()) runOnUiThread(this::showViewer); });
            return;
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // A VIEW intent opens exactly one Uri, its data.
            uris.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // SEND_MULTIPLE may carry several streams, and all of them are queued.
            ArrayList<Uri> us = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) uris.addAll(us);
        }
        if (uris.isEmpty()) return;

        /* Consume the intent, or a config change / re-delivery would reopen it. */
        setIntent(new Intent());
        // Copies on io so large files do not block the UI. Each file goes to cache/incoming named
        // "<nanoTime>_<name>", so two files with the same display name do not overwrite each
        // other.
        io.execute(() -> {
            File dir = new File(getCacheDir(), "incoming");
            dir.mkdirs();
            for (Uri u : uris) {
                String name = safeName(nameOf(u), "case.zip");
                File out = new File(dir, System.nanoTime() + "_" + name);
                try (InputStream in = getContentResolver().openInputStream(u);
                     OutputStream os = new FileOutputStream(out)) {
                    if (in == null) continue;
                    copy(in, os);
                    JSONObject item = new JSONObject();
                    // The url is served by shouldInterceptRequest under /__in/. Uri.encode keeps
                    // spaces and other special characters intact, and getPath decodes them again
                    // when the file is served.
                    item.put("url", "/__in/" + Uri.encode(out.getName()));
                    item.put("name", name);
                    synchronized (pending) { pending.add(item); }
                } catch (Exception e) {
                    // A failed file only shows a toast. The loop goes on with the remaining Uris.
                    main.post(() -> Toast.makeText(this,
                            "Could not read " + name, Toast.LENGTH_LONG).show());
                }
            }
            // Called once after all copies. It does nothing if the page has not posted 'ready',
            // and the items wait for the 'ready' handler instead.
            deliver();
        });
    }

    /** Sends queued opened files to the viewer; only once the app is listening. */
    private void deliver() {
        // Takes a copy and clears the queue inside the lock, then calls run outside it, so each
        // item is delivered once. Two queued files produce RRMacOpen([{url,name},{url,name}]).
        JSONArray arr = new JSONArray();
        synchronized (pending) {
            if (!ready || pending.isEmpty()) return;
            for (JSONObject o : pending) arr.put(o);
            pending.clear();
        }
        run("window.RRMacOpen&&window.RRMacOpen(" + arr + ")");
    }

    /**
     * Prefers the provider's DISPLAY_NAME and falls back to the Uri's last path segment, then to
     * "case.zip". Any failure of the query is ignored and leads to the fallbacks.
     */
    private String nameOf(Uri u) {
        try (Cursor c = getContentResolver().query(u,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null) return n;
            }
        } catch (Exception ignore) {}
        String seg = u.getLastPathSegment();
        return seg == null ? "case.zip" : seg;
    }

    /* ---------------------------------------------------------------------
                                 bridge commands
     --------------------------------------------------------------------- */

    private final class Bridge {
        /**
         * Called from SHIM's post with its promise id. A message that is not valid JSON, or a
         * handler that throws, rejects that promise through reply instead of leaving it waiting.
         */
        @JavascriptInterface
        public void post(int id, String json) {
            final JSONObject m;
            try { m = new JSONObject(json); }
            catch (Exception e) { reply(id, null, "Bad message"); return; }
            try {
                handle(id, m);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // throwing.
                reply(id, null, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Chooses the command by "cmd", which is the empty string when missing and so falls to
     * default. Each command answers with the request id, either here or later from a background
     * task, a print callback or an activity result.
     */
    private void handle(int id, JSONObject m) throws Exception {
        switch (m.optString("cmd")) {
            case "ready":
                ready = true;
                reply(id, "ok", null);
                // Queued on io so it runs after any copy already queued there, and then sends
                // whatever pending holds.
                io.execute(this::deliver);
                break;
            case "save":
                // A missing "data" field is the empty string, which decodes to an empty file.
                save(id, m.optString("name", "file"), m.optString("data"));
                break;
            case "share":
                share(id, m.optString("name", "file"),
                        m.optString("mime", ""), m.optString("data"));
                break;
            case "open":
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.optString("url"))));
                    reply(id, "ok", null);
                } catch (ActivityNotFoundException e) {
                    reply(id, null, "No app can open this link");
                }
                break;
            case "print":
                printHtml(id, m.optString("html"), m.optString("title", "Report"));
                break;
            case "printPdf":
                printPdf(id, m.optString("b64"), m.optString("title", "Film"));
                break;
            case "sockConnect":
                // optInt gives 0 when "port" is missing.
                sockConnect(id, m.optString("host"), m.optInt("port"));
                break;
            case "sockSend":
                // The message's "id" field is the socket id from sockConnect, which is separate
                // from the request id used for the reply.
                sockSend(id, m.optInt("id"), m.optString("data"));
                break;
            case "sockClose": {
                // Removing the socket first makes later sockSend calls fail with "Connection
                // closed". Closing it ends its reader thread, which then posts _closed.
                Socket s = socks.remove(m.optInt("id"));
                if (s != null) try { s.close(); } catch (IOException ignore) {}
                reply(id, "ok", null);
                break;
            }
            case "sockListen":
                sockListen(id, m.optInt("port"));
                break;
            case "sockUnlisten": {
                // Closing the server makes its accept call throw, which ends the accept loop in
                // sockListen.
                ServerSocket s = servers.remove(m.optInt("id"));
                if (s != null) try { s.close(); } catch (IOException ignore) {}
                reply(id, "ok", null);
                break;
            }
            case "dictate":
                reply(id, null, "Dictation is in the Mac and Windows apps");
                break;
            case "lic":
                licence(id, m.optString("action"));
                break;
            case "update":
                update(id, m);
                break;
            // Title changes are accepted and not acted on.
            case "title":
                reply(id, "ok", null);
                break;
            default:
                reply(id, null, "Not available on Android");
        }
    }

    /**
     * Writes the decoded bytes to cache/out under the sanitized name, overwriting an earlier file
     * of the same name. A decode error propagates to the caller's catch.
     */
    private File outFile(String name, String b64) throws IOException {
        File dir = new File(getCacheDir(), "out");
        dir.mkdirs();
        File f = new File(dir, safeName(name, "file"));
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(Base64.decode(b64, Base64.DEFAULT));
        }
        return f;
    }

    /**
     * Decodes on io, then on the main thread records the file in the pendingSave fields and opens
     * the system Save dialog. onActivityResult later copies the file to the chosen place and
     * answers the request.
     */
    private void save(int id, String name, String b64) {
        io.execute(() -> {
            try {
                File f = outFile(name, b64);
                main.post(() -> {
                    pendingSave = f;
                    pendingSaveName = f.getName();
                    pendingSaveId = id;
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(mime(f.getName()));
                    i.putExtra(Intent.EXTRA_TITLE, f.getName());
                    try {
                        startActivityForResult(i, REQ_SAVE);
                    } catch (ActivityNotFoundException e) {
                        pendingSaveId = -1;
                        // pendingSaveId is reset first so that a stray REQ_SAVE result is ignored.
                        // share decodes the data again and answers the same request id with
                        // "shared".
                        share(id, name, "", b64); /* no Save dialog: a share sheet */
                    }
                });
            } catch (Exception e) {
                reply(id, null, "Could not save: " + e.getMessage());
            }
        });
    }

    private void share(int id, String name, String mime, String b64) {
        io.execute(() -> {
            try {
                File f = outFile(name, b64);
                main.post(() -> {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // An empty mime means the type is guessed from the file's extension.
                    i.setType(mime.isEmpty() ? mime(f.getName()) : mime);
                    i.putExtra(Intent.EXTRA_STREAM, OutProvider.uriFor(f));
                    // The read grant lets the receiving app open the content Uri from OutProvider.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(i, f.getName()));
                        // Answers as soon as the chooser opens. Whether the user actually shares
                        // is not reported.
                        reply(id, "shared", null);
                    } catch (ActivityNotFoundException e) {
                        reply(id, null, "No app to share with");
                    }
                });
            } catch (Exception e) {
                reply(id, null, "Could not share: " + e.getMessage());
            }
        });
    }

    /**
     * Each print uses a new JavaScript-free WebView. The HTML loads with ORIGIN as its base, so
     * relative resources go through the inherited shouldInterceptRequest, and the job starts in
     * onPageFinished with A4 preselected.
     */
    private void printHtml(int id, String html, String title) {
        main.post(() -> {
            printView = new WebView(this);
            printView.getSettings().setJavaScriptEnabled(false);
            printView.setWebViewClient(new Client() {
                // This override replaces Client's onPageFinished, so no Buy button is injected
                // into the print page.
                @Override public void onPageFinished(WebView view, String url) {
                    try {
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        pm.print(title, view.createPrintDocumentAdapter(title),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .build());
                        // "printed" means the job was handed to the print manager, not that paper
                        // came out.
                        reply(id, "printed", null);
                    } catch (Exception e) {
                        reply(id, null, "Printing is not available on this phone");
                    }
                }
            });
            printView.loadDataWithBaseURL(ORIGIN, html, "text/html", "utf-8", null);
        });
    }

    private void printPdf(int id, String b64, String title) {
        // Decoded on the calling bridge thread into one fixed cache file, print.pdf, which the
        // adapter below reads when the print system asks for it.
        File pdf = new File(getCacheDir(), "print.pdf");
        try (FileOutputStream os = new FileOutputStream(pdf)) {
            os.write(Base64.decode(b64, Base64.DEFAULT));
        } catch (Exception e) {
            reply(id, null, "Nothing to print");
            return;
        }
        main.post(() -> {
            PrintDocumentAdapter a = new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes o, PrintAttributes n,
                        CancellationSignal c, LayoutResultCallback cb, Bundle extras) {
                    // Reports the document without a page count, so the print system finds the
                    // pages in the written file.
                    if (c.isCanceled()) cb.onLayoutCancelled();
                    else cb.onLayoutFinished(new PrintDocumentInfo
                            .Builder(safeName(title, "Film") + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build(), true);
                }
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d,
                        CancellationSignal c, WriteResultCallback cb) {
                    // Always writes the whole file and reports ALL_PAGES, whatever page ranges
                    // were requested.
                    try (InputStream in = new FileInputStream(pdf);
                         OutputStream os = new FileOutputStream(d.getFileDescriptor())) {
                        copy(in, os);
                        cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException e) { cb.onWriteFailed(e.getMessage()); }
                }
                // onFinish runs when the print UI closes, whether the job was printed or
                // cancelled, so the page is always told "printed".
                @Override public void onFinish() { reply(id, "printed", null); }
            };
            try {
                ((PrintManager) getSystemService(PRINT_SERVICE)).print(title, a, null);
            } catch (Exception e) {
                reply(id, null, "Printing is not available on this phone");
            }
        });
    }

    /* ---------------------------------------------------------------------
                                     updates
     --------------------------------------------------------------------- */

    private void update(int id, JSONObject m) {
        String act = m.optString("act");
        // "install" and "open" only hand the url to a browser. Any other act runs the update check
        // below.
        if ("install".equals(act) || "open".equals(act)) {
            /* Opens the download address in a browser. */
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.optString("url"))));
                reply(id, "opened", null);
            } catch (ActivityNotFoundException e) {
                reply(id, null, "No browser to download it");
            }
            return;
        }
        net.execute(() -> {
            JSONObject r = new JSONObject();
            try {
                // Stays false when installed from the store, when the server answers anything but
                // 200, or when the connection fails before the answer is read.
                r.put("available", false);
                /* Installed from Google Play: updates come through Play. */
                if (isFromPlay()) { reply(id, r, null); return; }
                // Fixed address of the update manifest. Only a 200 answer is read, and its body
                // must parse as a JSON object.
                URL u = new URL("https://updates.example/download/latest-dicom-and.json");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(20000);
                c.setRequestProperty("Cache-Control", "no-store");
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        r.put("available", true);
                        // Sends the installed build number along with the manifest, so the page
                        // can compare the two.
                        r.put("build", buildNumber());
                        r.put("mode", "open");
                        r.put("manifest", new JSONObject(new String(
                                readAll(in), StandardCharsets.UTF_8)));
                    }
                }
                c.disconnect();
            } catch (Exception ignore) {}
            reply(id, r, null);
        });
    }

    private long buildNumber() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices use the int versionCode.
            // Any lookup failure gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** True when this app was installed by Google Play. */
    private boolean isFromPlay() {
        try {
            // getInstallSourceInfo replaced getInstallerPackageName in API 30, so the call depends
            // on the SDK level. A failure counts as not installed from the store.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getPackageManager().getInstallSourceInfo(getPackageName())
                        .getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) { return false; }
    }

    /* ---------------------------------------------------------------------
                                   licensing
     --------------------------------------------------------------------- */

    private void licence(int id, String action) {
        // The "status", "buy" and "restore" actions may block and run on net. "close" switches
        // page on the main thread, and any other action is rejected with "?".
        switch (action) {
            case "status":
                net.execute(() -> {
                    // Loads the price only when the status lacks a "price" key or holds JSON null
                    // in it.
                    if (!lic.status().has("price") || lic.status().isNull("price"))
                        lic.loadPrice();
                    reply(id, lic.status(), null);
                });
                break;
            case "buy":
                net.execute(() -> {
                    lic.refresh();   /* maybe already bought since the page loaded */
                    if (!lic.licensed()) {
                        runOnUiThread(() -> {
                            try { startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(lic.buyUrl()))); }
                            catch (ActivityNotFoundException ignore) {}
                        });
                        // Runs after the browser has been asked to open the buy page. The reply
                        // still carries the current status, paid or not.
                        lic.poll(null);
                    }
                    reply(id, lic.status(), null);
                });
                break;
            case "restore":
                net.execute(() -> {
                    lic.refresh();
                    JSONObject st = lic.status();
                    try {
                        // Adds the device code from devicePretty to the message when the refresh
                        // found no paid licence.
                        if (!lic.licensed()) st.put("text",
                                "No licence was found for this phone (device code "
                                + lic.devicePretty() + "). If you bought a licence for "
                                + "another device, write to support@mail.example with this code.");
                    } catch (Exception ignore) {}
                    reply(id, st, null);
                });
                break;
            case "close":
                reply(id, "ok", null);
                // A valid licence or trial goes to the viewer, otherwise the activity closes.
                main.post(() -> { if (lic.ok()) web.loadUrl(ORIGIN + "index.html"); else finish(); });
                break;
            default:
                reply(id, null, "?");
        }
    }

    /* ---------------------------------------------------------------------
                                     sockets
     --------------------------------------------------------------------- */

    private void reader(int id, Socket s) {
        // Each socket gets its own thread with a 256 KiB buffer. Each chunk is sent as Base64
        // without line breaks, which never contains quote or newline characters and so fits safely
        // inside a single-quoted JavaScript string; 3 bytes, for example, become 4 characters.
        // When the stream ends or fails, the socket is removed and closed, and the page gets
        // _closed.
        new Thread(() -> {
            byte[] buf = new byte[262144];
            try (InputStream in = s.getInputStream()) {
                int k;
                while ((k = in.read(buf)) > 0) {
                    String b64 = Base64.encodeToString(buf, 0, k, Base64.NO_WRAP);
                    run("RRMacSock._data(" + id + ",'" + b64 + "')");
                }
            } catch (IOException ignore) {
            } finally {
                socks.remove(id);
                try { s.close(); } catch (IOException ignore) {}
                run("RRMacSock._closed(" + id + ")");
            }
        }).start();
    }

    private void sockConnect(int id, String host, int port) {
        net.execute(() -> {
            try {
                Socket s = new Socket();
                // Waits at most 10 s to connect. TCP_NODELAY sends small writes at once rather
                // than batching them.
                s.connect(new InetSocketAddress(host, port), 10000);
                s.setTcpNoDelay(true);
                int nid = sockN.incrementAndGet();
                socks.put(nid, s);
                // The reply is posted to the main handler before reader starts, and the handler
                // runs posts in order, so the page learns the id before any _data for it arrives.
                reply(id, nid, null);
                reader(nid, s);
            } catch (Exception e) {
                reply(id, null, "Could not connect to " + host + ":" + port
                        + " (" + e.getMessage() + ")");
            }
        });
    }

    private void sockSend(int id, int nid, String b64) {
        /* Single-threaded, so sends go out in the order they were posted. */
        sends.execute(() -> {
            // A socket already closed by sockClose, by the reader or by onDestroy is no longer in
            // socks.
            Socket s = socks.get(nid);
            if (s == null) { reply(id, null, "Connection closed"); return; }
            try {
                // The whole chunk is decoded, written and flushed before "ok" is sent, so "ok"
                // means the bytes were handed to the socket.
                s.getOutputStream().write(Base64.decode(b64, Base64.DEFAULT));
                s.getOutputStream().flush();
                reply(id, "ok", null);
            } catch (IOException e) {
                reply(id, null, "Connection lost: " + e.getMessage());
            }
        });
    }

    private void sockListen(int id, int port) {
        net.execute(() -> {
            try {
                // Binds on every local interface at the given port and replies with a server id. A
                // thread then accepts connections until the server closes or accept fails.
                ServerSocket ss = new ServerSocket(port);
                int nid = sockN.incrementAndGet();
                servers.put(nid, ss);
                reply(id, nid, null);
                new Thread(() -> {
                    while (!ss.isClosed()) {
                        try {
                            Socket s = ss.accept();
                            int sid = sockN.incrementAndGet();
                            socks.put(sid, s);
                            // Tells the page which server accepted the connection and the new
                            // socket's id before its reader starts sending data.
                            run("RRMacSock._accept(" + nid + "," + sid + ")");
                            reader(sid, s);
                        } catch (IOException e) { break; }
                    }
                }).start();
            } catch (Exception e) {
                reply(id, null, "Could not listen on port " + port + " (" + e.getMessage() + ")");
            }
        });
    }

    /* ---------------------------------------------------------------------
                                 activity results
     --------------------------------------------------------------------- */

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // The pending fields are read and cleared before anything else, so a later result can
        // never reuse the same file or request id.
        if (req == REQ_SAVE) {
            int id = pendingSaveId;
            File src = pendingSave;
            String savedAs = pendingSaveName;   /* the name the dialog suggested */
            pendingSaveId = -1;
            pendingSave = null;
            // No save is waiting, for example after the share fallback reset the id.
            if (id < 0) return;
            if (code != Activity.RESULT_OK || data == null || data.getData() == null || src == null) {
                // A cancelled dialog answers with an empty string as a success, so the page can
                // tell a cancel from a failure.
                reply(id, "", null); /* cancelled: not an error */
                return;
            }
            Uri dest = data.getData();
            io.execute(() -> {
                try (InputStream in = new FileInputStream(src);
                     OutputStream os = getContentResolver().openOutputStream(dest, "wt")) {
                    if (os == null) throw new IOException("Could not write there");
                    copy(in, os);
                    // Answers with the name the dialog suggested; the name the user picked is not
                    // read back.
                    reply(id, savedAs, null);
                } catch (Exception e) {
                    reply(id, null, "Could not save: " + e.getMessage());
                }
            });
        } else if (req == REQ_CHOOSER && chooserCallback != null) {
            /* Several picked files may arrive only as clip data. */
            Uri[] r = WebChromeClient.FileChooserParams.parseResult(code, data);
            // When parseResult finds nothing but the result was OK, the picked files are read from
            // the clip data instead.
            if (r == null && code == Activity.RESULT_OK && data != null
                    && data.getClipData() != null) {
                ClipData cd = data.getClipData();
                r = new Uri[cd.getItemCount()];
                for (int i = 0; i < r.length; i++) r[i] = cd.getItemAt(i).getUri();
            }
            // WebView expects exactly one answer per chooser. Null means cancelled, and the field
            // is cleared so the next chooser starts fresh.
            chooserCallback.onReceiveValue(r);
            chooserCallback = null;
        }
    }

    /* ---------------------------------------------------------------------
                                  serving assets
     --------------------------------------------------------------------- */

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            if (HOST.equals(u.getHost())) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (ActivityNotFoundException ignore) {}
            return true; /* nothing outside the app loads inside it */
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            /* While unlicensed, adds a Buy button to the viewer header, before
             * the help button; pages without #top are left alone. */
            if (view != web || url == null || url.contains("/__licence")) return;
            // JSONObject.quote makes the label a valid JavaScript string literal, such as "Trial:
            // 5 d · Buy" for five trial days. The bBuyApp check keeps repeated page loads from
            // adding a second button, and insertBefore with no bHelp element adds the button at
            // the end.
            if (!lic.licensed()) run("(function(){var t=document.getElementById('top');"
                + "if(!t||document.getElementById('bBuyApp'))return;"
                + "var b=document.createElement('button');b.id='bBuyApp';b.className='rpbtn';"
                + "b.title='Buy RR DICOM Viewer';"
                + "b.textContent=" + JSONObject.quote(
                        lic.inTrial() ? "Trial: " + lic.trialDays() + " d · Buy" : "Buy")
                + ";b.onclick=function(){location.href='/__licence';};"
                + "t.insertBefore(b,document.getElementById('bHelp'));})()");
        }

        /* Keeps the app alive when the renderer dies. */
        @Override
        public boolean onRenderProcessGone(WebView view,
                android.webkit.RenderProcessGoneDetail detail) {
            // A lost print WebView is only acknowledged. Returning true tells WebView the app
            // dealt with the loss, so the app itself is not killed.
            if (view != web) return true;
            /* Rebuild the activity with a fresh renderer process. */
            recreate();
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Requests to other hosts return null and go to the network as usual. On HOST, paths
            // are served in this order: /__proxy, /__in/, /__licence, /__icon.png, then files
            // under www/ in the assets.
            Uri u = req.getUrl();
            if (!HOST.equals(u.getHost())) return null;
            String path = u.getPath() == null ? "/" : u.getPath();
            // Any path containing ".." is answered with 404.
            if (path.contains("..")) return status(404, "Not found");
            try {
                if (path.equals("/__proxy"))
                    return proxy(u.getQueryParameter("u"), req.getRequestHeaders());
                if (path.startsWith("/__in/")) {
                    // substring(6) drops "/__in/". getPath has already decoded the name that
                    // handleIntent encoded.
                    File f = new File(new File(getCacheDir(), "incoming"), path.substring(6));
                    if (f.exists()) return ok(mime(f.getName()), new FileInputStream(f));
                    return status(404, "Not found");
                }
                if (path.equals("/__licence"))
                    return html(getAssets().open("licence.html"));
                if (path.equals("/__icon.png"))
                    return ok("image/png", getAssets().open("www/icons/icon-192.png"));
                // "/" maps to www/index.html and "/viewer/" to www/viewer/index.html. "/viewer"
                // first tries www/viewer, and when that open fails, tries www/viewer/index.html.
                String rel = path.equals("/") ? "index.html" : path.substring(1);
                if (rel.endsWith("/")) rel += "index.html";
                InputStream in;
                try {
                    in = getAssets().open("www/" + rel);
                } catch (IOException e) {
                    rel += "/index.html";
                    in = getAssets().open("www/" + rel);
                }
                // Pages ending in .html pass through html() so they get SHIM. Everything else is
                // served by its extension's type.
                return rel.endsWith(".html") ? html(in) : ok(mime(rel), in);
            } catch (IOException e) {
                return status(404, "Not found");
            }
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                WebChromeClient.FileChooserParams params) {
            /* One chooser at a time: an unanswered one is cancelled. */
            if (chooserCallback != null) chooserCallback.onReceiveValue(null);
            // The previous callback, if any, has already been answered with null above. This one
            // waits for onActivityResult.
            chooserCallback = cb;
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type may be picked, several at once; the page's accept types are not
                // applied.
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, "Open a case"), REQ_CHOOSER);
                return true;
            } catch (ActivityNotFoundException e) {
                // Clears the field after answering cb with null, so no later result reaches it.
                chooserCallback = null;
                cb.onReceiveValue(null);
                return false;
            }
        }
    }

    /** Serves an HTML page with the RRDesktop channel injected after <head>. */
    private WebResourceResponse html(InputStream in) throws IOException {
        // Reads the whole page as UTF-8 and closes the stream before injecting SHIM.
        String h = new String(readAll(in), StandardCharsets.UTF_8);
        in.close();
        int i = h.toLowerCase(Locale.ROOT).indexOf("<head");
        // Inserts after the '>' that closes the head tag, matched without regard to case. "<HEAD
        // lang=x><title>" gets SHIM just before <title>; a page with no "<head", or one with no
        // '>' after it, gets SHIM at position 0.
        i = i < 0 ? 0 : h.indexOf('>', i) + 1;
        h = h.substring(0, i) + SHIM + h.substring(i);
        return ok("text/html", new ByteArrayInputStream(h.getBytes(StandardCharsets.UTF_8)));
    }

    /** Relays a PACS request for the viewer (/__proxy?u=...), passing
     *  X-RR-Accept on as Accept and X-RR-Auth as Authorization. */
    private WebResourceResponse proxy(String target, Map<String, String> reqHeaders) {
        // Only absolute http or https addresses are relayed, with the scheme matched without
        // regard to case. A missing or other address gets 400.
        if (target == null || !target.matches("(?i)^https?://.*"))
            return status(400, "Bad address");
        String reqAccept = null, reqAuth = null;
        // Header names are compared without regard to case, because the WebView may pass them in
        // any case.
        for (Map.Entry<String, String> h : reqHeaders.entrySet()) {
            if (h.getKey().equalsIgnoreCase("X-RR-Accept")) reqAccept = h.getValue();
            if (h.getKey().equalsIgnoreCase("X-RR-Auth")) reqAuth = h.getValue();
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(15000);
            // The read timeout of 120 s is far longer than the 15 s allowed to connect, so slow
            // answers are still received.
            c.setReadTimeout(120000);
            c.setRequestProperty("Accept", reqAccept == null ? "*/*" : reqAccept);
            if (reqAuth != null) c.setRequestProperty("Authorization", reqAuth);
            // HttpURLConnection follows same-protocol redirects by itself, so a 3xx here is one it
            // did not follow. It is turned into a 502 with advice instead.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400)
                return status(502, "The PACS answered with a redirect (" + code + "): use its final address");
            // For 4xx and 5xx answers the error body is passed through when there is one.
            // Otherwise the page gets an empty body with the real status code.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) in = new ByteArrayInputStream(new byte[0]);
            Map<String, String> h = new HashMap<>();
            h.put("Cache-Control", "no-store");
            String msg = c.getResponseMessage();
            String type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
            // The MIME argument keeps only the part before ';', while Content-Type keeps the full
            // value. For "multipart/related; type=application/dicom" the MIME is
            // "multipart/related" and the header keeps the parameters. WebResourceResponse rejects
            // an empty reason phrase, so "Status" stands in when there is none.
            return new WebResourceResponse(type.split(";")[0].trim(), null, code,
                    msg == null || msg.isEmpty() ? "Status" : msg, withType(h, type), in);
        } catch (Exception e) {
            return status(502, "Could not reach the PACS: " + e.getMessage());
        }
    }

    /* ---------------------------------------------------------------------
                                     helpers
     --------------------------------------------------------------------- */

    static byte[] readAll(InputStream in) throws IOException {
        // Reads the stream to its end into memory. The caller closes it.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        copy(in, o);
        return o.toByteArray();
    }

    /**
     * Copies in 64 KiB chunks until read returns -1. It neither flushes nor closes either stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        int k;
        while ((k = in.read(b)) > 0) out.write(b, 0, k);
    }

    /**
     * Replaces backslash, slash, colon, *, ?, ", <, >, | and control characters with '_', then
     * trims. "a/b:c.dcm" becomes "a_b_c.dcm", while null or "  " gives the fallback.
     */
    static String safeName(String s, String fallback) {
        if (s == null) s = "";
        s = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        return s.isEmpty() ? fallback : s;
    }

    /**
     * Uses only the text after the last dot, in lower case. "Scan.DCM" gives application/dicom,
     * and a name without a dot or with an unknown extension gives application/octet-stream.
     */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "wasm": return "application/wasm";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            case "zip": return "application/zip";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "dcm": return "application/dicom";
            default: return "application/octet-stream";
        }
    }

    /**
     * Adds the Content-Type header to the given map and returns that same map.
     */
    private static Map<String, String> withType(Map<String, String> h, String type) {
        h.put("Content-Type", type);
        return h;
    }

    private static WebResourceResponse ok(String mime, InputStream in) {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache");
        // Sets the utf-8 charset only for text, JavaScript, JSON and SVG types. Binary types get
        // no charset.
        boolean utf8 = mime.startsWith("text/") || mime.contains("javascript")
                || mime.contains("json") || mime.contains("svg");
        return new WebResourceResponse(mime, utf8 ? "utf-8" : null, 200, "OK", h, in);
    }

    private static WebResourceResponse status(int code, String msg) {
        // The body carries the whole message, and the reason phrase is its first line. An empty
        // message uses "Error", since WebResourceResponse rejects an empty phrase.
        return new WebResourceResponse("text/plain", "utf-8", code,
                msg.isEmpty() ? "Error" : msg.split("\n")[0], new HashMap<>(),
                new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8)));
    }
}
