package com.obvafen.rrdicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** Ends the trial before the app starts, as the passing days would. */
    static void endTrial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("licence", 0).edit()
                .putLong("trialEnds", 1).commit();
    }

    @Test
    public void safeNameAndMime() {
        assertEquals("a_b_c_.dcm", MainActivity.safeName("a/b:c\u0001.dcm", "file"));
        assertEquals("file", MainActivity.safeName("   ", "file"));
        assertEquals("case.zip", MainActivity.safeName(null, "case.zip"));
        assertEquals("application/dicom", MainActivity.mime("Case.DCM"));
        assertEquals("text/javascript", MainActivity.mime("viewer.min.mjs"));
        assertEquals("application/octet-stream", MainActivity.mime("DICOMDIR"));
    }

    @Test
    public void outProviderRefusesOtherNames() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
        out.mkdirs();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[]{"..", "sub%2Ff.pdf", "missing.pdf"}) {
            Uri uri = Uri.parse("content://" + OutProvider.AUTHORITY + "/" + name);
            assertNull(name, resolver.query(uri, null, null, null, null));
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(uri));
        }
    }

    @Test
    public void proxyRefusesOtherAddressesAndReportsRedirectsAndDeadPacs() throws Exception {
        Page p = Page.launch();
        assertEquals(400, p.request("/__proxy?u=" + Uri.encode("ftp://localhost/x")).getStatusCode());
        assertEquals(400, p.request("/__proxy").getStatusCode());
        HttpServer pacs = JobsTest.pacs();
        try {
            WebResourceResponse moved = p.request(JobsTest.proxied(pacs, "/moved"));
            assertEquals(502, moved.getStatusCode());
            assertTrue(moved.getReasonPhrase().startsWith("The PACS answered with a redirect (302)"));
        } finally { pacs.stop(0); }
        assertEquals(502, p.request(JobsTest.proxied(pacs, "/studies")).getStatusCode());
    }

    @Test
    public void socketErrors() throws Exception {
        Page p = Page.launch();
        try (ServerSocket taken = new ServerSocket(0)) {
            int port = taken.getLocalPort();
            assertTrue(p.call("{\"cmd\":\"sockListen\",\"port\":" + port + "}")
                    .startsWith("false,\"Could not listen on port " + port + " ("));
            taken.close();
            assertTrue(p.call("{\"cmd\":\"sockConnect\",\"host\":\"localhost\",\"port\":" + port + "}")
                    .startsWith("false,\"Could not connect to localhost:" + port + " ("));
        }
        assertEquals("false,\"Connection closed\"", p.call("{\"cmd\":\"sockSend\",\"id\":99,\"data\":\"AA==\"}"));
    }

    @Test
    public void saveCancelledOrWithoutDialog() {
        Page p = Page.launch();
        int id = p.post("{\"cmd\":\"save\",\"name\":\"r.txt\",\"data\":\"aGk=\"}");
        shadowOf(p.activity).receiveResult(p.started(), Activity.RESULT_CANCELED, null);
        assertEquals("true,\"\"", p.reply(id));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("false,\"No app to share with\"",
                p.call("{\"cmd\":\"save\",\"name\":\"r.txt\",\"data\":\"aGk=\"}"));
    }

    @Test
    public void pastTrialCloseAndBackLeave() {
        endTrial();
        Page p = Page.launch();
        assertEquals("true,\"ok\"", p.call("{\"cmd\":\"lic\",\"action\":\"close\"}"));
        Page.waitFor(p.activity::isFinishing);

        Page back = Page.launch();
        back.activity.onBackPressed();
        assertTrue(back.activity.isFinishing());
    }

    @Test
    public void rrdicomLinkIsConsumedAndStaysUnlicensed() {
        endTrial();
        Page p = Page.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rrdicom:back")));
        assertNull(p.activity.getIntent().getAction());
        assertEquals(MainActivity.ORIGIN + "__licence?blocking=1", shadowOf(p.web).getLastLoadedUrl());
    }
}
