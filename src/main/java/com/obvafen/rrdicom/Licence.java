/*
 * Tracks whether the app may be used, through a trial end time and an Ed25519-signed licence token
 * kept in the "licence" shared preferences. The constructor loads the public key from assets,
 * records the trial end on first run and checks any stored token, so the unlock state survives
 * restarts without network. refresh asks the server for a new token and trial data, loadPrice
 * fetches a display price, and poll repeats refresh on a background thread until a token verifies.
 * The preferences hold token, trialEnds, seen and fallbackId, and status gathers the state into
 * JSON for display.
 */
package com.obvafen.rrdicom;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONObject;

final class Licence {
    static final String NAME = "RR DICOM Viewer";
    static final String APP = "dicom", PLATFORM = "and";
    static final String SERVER = "https://vendor.example";
    /**
     * The first trial end is TRIAL_DAYS * DAY = 7 * 86400000 = 604800000 ms after first
     * construction.
     */
    static final long TRIAL_DAYS = 7, DAY = 86400000L;

    private final Context ctx;
    private final SharedPreferences sp;
    /**
     * Set true only after verify accepts a token, and cleared when the server reports "none". It
     * is volatile because the poll thread writes it.
     */
    private volatile boolean unlocked;
    /**
     * Stops poll from starting a second loop while one is running, and is also reported in status.
     */
    volatile boolean polling;
    private volatile String price;
    /**
     * Raw public key bytes decoded from the asset, or null if it could not be read. keyMissing
     * requires exactly 32 bytes.
     */
    private byte[] key;
    private String device;

    Licence(Context c) {
        ctx = c.getApplicationContext();
        sp = ctx.getSharedPreferences("licence", 0);
        try (InputStream in = ctx.getAssets().open("licence-key.txt")) {
            byte[] b = new byte[256];
            // A single read of at most 256 bytes. An empty asset returns -1, which Math.max clamps
            // to 0 so the String constructor does not throw.
            int n = in.read(b);
            String s = new String(b, 0, Math.max(0, n), StandardCharsets.US_ASCII).trim();
            key = Base64.decode(s, Base64.DEFAULT);
        } catch (Exception e) { key = null; }
        // The trial end is written only once, so later launches keep the original deadline.
        if (!sp.contains("trialEnds"))
            sp.edit().putLong("trialEnds", System.currentTimeMillis() + TRIAL_DAYS * DAY).apply();
        unlocked = verify(sp.getString("token", null));
    }

    boolean keyMissing() { return key == null || key.length != 32; }

    /**
     * Hashes ANDROID_ID, or a random UUID stored in preferences when that ID is absent, and caches
     * the first 32 hex digits. The fallback is persisted so the value stays stable across
     * launches.
     */
    String device() {
        if (device != null) return device;
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = sp.getString("fallbackId", null);
            if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("fallbackId", id).apply(); }
        }
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("rrdv1:" + id.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes gives two hex digits, 64 in all. Only the first 32 are
            // kept.
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b));
            device = sb.substring(0, 32);
        } catch (Exception e) { device = "0"; }
        return device;
    }

    String devicePretty() {
        String s = device().toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // Splits the id into groups of four with hyphens. A 32-digit id gives eight groups, and
        // the "0" fallback stays "0".
        for (int i = 0; i < s.length(); i += 4) { if (i > 0) sb.append('-'); sb.append(s, i, Math.min(s.length(), i + 4)); }
        return sb.toString();
    }

    // Token is "payload.signature", both base64url; payload is JSON signed with Ed25519.
    private boolean verify(String token) {
        if (token == null || keyMissing()) return false;
        try {
            String[] b = token.split("\\.");
            if (b.length != 2) return false;
            byte[] p = Base64.decode(b[0].replace("=", ""), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            byte[] s = Base64.decode(b[1].replace("=", ""), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            EdDSAPublicKey pub = new EdDSAPublicKey(new EdDSAPublicKeySpec(key, EdDSANamedCurveTable.getByName("Ed25519")));
            // Ed25519 verification hashes with SHA-512, so the engine is built with that digest.
            EdDSAEngine e = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
            e.initVerify(pub); e.update(p);
            // The payload is parsed only after its signature checks out.
            if (!e.verify(s)) return false;
            JSONObject c = new JSONObject(new String(p, StandardCharsets.UTF_8));
            // The claims must match this device hash, platform and app. A missing field reads as
            // "" and fails the match. Bad Base64 or JSON lands in the catch and returns false.
            return device().equals(c.optString("dev")) && PLATFORM.equals(c.optString("plat")) && APP.equals(c.optString("app"));
        } catch (Exception e) { return false; }
    }

    // Never goes back before the latest time seen, so setting the clock back does not extend the trial.
    private long now() {
        long sys = System.currentTimeMillis();
        long high = sp.getLong("seen", 0);
        // The stored high mark is written only when the clock is more than a minute ahead of it,
        // which limits writes. For example, with seen=1000000, sys=1030000 is returned but not
        // stored, and sys=900000 returns 1000000.
        if (sys > high + 60000L) sp.edit().putLong("seen", sys).apply();
        return Math.max(sys, high);
    }
    /**
     * Clamped at 0. A missing trialEnds reads as 0, which gives no trial time.
     */
    long trialLeft() { return Math.max(0, sp.getLong("trialEnds", 0) - now()); }
    boolean inTrial() { return trialLeft() > 0; }
    /**
     * Rounds up to whole days: 1 ms left counts as 1 day, and 6.5 days counts as 7.
     */
    long trialDays() { long t = trialLeft(); return t > 0 ? (t + DAY - 1) / DAY : 0; }
    boolean licensed() { return unlocked; }
    boolean ok() { return licensed() || inTrial(); }

    /**
     * Returns the parsed body only for HTTP 200. Any other status, I/O error or non-object body
     * gives null, and the connection is disconnected in every case.
     */
    private static JSONObject get(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(20000);
            con.setRequestProperty("Cache-Control", "no-store");
            con.setRequestProperty("User-Agent", "RRDicomViewer (Android)");
            if (con.getResponseCode() != 200) return null;
            try (InputStream in = con.getInputStream()) {
                return new JSONObject(new String(MainActivity.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (Exception e) { return null; }
        finally { if (con != null) con.disconnect(); }
    }

    @SuppressWarnings("deprecation")
    String region() {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String cc = tm == null ? null : tm.getSimCountryIso();
            if (cc == null || cc.length() != 2) cc = tm == null ? null : tm.getNetworkCountryIso();
            if (cc != null && cc.length() == 2) return cc.toUpperCase(Locale.ROOT);
        } catch (Exception ignored) {}
        String c = Locale.getDefault().getCountry();
        return c == null ? "" : c.toUpperCase(Locale.ROOT);
    }

    /**
     * If encoding throws, the input is returned unencoded.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    void refresh() {
        // Device, platform and app are not encoded because they are hex digits or fixed constants.
        JSONObject r = get(SERVER + "/wp-json/rro/v1/activate?d=" + device() + "&p=" + PLATFORM + "&a=" + APP);
        if (r == null) return;
        JSONObject trial = r.optJSONObject("trial");
        if (trial != null) {
            SharedPreferences.Editor e = sp.edit();
            // The server may move the trial end, and it can raise the seen high mark but never
            // lower it.
            if (trial.has("ends")) e.putLong("trialEnds", trial.optLong("ends"));
            if (trial.has("now") && trial.optLong("now") > sp.getLong("seen", 0)) e.putLong("seen", trial.optLong("now"));
            e.apply();
        }
        String token = r.optString("token", null);
        // A token is stored only when the server says ok and the signature passes. If the server
        // reports "none" the stored token is dropped, and any other reply leaves the unlock state
        // as it was.
        if (r.optBoolean("ok") && verify(token)) { sp.edit().putString("token", token).apply(); unlocked = true; }
        else if (r.optBoolean("none")) { sp.edit().remove("token").apply(); unlocked = false; }
    }

    void loadPrice() {
        JSONObject r = get(SERVER + "/wp-json/rro/v1/price?c=" + enc(region()) + "&a=" + APP);
        if (r != null && r.has("shown")) price = r.optString("shown");
    }

    /**
     * Passes the same device hash that verify matches against the token's "dev" claim.
     */
    String buyUrl() { return SERVER + "/buy-rr-dicom-viewer/?d=" + device() + "&p=" + PLATFORM + "&c=" + enc(region()); }

    /**
     * Calls refresh every 4 s, up to 225 times (about 15 minutes), stopping early once licensed or
     * interrupted. The callback runs on this background thread, and only if the app is unlocked at
     * the end.
     */
    void poll(Runnable then) {
        if (polling) return;
        polling = true;
        new Thread(() -> {
            for (int i = 0; i < 225 && !licensed(); i++) {
                try { Thread.sleep(4000); } catch (InterruptedException ex) { break; }
                refresh();
            }
            polling = false;
            if (licensed() && then != null) then.run();
        }).start();
    }

    /**
     * A JSONException from put is ignored, and a missing price is written as JSON null.
     */
    JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("licensed", licensed()); o.put("trial", inTrial()); o.put("days", trialDays());
            o.put("price", price == null ? JSONObject.NULL : price);
            o.put("device", devicePretty()); o.put("name", NAME);
            o.put("polling", polling); o.put("keyMissing", keyMissing());
        } catch (Exception ignored) {}
        return o;
    }
}
