/*
 * Exercises each job of the viewer app under Robolectric, launching MainActivity through Page and
 * then acting as the web page and the user would. Tests request paths through the WebViewClient,
 * post JSON messages to the bridge, and read the replies the app runs back as scripts. They also
 * catch the intents and toasts the app produces. Small static helpers write temp files, read them
 * back, and unwrap a "true,VALUE" reply into JSON. Another stands up a loopback HTTP server
 * playing a PACS, which RulesTest reuses. Within a test, each step sees the cache directory and
 * "licence" preferences that earlier steps left behind.
 */
package com.obvafen.rrdicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** One test for each job of the app, in the order of the list of jobs. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The Robolectric application, through which tests read the package label, theme, cache
     * directory, preferences and content resolver that the app under test uses too.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every call makes a fresh temp directory, so two files with the same name never collide, and
     * the name reaches the app exactly as given, even with characters such as %41.
     */
    static File file(String name, String text) throws IOException {
        File f = new File(Files.createTempDirectory("rr").toFile(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Decodes as UTF-8, matching how file() encodes, so text written by one reads back unchanged
     * through the other.
     */
    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fails with the whole reply as the message unless it starts with the success prefix. It then
     * drops the five characters of "true," so the rest parses as a JSON object. A success whose
     * value is a plain string fails here too.
     */
    static JSONObject value(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("true,"));
        return new JSONObject(reply.substring(5));
    }

    /**
     * The trial toast is waited for rather than read at once, so it may appear after setup
     * returns. It also sets the shown-toast count to 1 for the steps that follow.
     */
    @Test
    public void launchLoadsViewerWithTrialToastPadsAndRecreates() {
        Page p = Page.launch();
        assertEquals(MainActivity.ORIGIN + "index.html", shadowOf(p.web).getLastLoadedUrl());
        assertEquals(Licence.NAME, app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals("RRTheme", app.getResources().getResourceEntryName(app.getApplicationInfo().theme));
        Page.waitFor(() -> "RR DICOM Viewer — free trial: 7 days left".equals(ShadowToast.getTextOfLatestToast()));

        // The WebView's parent is the view that takes the system-bar insets as padding. Insets of
        // 1, 2, 3, 4 must come out as left, top, right and bottom padding in that order.
        View root = (View) p.web.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(root.getPaddingLeft(),
                root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));

        // Reporting the render process as gone, with no detail object, must make the app recreate
        // the activity. This shows as the controller holding a new instance instead of the first
        // one.
        shadowOf(p.web).getWebViewClient().onRenderProcessGone(p.web, null);
        Page.waitFor(() -> p.activity != p.controller.get());
    }

    @Test
    public void launchPastTrialShowsLicencePage() {
        // Writes an already passed trialEnds before launch, so the first load is the blocking
        // licence page instead of index.html.
        RulesTest.endTrial();
        Page p = Page.launch();
        assertEquals(MainActivity.ORIGIN + "__licence?blocking=1", shadowOf(p.web).getLastLoadedUrl());
    }

    @Test
    public void servesPagesWithBridgeAssetsAndIcon() throws Exception {
        Page p = Page.launch();
        // The root, index.html and the blocking licence page must all be served with the bridge
        // script injected.
        for (String path : new String[]{"/", "/index.html", "/__licence?blocking=1"}) {
            WebResourceResponse r = p.request(path);
            assertEquals(200, r.getStatusCode());
            String html = Page.body(r);
            // indexOf("<head>") + 6 is the index just past that six-character tag. The bridge
            // script must start exactly there, so any whitespace or other tag in between fails.
            assertEquals(html.indexOf("<head>") + 6, html.indexOf("<script>(function(){if(window.RRDesktop)"));
        }
        // The app icon is served both under its own path and under the icons folder, each as PNG.
        assertEquals("image/png", p.request("/__icon.png").getMimeType());
        assertEquals("image/png", p.request("/icons/icon-192.png").getMimeType());
        // An asset the app does not have must answer 404, not an empty 200.
        assertEquals(404, p.request("/missing.js").getStatusCode());
        // Makes incoming and a sibling out folder holding s.txt. It then asks for that file
        // through an encoded ../ under /__in, and the 404 shows the request cannot reach a file
        // outside incoming.
        new File(app.getCacheDir(), "incoming").mkdirs();
        new File(app.getCacheDir(), "out").mkdirs();
        Files.write(new File(app.getCacheDir(), "out/s.txt").toPath(), new byte[]{1});
        assertEquals(404, p.request("/__in/..%2Fout%2Fs.txt").getStatusCode());
    }

    @Test
    public void sharedFilesReachThePageOnceReady() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                Uri.fromFile(file("a.dcm", "AAA")), Uri.fromFile(file("b%41.zip", "BB"))));
        Page p = Page.launch(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // Gives the app time to read the shared files and idles the looper once. Until the page
        // sends ready, no RRMacOpen script may have run.
        Thread.sleep(300);
        Page.waitFor(() -> true);
        assertNull(Page.find("window.RRMacOpen"));

        p.call("{\"cmd\":\"ready\"}");
        String open = p.script("window.RRMacOpen");
        // The open script carries a JSON array. Slicing from the first [ to the last ] pulls it
        // out whatever call wraps it.
        JSONArray files = new JSONArray(open.substring(open.indexOf('['), open.lastIndexOf(']') + 1));
        assertEquals("a.dcm", files.getJSONObject(0).getString("name"));
        // The name arrives as b%41.zip, not bA.zip, and files keep the order of the shared list.
        assertEquals("b%41.zip", files.getJSONObject(1).getString("name"));
        // Each URL in the list must be servable back through the interceptor with the file's exact
        // contents.
        assertEquals("AAA", Page.body(p.request(files.getJSONObject(0).getString("url"))));
        assertEquals("BB", Page.body(p.request(files.getJSONObject(1).getString("url"))));
    }

    @Test
    public void unreadableFileIsReported() {
        Page.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/nonexistent/lost.dcm"))));
        // The toast names only the last segment of the path that could not be read.
        Page.waitFor(() -> ShadowToast.showedToast("Could not read lost.dcm"));
    }

    @Test
    public void filePickerHandsBackPickedFilesOrNothing() {
        Page p = Page.launch();
        WebChromeClient chrome = shadowOf(p.web).getWebChromeClient();
        // A one-slot holder the callback writes into. It starts as an empty array, so a later null
        // proves the cancel path actually called back.
        Uri[][] got = {{}};
        // Returning true tells the WebView the app took over the chooser and will call the
        // callback itself.
        assertTrue(chrome.onShowFileChooser(p.web, v -> got[0] = v, null));
        ShadowActivity.IntentForResult asked = shadowOf(p.activity).getNextStartedActivityForResult();
        // The started intent is a wrapper. The GET_CONTENT request sits inside it as EXTRA_INTENT
        // and must allow several picks.
        Intent get = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://picked/a"), b = Uri.parse("content://picked/b");
        Intent data = new Intent();
        // Two picks come back as ClipData items rather than a single data URI, and must reach the
        // page in that order.
        data.setClipData(ClipData.newRawUri("", a));
        data.getClipData().addItem(new ClipData.Item(b));
        shadowOf(p.activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, got[0]);

        // A second chooser cancelled with no data must call back with null, not leave the callback
        // waiting.
        chrome.onShowFileChooser(p.web, v -> got[0] = v, null);
        shadowOf(p.activity).receiveResult(shadowOf(p.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void saveWritesTheChosenPlace() throws Exception {
        Page p = Page.launch();
        // Uses post, not call, because the reply can only come after the user picks a place.
        // "aGk=" is the base64 payload that must land in the file as "hi".
        int id = p.post("{\"cmd\":\"save\",\"name\":\"r.txt\",\"data\":\"aGk=\"}");
        Intent create = p.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("r.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        File dest = file("chosen.txt", "");
        shadowOf(p.activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(dest)));
        // The reply is the name the page suggested. It arrives only once the chosen document has
        // been written.
        assertEquals("true,\"r.txt\"", p.reply(id));
        assertEquals("hi", read(dest));
    }

    @Test
    public void shareOffersAReadableContentUri() throws Exception {
        Page p = Page.launch();
        // Sharing replies at once, without waiting for the user's choice of app.
        assertEquals("true,\"shared\"",
                p.call("{\"cmd\":\"share\",\"name\":\"s.dcm\",\"data\":\"AQID\"}"));
        Intent send = p.started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The MIME type follows the .dcm extension of the given name.
        assertEquals("application/dicom", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(OutProvider.AUTHORITY, uri.getAuthority());
        // Reading through the app's own content resolver proves the URI resolves to the decoded
        // bytes 1, 2, 3.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, MainActivity.readAll(in));
        }
    }

    @Test
    public void outProviderAnswersForFilesInCacheOut() throws Exception {
        File out = new File(app.getCacheDir(), "out");
        out.mkdirs();
        Files.write(new File(out, "f.pdf").toPath(), new byte[]{9, 9});
        // uriFor is given only a bare name, and the provider looks it up inside cache/out.
        Uri uri = OutProvider.uriFor(new File("f.pdf"));
        // The type comes from the .pdf extension.
        assertEquals("application/pdf", app.getContentResolver().getType(uri));
        // The single row carries the display name in column 0 and the size in bytes in column 1,
        // here the 2 bytes written.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("f.pdf", c.getString(0));
            assertEquals(2, c.getLong(1));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{9, 9}, MainActivity.readAll(in));
        }
    }

    @Test
    public void linksGoToOutsideApps() {
        Page p = Page.launch();
        // The open message starts a view intent for the URL and replies "ok" at once.
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"open\",\"url\":\"https://example.org/a\"}"));
        assertEquals("https://example.org/a", p.started().getDataString());
        WebViewClient client = shadowOf(p.web).getWebViewClient();
        // A link to another host is taken away from the WebView and sent to an outside app, so the
        // override returns true.
        assertTrue(client.shouldOverrideUrlLoading(p.web,
                Page.request(Uri.parse("https://other.example/b"), new HashMap<>())));
        assertEquals("https://other.example/b", p.started().getDataString());
        // A link within the app's own origin stays in the WebView, so the override returns false.
        assertFalse(client.shouldOverrideUrlLoading(p.web,
                Page.request(Uri.parse(MainActivity.ORIGIN + "x.html"), new HashMap<>())));
        // From here Robolectric refuses to start an activity that nothing resolves, so the same
        // open message must come back as an error reply.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("false,\"No app can open this link\"",
                p.call("{\"cmd\":\"open\",\"url\":\"https://example.org/a\"}"));
    }

    @Test
    public void printReportHandsTheHtmlToThePrintService() throws Exception {
        Page p = Page.launch();
        assertEquals("true,\"printed\"",
                p.call("{\"cmd\":\"print\",\"html\":\"<p>Report</p>\",\"title\":\"Rep\"}"));
        // The HTML goes into cache/printed under the given title with an .html extension,
        // unchanged.
        assertEquals("<p>Report</p>", read(new File(app.getCacheDir(), "printed/Rep.html")));
    }

    @Test
    public void printFilmHandsExactlyThePdfBytes() throws Exception {
        Page p = Page.launch();
        // The base64 decodes to a PDF header followed by a 0 byte and 0xff. The file must hold
        // those exact bytes, which any text conversion on the way would alter.
        assertEquals("true,\"printed\"", p.call("{\"cmd\":\"printPdf\",\"b64\":\"JVBERi0xLjQKAP8=\"}"));
        assertArrayEquals(new byte[]{'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', 0, (byte) 0xff},
                Files.readAllBytes(new File(app.getCacheDir(), "printed/Film.pdf").toPath()));
        // Input that is not base64 gives an error reply instead of an empty print.
        assertEquals("false,\"Nothing to print\"", p.call("{\"cmd\":\"printPdf\",\"b64\":\"Not base64!\"}"));
    }

    @Test
    public void dicomConnectionSendsReceivesAndCloses() throws Exception {
        // A loopback peer on a free port with a backlog of one, enough for the single connection
        // the app makes.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Page p = Page.launch();
            // A successful connect replies "true,ID". Dropping the first five characters leaves
            // the bare ID for later messages.
            String id = p.call("{\"cmd\":\"sockConnect\",\"host\":\"localhost\",\"port\":"
                    + peer.getLocalPort() + "}").substring(5);
            try (Socket s = peer.accept()) {
                assertEquals("true,\"ok\"",
                        p.call("{\"cmd\":\"sockSend\",\"id\":" + id + ",\"data\":\"AQID\"}"));
                byte[] got = new byte[3];
                new DataInputStream(s.getInputStream()).readFully(got);
                assertArrayEquals(new byte[]{1, 2, 3}, got);
                s.getOutputStream().write(new byte[]{4, 5, 6});
                // Bytes the peer writes are pushed to the page unasked, as a _data script with the
                // ID and the base64 'BAUG' of 4, 5, 6.
                assertEquals("RRMacSock._data(" + id + ",'BAUG')", p.script("RRMacSock._data(" + id));
            }
            // Closing the peer at the end of the try block must make the app tell the page with a
            // _closed script. After that, sending on the ID fails.
            p.script("RRMacSock._closed(" + id + ")");
            assertEquals("false,\"Connection closed\"",
                    p.call("{\"cmd\":\"sockSend\",\"id\":" + id + ",\"data\":\"AQID\"}"));
        }
    }

    @Test
    public void listeningAcceptsPeersUntilUnlisten() throws Exception {
        int port;
        // Borrows a free port number by binding and at once closing a probe socket, so the app can
        // listen on it.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        Page p = Page.launch();
        String server = p.call("{\"cmd\":\"sockListen\",\"port\":" + port + "}").substring(5);
        try (Socket peer = new Socket("localhost", port)) {
            // An accepted peer is announced as _accept(SERVER,ID). The new ID lies between the
            // first comma and the closing parenthesis.
            String accept = p.script("RRMacSock._accept(" + server + ",");
            String id = accept.substring(accept.indexOf(',') + 1, accept.indexOf(')'));
            peer.getOutputStream().write(7);
            // The single byte 7 must arrive as the base64 'Bw=='.
            p.script("RRMacSock._data(" + id + ",'Bw==')");
        }
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"sockUnlisten\",\"id\":" + server + "}"));
        // After unlisten, connections must be refused. Each try that still connects returns false,
        // so the wait repeats until a refusal or the timeout.
        Page.waitFor(() -> {
            try (Socket late = new Socket("localhost", port)) { return false; }
            catch (IOException refused) { return true; }
        });
    }

    /**
     * A loopback server on a free port playing a PACS. /studies echoes the Accept and
     * Authorization headers it got, joined by "|", so a test sees what the proxy forwarded.
     * /missing answers 404 with a body, and /moved redirects elsewhere.
     */
    static HttpServer pacs() throws IOException {
        HttpServer pacs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pacs.createContext("/studies", x -> send(x, 200, "application/dicom+json; charset=utf-8",
                x.getRequestHeaders().getFirst("Accept") + "|" + x.getRequestHeaders().getFirst("Authorization")));
        pacs.createContext("/missing", x -> send(x, 404, "text/plain", "no such study"));
        pacs.createContext("/moved", x -> {
            x.getResponseHeaders().set("Location", "https://localhost:1/studies");
            send(x, 302, "text/plain", "");
        });
        pacs.start();
        return pacs;
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body. An
        // empty text therefore gets -1.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static String proxied(HttpServer pacs, String path) {
        // The whole target URL is encoded into the u parameter, so its own slashes and query
        // cannot mix with the proxy's path.
        return "/__proxy?u=" + Uri.encode("http://localhost:" + pacs.getAddress().getPort() + path);
    }

    @Test
    public void pacsProxyRelaysHeadersStatusTypeAndBody() throws Exception {
        HttpServer pacs = pacs();
        try {
            Page p = Page.launch();
            Map<String, String> headers = new HashMap<>();
            // The page's X-RR-Accept and x-rr-auth headers, in different letter cases, must reach
            // the PACS as Accept and Authorization.
            headers.put("X-RR-Accept", "application/dicom+json");
            headers.put("x-rr-auth", "Basic YTpi");
            WebResourceResponse r = p.request(proxied(pacs, "/studies"), headers);
            assertEquals(200, r.getStatusCode());
            // The charset parameter of the PACS content type is dropped from the MIME type.
            assertEquals("application/dicom+json", r.getMimeType());
            assertEquals("application/dicom+json|Basic YTpi", Page.body(r));
            r = p.request(proxied(pacs, "/missing"));
            // A PACS error is relayed with its own status and body, not turned into a proxy
            // failure.
            assertEquals(404, r.getStatusCode());
            assertEquals("no such study", Page.body(r));
        } finally { pacs.stop(0); }
    }

    @Test
    public void licenceScreenAndBuyButton() throws Exception {
        Page p = Page.launch();
        // The top bar is filled by a script the app runs, which must show the trial label with the
        // days left.
        assertTrue(p.script("(function(){var t=document.getElementById('top')").contains("\"Trial: 7 d · Buy\""));
        Set<String> actions = new HashSet<>();
        // Collects every lic('word') call in the licence page. The set must be exactly these four,
        // so the page offers no action the bridge lacks, and the bridge handles none the page
        // lacks.
        Matcher posted = Pattern.compile("lic\\('(\\w+)'\\)").matcher(Page.body(p.request("/__licence")));
        while (posted.find()) actions.add(posted.group(1));
        assertEquals(new HashSet<>(Arrays.asList("status", "buy", "restore", "close")), actions);

        // A fresh install is unlicensed with 7 days left. keyMissing is true here.
        JSONObject status = value(p.call("{\"cmd\":\"lic\",\"action\":\"status\"}"));
        assertFalse(status.getBoolean("licensed"));
        assertEquals(7, status.getInt("days"));
        assertTrue(status.getBoolean("keyMissing"));
        // Buy replies that it is polling, and opens a purchase page under Licence.SERVER with a d=
        // parameter.
        assertTrue(value(p.call("{\"cmd\":\"lic\",\"action\":\"buy\"}")).getBoolean("polling"));
        assertTrue(p.started().getDataString().startsWith(Licence.SERVER + "/buy-rr-dicom-viewer/?d="));
        // The restore text must include the device ID that status reported.
        assertTrue(value(p.call("{\"cmd\":\"lic\",\"action\":\"restore\"}")).getString("text")
                .contains(status.getString("device")));

        // Close from the non-blocking licence page returns the WebView to index.html instead of
        // leaving.
        p.web.loadUrl(MainActivity.ORIGIN + "__licence");
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"lic\",\"action\":\"close\"}"));
        Page.waitFor(() -> (MainActivity.ORIGIN + "index.html").equals(shadowOf(p.web).getLastLoadedUrl()));
    }

    @Test
    public void licenceTrialClockDeviceAndTokens() {
        // The first Licence stores trialEnds. Building a second one must leave it and the device
        // ID unchanged.
        Licence first = new Licence(app);
        assertEquals(7, first.trialDays());
        SharedPreferences sp = app.getSharedPreferences("licence", 0);
        long ends = sp.getLong("trialEnds", 0);
        Licence again = new Licence(app);
        assertEquals(ends, sp.getLong("trialEnds", 0));
        assertEquals(first.device(), again.device());

        // A stored seen time three days ahead of now makes 7 days left become 4, so the count goes
        // from the later of now and seen.
        sp.edit().putLong("seen", System.currentTimeMillis() + 3 * Licence.DAY).commit();
        assertEquals(4, again.trialDays());
        // With seen at trialEnds, no trial time remains and ok() turns false.
        sp.edit().putLong("seen", ends).commit();
        assertFalse(again.ok());

        // A stored token is not enough when keyMissing holds: the app still reports unlicensed.
        sp.edit().putString("token", "eyJkZXYiOiIwIn0.c2ln").commit();
        Licence withToken = new Licence(app);
        assertTrue(withToken.keyMissing());
        assertFalse(withToken.licensed());
    }

    @Test
    public void updateCheckRepliesManifestOrPlay() throws Exception {
        // The stub update server must run before launch, so the app finds its manifest.
        UpdateServer.start();
        Page p = Page.launch();
        JSONObject r = value(p.call("{\"cmd\":\"update\"}"));
        assertTrue(r.getBoolean("available"));
        assertEquals(1, r.getLong("build"));
        // The reply carries the manifest file named by the updates.manifest property, compared
        // after parsing both, so spacing and key order do not matter.
        assertEquals(new JSONObject(read(new File(System.getProperty("updates.manifest")))).toString(),
                r.getJSONObject("manifest").toString());

        // Install opens the given package URL in an outside app and replies "opened".
        assertEquals("true,\"opened\"", p.call("{\"cmd\":\"update\",\"act\":\"install\",\"url\":\"https://updates.example/a.apk\"}"));
        assertEquals("https://updates.example/a.apk", p.started().getDataString());

        // Once the package reports com.android.vending as installer, the update check answers only
        // that nothing is available, with no manifest.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(),
                "com.android.vending", "com.android.vending");
        assertEquals("true,{\"available\":false}", p.call("{\"cmd\":\"update\"}"));
    }

    @Test
    public void backKeyEscapesThenLeaves() {
        Page p = Page.launch();
        // Waits for the trial toast first, so the toast count starts from 1.
        Page.waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The first back press sends an Escape keydown to the page and shows the leave hint.
        p.activity.onBackPressed();
        p.script("document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'");
        assertEquals("Back again to leave", ShadowToast.getTextOfLatestToast());
        p.activity.onBackPressed();
        Page.waitFor(() -> true);
        // The second press adds no further toast, so the count stays at 2.
        assertEquals(2, ShadowToast.shownToastCount());

        p.web.loadUrl(MainActivity.ORIGIN + "__licence");
        // On the licence page, back returns to index.html instead of counting toward leaving.
        p.activity.onBackPressed();
        assertEquals(MainActivity.ORIGIN + "index.html", shadowOf(p.web).getLastLoadedUrl());
    }

    @Test
    public void otherMessagesAnswer() {
        Page p = Page.launch();
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"ready\"}"));
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"title\",\"title\":\"x\"}"));
        assertEquals("false,\"Dictation is in the Mac and Windows apps\"", p.call("{\"cmd\":\"dictate\"}"));
        assertEquals("false,\"Not available on Android\"", p.call("{\"cmd\":\"fly\"}"));
        // Text that is not JSON still gets a reply, an error, so the page's pending call never
        // hangs.
        assertEquals("false,\"Bad message\"", p.call("not json"));
    }
}
