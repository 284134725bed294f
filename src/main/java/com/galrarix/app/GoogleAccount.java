/*
 * Manages one or more signed-in accounts, each stored as an encrypted cookie string, and uses the
 * active one to make authenticated JSON requests to YouTube's internal API. Cookies are AES-GCM
 * encrypted with a key held in the Android Keystore. They are kept, with labels and profile data,
 * in one JSON document in shared preferences; store and putStore are its only reader and writer,
 * and every account method reloads it. call and post attach the decrypted cookie plus
 * SAPISIDHASH-style Authorization values computed from cookie fields. The parse methods walk the
 * returned JSON for several renderer shapes, de-duplicating by id, while home and homeMore leave
 * the continuation token and Shorts in static fields for the caller.
 */
package com.galrarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** حساب جوجل: تدخل الأول بـ Cookie حقيقي، وكل طلبات SAPISIDHASH تتبعه. مؤمّن بـ Android Keystore. */
public class GoogleAccount {

    /**
     * Preference file holding the account JSON under "acc2"; signOut wipes it together with the
     * legacy "galrarix_auth" file.
     */
    static final String PREFS = "galrarix_auth2";
    /**
     * Alias of the single AES key shared by every stored account; signing out never deletes it, so
     * later cookies reuse the same key.
     */
    static final String ALIAS = "galrarix_session_key";

    /**
     * Opens the Keystore on every call; the key is generated only when the alias is missing, and
     * later calls return the stored entry.
     */
    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            // The key is restricted to GCM with no padding at 256 bits, matching the
            // "AES/GCM/NoPadding" transformation used by encrypt and decrypt.
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
            return kg.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    }
    static String encrypt(String plain) throws Exception {
        // The cipher picks a fresh IV on each init, which is why the IV has to be stored next to
        // the ciphertext.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        // Output is base64(iv) + ":" + base64(ciphertext with tag), unwrapped; Base64 never emits
        // ':' so decrypt can split on the first colon.
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
    }
    static String decrypt(String s) throws Exception {
        // Requires the colon written by encrypt; without one, substring throws, and callers such
        // as cookie turn that into an empty cookie.
        int i = s.indexOf(':');
        byte[] iv = Base64.decode(s.substring(0, i), Base64.NO_WRAP);
        byte[] ct = Base64.decode(s.substring(i + 1), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match encryption; doFinal throws if the data or IV was
        // altered or was encrypted under a different key.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), "UTF-8");
    }

    /**
     * Client descriptor inserted verbatim into every read request built by call; its version is
     * the same string sent in the X-Youtube-Client-Version header.
     */
    static final String ACC_CLIENT = "{\"clientName\":\"WEB\",\"clientVersion\":\"2.20251020.01.00\",\"hl\":\"ar\",\"gl\":\"EG\"}";

    // ---- تخزين الحسابات: {"active":int,"list":[{n,ck}]} (متوافق مع القديم) ----
    static JSONObject store(Context c) {
        // Stored shape is {"active":index,"list":[{"n":label,"ck":encrypted cookie, optional
        // pname/email/photo}]}. When "acc2" is absent, a legacy single "ck" value becomes the
        // first account; the migrated object is only returned, not saved, until some caller runs
        // putStore. Any parse error yields an empty object, which callers read as zero accounts
        // because "list" is missing.
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            String s = p.getString("acc2", null);
            if (s != null) return new JSONObject(s);
            JSONObject o = new JSONObject();
            JSONArray l = new JSONArray(); // ترقية حساب واحد قديم
            String old = p.getString("ck", "");
            if (!old.isEmpty()) l.put(new JSONObject().put("n", "حساب 1").put("ck", old));
            o.put("active", 0).put("list", l);
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }
    static void putStore(Context c, JSONObject o) {
        // Writing "acc2" also drops the legacy "ck" key, so the migration in store happens at most
        // once; apply updates the in-memory preferences at once and writes to disk asynchronously.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("acc2", o.toString()).remove("ck").apply();
    }
    public static int accountCount(Context c) {
        // Returns 0 when the store has no list, including after a parse failure.
        JSONArray l = store(c).optJSONArray("list"); return l == null ? 0 : l.length(); }
    /**
     * Returns the raw stored index with no bounds check; cookie clamps it, while profile and
     * fetchProfile use it directly.
     */
    public static int activeIndex(Context c) { return store(c).optInt("active", 0); }
    public static String accountLabel(Context c, int i) {
        JSONArray l = store(c).optJSONArray("list");
        // An out-of-range index or a missing list gives "" rather than an exception.
        JSONObject o = l == null ? null : l.optJSONObject(i); return o == null ? "" : o.optString("n"); }
    public static void setActive(Context c, int i) {
        // Out-of-range indexes are ignored, leaving the current active account unchanged.
        try { JSONObject o = store(c); if (i >= 0 && i < accountCount(c)) { o.put("active", i); putStore(c, o); } } catch (Exception e) {}
    }
    public static void removeAccount(Context c, int i) {
        try { JSONObject o = store(c); JSONArray l = o.optJSONArray("list");
            // An invalid index returns before anything is written.
            if (l == null || i < 0 || i >= l.length()) return;
            JSONArray n = new JSONArray();
            // Copies every entry except index i, so later accounts shift down by one; active is
            // then reset to 0 rather than adjusted.
            for (int k = 0; k < l.length(); k++) if (k != i) n.put(l.get(k));
            o.put("list", n).put("active", 0); putStore(c, o);
            // Removing the last account falls through to a full sign-out, clearing both preference
            // files and all web cookies.
            if (n.length() == 0) signOut(c);
        } catch (Exception e) {}
    }

    static String cookie(Context c) {
        JSONObject o = store(c);
        JSONArray l = o.optJSONArray("list");
        if (l == null || l.length() == 0) return "";
        // Clamps the active index to the end of the list, e.g. active 3 with two accounts reads
        // index 1, so a stale index still yields a cookie.
        JSONObject a = l.optJSONObject(Math.min(o.optInt("active", 0), l.length() - 1));
        if (a == null) return "";
        // A decryption failure is reported as "", which every auth check treats as signed out
        // because it looks for "SAPISID=" in this value.
        try { return decrypt(a.optString("ck")); } catch (Exception e) { return ""; }
    }

    /** تشخيص آخر محاولة لجلب بيانات الحساب. */
    public static volatile String profileDiag = "";
    /** تشخيص آخر استجابة Innertube. */
    public static volatile String lastDiag = "";

    /** بيانات الحساب النشط المخزّنة: [الاسم, الإيميل, صورة] */
    public static String[] profile(Context c) {
        JSONObject a = null;
        JSONArray l = store(c).optJSONArray("list");
        // Stays null until fetchProfile has stored a name or email for the active account, letting
        // callers decide whether to fetch.
        if (l != null) a = l.optJSONObject(activeIndex(c));
        if (a != null && (!a.optString("email").isEmpty() || !a.optString("pname").isEmpty()))
            return new String[]{a.optString("pname"), a.optString("email"), a.optString("photo")};
        return null;
    }

    /** يجلب الاسم/الإيميل الحقيقيين من يوتيوب ويخزّنهما مع الحساب النشط. */
    public static String[] fetchProfile(Context c) throws Exception {
        String name = "", email = "", photo = "";
        StringBuilder dg = new StringBuilder();
        // Tries the account menu first, then the account list, stopping at the first endpoint that
        // yields a name or email; only the menu request gets the two theme fields.
        for (String ep : new String[]{"account/account_menu", "account/accounts_list"}) {
            try {
                JSONObject d = call(c, ep, ep.endsWith("menu")
                        ? "\"deviceTheme\":\"DEVICE_THEME_SELECTED\",\"userInterfaceTheme\":\"USER_INTERFACE_THEME_LIGHT\"" : "");
                List<JSONObject> l = new ArrayList<>();
                Api.findAll(d, "activeAccountHeaderRenderer", l);
                // The active-account header is preferred; otherwise the accountItem flagged
                // isSelected, otherwise the first accountItem found.
                JSONObject h = l.isEmpty() ? null : l.get(0);
                if (h == null) {
                    Api.findAll(d, "accountItem", l);
                    for (JSONObject x : l) if (x.optBoolean("isSelected", false)) { h = x; break; }
                    if (h == null && !l.isEmpty()) h = l.get(0);
                }
                // Endpoints without any header add their path and call's lastDiag to the
                // diagnostics; thrown exceptions add their message instead.
                if (h != null) {
                    name = txt(h.optJSONObject("accountName"));
                    email = txt(h.optJSONObject("email"));
                    // Email falls back to the byline text and then the channel handle, so the
                    // stored "email" may actually hold a handle.
                    if (email.isEmpty()) email = txt(h.optJSONObject("accountByline"));
                    if (email.isEmpty()) email = txt(h.optJSONObject("channelHandle"));
                    JSONObject ph = h.optJSONObject("accountPhoto");
                    JSONArray th = ph == null ? null : ph.optJSONArray("thumbnails");
                    // The last entry of the thumbnails array is taken as the photo URL.
                    if (th != null && th.length() > 0) photo = th.getJSONObject(th.length() - 1).optString("url");
                    if (!name.isEmpty() || !email.isEmpty()) break;
                } else dg.append(ep).append(": no header (").append(lastDiag).append("); ");
            } catch (Exception e) { dg.append(ep).append(": ").append(e.getMessage()).append("; "); }
        }
        // Diagnostics are published even on success, so a UI can show what each endpoint returned.
        profileDiag = dg.toString();
        // Throws only when both endpoints gave neither a name nor an email, carrying the
        // diagnostics in the message.
        if (name.isEmpty() && email.isEmpty())
            throw new IOException("مفيش بيانات حساب. " + profileDiag);
        JSONObject o = store(c);
        JSONArray l = o.optJSONArray("list");
        int a = activeIndex(c);
        // Results are written to whichever account is active at this point; if no such entry
        // exists, they are only returned.
        if (l != null && l.optJSONObject(a) != null) {
            l.getJSONObject(a).put("pname", name).put("email", email).put("photo", photo);
            // The label becomes "name (email)", just the name when email is empty, or just the
            // email when name is empty; e.g. name N and email E give "N (E)".
            l.getJSONObject(a).put("n", !name.isEmpty()
                    ? name + (email.isEmpty() ? "" : " (" + email + ")") : email);
            putStore(c, o);
        }
        return new String[]{name, email, photo};
    }

    private static String txt(JSONObject o) {
        if (o == null) return "";
        String t = o.optString("simpleText");
        // Prefers simpleText and falls back to the joined runs from runsText, or "" without runs.
        return t.isEmpty() ? java.util.Objects.toString(runsText(o), "") : t;
    }

    /**
     * Signed in means the active decrypted cookie holds a SAPISID pair; an account whose cookie
     * lacks it counts as signed out.
     */
    public static boolean signedIn(Context c) { return cookie(c).contains("SAPISID="); }

    /** يضيف/يحدّث حساب. لو نفس الحساب مسجّل (بنفس SAPISID) يحدّث كوكيزه ويبقى مفعّل. */
    public static boolean save(Context c, String cookie) {
        try {
            // Encrypting first means a Keystore failure returns false before the store is read or
            // changed.
            String enc = encrypt(cookie);
            JSONObject o = store(c);
            JSONArray l = o.optJSONArray("list");
            if (l == null) l = new JSONArray();
            // Accounts are matched by SAPISID value; a cookie without one gives null here and is
            // always appended as a new account.
            String sid = sapisid(cookie);
            int at = -1;
            for (int i = 0; i < l.length(); i++) try {
                // Each stored cookie is decrypted to compare; entries that fail to decrypt are
                // skipped, and if several match, the last one wins.
                String oc = decrypt(l.getJSONObject(i).getString("ck"));
                if (sid != null && sid.equals(sapisid(oc))) at = i;
            } catch (Exception e) {}
            if (at < 0) {
                // A new account gets a numbered default label from the new list size, e.g. the
                // third account gets 3; fetchProfile may replace it later.
                l.put(new JSONObject().put("n", "حساب " + (l.length() + 1)).put("ck", enc));
                at = l.length() - 1;
            } else l.getJSONObject(at).put("ck", enc);
            // Whether added or updated, the saved account becomes the active one.
            o.put("list", l).put("active", at);
            putStore(c, o);
            return true;
        } catch (Exception e) { return false; }
    }

    /** يخرج من كل الحسابات ويمسح كل كوكيز الويب. */
    public static void signOut(Context c) {
        // Clears both the current and the legacy preference files; the Keystore key is left in
        // place.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        c.getSharedPreferences("galrarix_auth", Context.MODE_PRIVATE).edit().clear().apply();
        clearWeb();
    }

    /** يمسح كل كوكيز الويب وبيانات الويف ڤيو. */
    static void clearWeb() {
        try {
            // Empties the shared WebView cookie store so a later sign-in page starts without the
            // old session; flush persists the removal.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            // Web storage is wiped too, and any failure, including errors, is ignored.
            android.webkit.WebStorage.getInstance().deleteAllData();
        } catch (Throwable e) {}
    }

    static String sapisid(String cookie) {
        // Splits a Cookie header on ";" and trims each pair; the exact prefix "SAPISID=" means
        // "__Secure-3PAPISID=" does not match. E.g. "a=1; SAPISID=xyz" gives "xyz", and null when
        // absent.
        for (String p : cookie.split(";")) {
            p = p.trim();
            if (p.startsWith("SAPISID=")) return p.substring(8);
        }
        return null;
    }

    /** يحسب Authorization: SAPISIDHASH <ts>_<sha1(ts + " " + sapisid + " " + origin)> */
    public static String authHeader(String cookie, String origin) throws Exception {
        // The timestamp is the current time in Unix seconds.
        return authHeader(cookie, origin, System.currentTimeMillis() / 1000);
    }
    public static String authHeader(String cookie, String origin, long ts) throws Exception {
        String sid = sapisid(cookie);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Hashes timestamp, SAPISID and origin joined by single spaces; e.g. ts 100 and sid abc
        // hash "100 abc " followed by the origin.
        byte[] h = md.digest((ts + " " + sid + " " + origin).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, 40 characters in all.
        for (byte b : h) sb.append(String.format("%02x", b));
        // The result looks like "SAPISIDHASH 100_" followed by the 40-character digest.
        return "SAPISIDHASH " + ts + "_" + sb;
    }

    /** يولّد هيدر Authorization لكل أنواع SAPISID الموجودة في الكوكيز. */
    static String multiHash(String ck, String origin, long ts) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each pair maps a header scheme to the cookie whose value it hashes; all three use the
        // same timestamp and origin.
        String[][] pairs = {{"SAPISIDHASH", "SAPISID"}, {"SAPISID1PHASH", "__Secure-1PAPISID"}, {"SAPISID3PHASH", "__Secure-3PAPISID"}};
        for (String[] p : pairs) {
            String sid = cookieValue(ck, p[1]);
            // Schemes whose cookie is missing are skipped, so the result holds one to three
            // entries, or is empty when none exist.
            if (sid == null) continue;
            byte[] h = MessageDigest.getInstance("SHA-1").digest((ts + " " + sid + " " + origin).getBytes("UTF-8"));
            StringBuilder hx = new StringBuilder();
            for (byte x : h) hx.append(String.format("%02x", x));
            // Entries are space separated; e.g. with SAPISID and __Secure-3PAPISID present the
            // value is "SAPISIDHASH ts_h1 SAPISID3PHASH ts_h3".
            if (sb.length() > 0) sb.append(' ');
            sb.append(p[0]).append(' ').append(ts).append('_').append(hx);
        }
        return sb.toString();
    }
    static String cookieValue(String ck, String name) {
        for (String p : ck.split(";")) {
            p = p.trim();
            // Returns the text after "name=" in the first matching pair, e.g. "__Secure-1PAPISID"
            // in "x=1; __Secure-1PAPISID=v" gives "v".
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    // ---- Innertube بحساب المستخدم (الكوكيز + SAPISIDHASH) ----

    static JSONObject call(Context c, String path, String extra) throws Exception {
        String ck = cookie(c);
        // Fails before any network work with a not-signed-in message; subscriptions looks for this
        // wording to rethrow it.
        if (!ck.contains("SAPISID=")) throw new IOException("مش مسجل دخول");
        String origin = "https://www.youtube.com";
        HttpURLConnection con = (HttpURLConnection) new URL(Api.YT + "/youtubei/v1/" + path
                + "?prettyPrint=false&key=YOUR_API_KEY").openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        con.setRequestProperty("Cookie", ck);
        // Authorization carries every SAPISID-family hash the cookie supports, built by multiHash
        // for the current second.
        con.setRequestProperty("Authorization", multiHash(ck, origin, System.currentTimeMillis() / 1000));
        con.setRequestProperty("X-Origin", origin);
        con.setRequestProperty("Origin", origin);
        con.setRequestProperty("Referer", origin + "/");
        con.setRequestProperty("X-Goog-AuthUser", "0");
        con.setRequestProperty("X-Youtube-Client-Name", "1");
        con.setRequestProperty("X-Youtube-Client-Version", "2.20251020.01.00");
        con.setRequestProperty("Accept-Language", "ar,en;q=0.8");
        con.setDoOutput(true); con.setConnectTimeout(10000); con.setReadTimeout(20000);
        // The body is {"context":{"client":ACC_CLIENT,"user":{"lockedSafetyMode":false}}} with
        // extra appended after a comma as raw JSON members, so callers pass members such as
        // "\"browseId\":\"FEhistory\"", never a whole object.
        con.getOutputStream().write(("{\"context\":{\"client\":" + ACC_CLIENT
                + ",\"user\":{\"lockedSafetyMode\":false}}" + (extra.isEmpty() ? "" : "," + extra) + "}").getBytes("UTF-8"));
        int code = con.getResponseCode();
        // HTTP errors record "HTTP code" in lastDiag before throwing, so the diagnostics always
        // describe the latest attempt.
        if (code >= 400) { lastDiag = "HTTP " + code; con.disconnect(); throw new IOException("HTTP " + code); }
        String body = Api.readAll(con.getInputStream());
        JSONObject d = new JSONObject(body);
        // lastDiag is set before the logged-out check, so even that failure leaves a renderer
        // summary for callers to read.
        lastDiag = diag(d, code);
        // The logged-out flag is detected by substring in the raw body rather than by walking the
        // parsed JSON.
        if (body.contains("\"loggedOut\":true"))
            throw new IOException("يوتيوب شايفك مش مسجل دخول، الجلسة مش شغالة");
        return d;
    }
    /**
     * JSONObject.quote turns the id into an escaped JSON string literal.
     */
    static JSONObject browse(Context c, String browseId) throws Exception { return call(c, "browse", "\"browseId\":" + JSONObject.quote(browseId)); }

    /** يحصي مفاتيح الرندررز في الرد عشان نعرف شنو جه فعلاً. */
    static String diag(JSONObject d, int code) {
        java.util.Map<String, Integer> cnt = new java.util.HashMap<>();
        countKeys(d, cnt);
        List<java.util.Map.Entry<String, Integer>> es = new ArrayList<>(cnt.entrySet());
        // Sorts entries by count, highest first.
        java.util.Collections.sort(es, (x, y) -> y.getValue() - x.getValue());
        // Builds "HTTP code, loggedOut=..." followed by up to the eight most frequent renderer
        // keys with counts, e.g. a label and then "videoRenderer×12, ...".
        StringBuilder sb = new StringBuilder("HTTP " + code + ", loggedOut=" + d.toString().contains("\"loggedOut\":true"));
        int n = 0;
        for (java.util.Map.Entry<String, Integer> e : es) {
            // n counts entries already written, so the ninth pass breaks; n == 1 marks the first
            // entry, which gets the label prefix instead of a bare comma.
            if (n++ >= 8) break;
            sb.append(n == 1 ? ", أكتر عناصر: " : ", ").append(e.getKey()).append("×").append(e.getValue());
        }
        return sb.toString();
    }
    static void countKeys(Object o, java.util.Map<String, Integer> m) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o; JSONArray n = j.names(); if (n == null) return;
            for (int i = 0; i < n.length(); i++) {
                String k = n.optString(i);
                // Counts every occurrence of a key ending in Renderer or ViewModel at any depth,
                // then recurses into every value whatever its key; objects with no keys stop the
                // walk.
                if (k.endsWith("Renderer") || k.endsWith("ViewModel")) m.put(k, m.getOrDefault(k, 0) + 1);
                countKeys(j.opt(k), m);
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            // Arrays are walked element by element, while scalar values are ignored.
            for (int i = 0; i < a.length(); i++) countKeys(a.opt(i), m);
        }
    }

    // ---- فيديوهات/قنوات من شكلين الردود (الشبكي والقائمة) ----

    /** قنوات من عناصر guideEntryRenderer (معرّفات تبدأ بـ UC). */
    public static List<String[]> guideChannels(JSONObject d) {
        // seen makes the first occurrence of each channel id win and keeps response order.
        List<String[]> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        List<JSONObject> es = new ArrayList<>();
        Api.findAll(d, "guideEntryRenderer", es);
        for (JSONObject e : es) {
            JSONObject be = null, ne = e.optJSONObject("navigationEndpoint");
            if (ne != null) be = ne.optJSONObject("browseEndpoint");
            if (be == null) continue;
            String id = be.optString("browseId");
            // Only browse ids starting with "UC" are taken as channels; seen.add returns false for
            // repeats, which are skipped.
            if (!id.startsWith("UC") || !seen.add(id)) continue;
            String name = runsText(e.optJSONObject("formattedTitle"));
            // Without a formattedTitle, the accessibility value is used, or the id itself when
            // that key is absent.
            if (name == null) name = e.optString("accessibility", id);
            out.add(new String[]{id, name});
        }
        return out;
    }

    static String runsText(JSONObject o) {
        // Returns null, not "", when neither simpleText nor runs exist, so callers can tell
        // missing text from empty text.
        if (o == null) return null;
        String s = o.optString("simpleText", null);
        if (s != null) return s;
        JSONArray r = o.optJSONArray("runs"); if (r == null) return null;
        StringBuilder sb = new StringBuilder();
        // Run texts are joined with no separator, e.g. runs "Hello" and " world" give "Hello
        // world".
        for (int i = 0; i < r.length(); i++) sb.append(r.optJSONObject(i).optString("text"));
        return sb.toString();
    }

    public static List<String[]> parseChannels(JSONObject d) {
        List<JSONObject> rs = new ArrayList<>();
        // Both renderer kinds go into one list, so channelRenderer results come first in the
        // output.
        Api.findAll(d, "channelRenderer", rs); Api.findAll(d, "gridChannelRenderer", rs);
        List<String[]> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (JSONObject r : rs) {
            String id = r.optString("channelId"), name = runsText(r.optJSONObject("title"));
            // Entries without a channelId are dropped; a missing title falls back to the id.
            if (!id.isEmpty() && seen.add(id)) out.add(new String[]{id, name == null ? id : name});
        }
        List<JSONObject> ls = new ArrayList<>();
        Api.findAll(d, "lockupViewModel", ls);
        for (JSONObject l : ls) {
            String id = l.optString("contentId");
            // Lockup view models are added next, only when their contentId starts with "UC" and
            // was not already seen.
            if (!id.startsWith("UC") || !seen.add(id)) continue;
            // The title path is metadata.lockupMetadataViewModel.title.content, with the id as
            // fallback when any step is missing.
            JSONObject t = l.optJSONObject("metadata"); t = t == null ? null : t.optJSONObject("lockupMetadataViewModel");
            t = t == null ? null : t.optJSONObject("title");
            out.add(new String[]{id, t == null ? id : t.optString("content", id)});
        }
        return out;
    }

    public static List<VideoItem> parseVideos(JSONObject d) {
        // Videos from Api.lockupVideos come first and seed seen, so the older renderers only add
        // ids not already listed.
        List<VideoItem> out = new ArrayList<>(Api.lockupVideos(d, null, null));
        Set<String> seen = new HashSet<>();
        for (VideoItem v : out) seen.add(v.id);
        List<JSONObject> rs = new ArrayList<>();
        // All five renderer kinds are gathered into one list in this order before the loop.
        Api.findAll(d, "videoRenderer", rs); Api.findAll(d, "playlistVideoRenderer", rs);
        Api.findAll(d, "gridVideoRenderer", rs); Api.findAll(d, "compactVideoRenderer", rs);
        Api.findAll(d, "videoWithContextRenderer", rs);
        for (JSONObject r : rs) {
            String id = r.optString("videoId");
            if (id.isEmpty() || !seen.add(id)) continue;
            VideoItem v = new VideoItem(); v.id = id;
            v.title = runsText(r.optJSONObject("title"));
            v.channel = runsText(r.optJSONObject("ownerText"));
            JSONObject be = Api.first(r.optJSONObject("ownerText"), "browseEndpoint");
            if (be != null && be.optString("browseId").startsWith("UC")) v.channelId = be.optString("browseId");
            // The channel name falls back from ownerText to shortBylineText; other text fields
            // stay null when absent.
            if (v.channel == null) v.channel = runsText(r.optJSONObject("shortBylineText"));
            v.duration = runsText(r.optJSONObject("lengthText"));
            v.views = runsText(r.optJSONObject("viewCountText"));
            v.published = runsText(r.optJSONObject("publishedTimeText"));
            // The thumbnail URL is built from the id alone rather than read from the response.
            v.thumb = Api.IMG + "/vi/" + id + "/hqdefault.jpg";
            out.add(v);
        }
        return out;
    }

    public static List<String[]> parsePlaylists(JSONObject d) {
        List<String[]> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // lockupViewModel بـ contentType PLAYLIST
        List<JSONObject> ls = new ArrayList<>();
        Api.findAll(d, "lockupViewModel", ls);
        for (JSONObject l : ls) {
            // Only playlist lockups are taken; other content types sharing this view model are
            // skipped.
            if (!"LOCKUP_CONTENT_TYPE_PLAYLIST".equals(l.optString("contentType"))) continue;
            String id = l.optString("contentId");
            JSONObject t = l.optJSONObject("metadata"); t = t == null ? null : t.optJSONObject("lockupMetadataViewModel");
            t = t == null ? null : t.optJSONObject("title");
            if (!id.isEmpty() && seen.add(id)) out.add(new String[]{id, t == null ? id : t.optString("content", id)});
        }
        // playlistRenderer و gridPlaylistRenderer
        for (String k : new String[]{"playlistRenderer", "gridPlaylistRenderer"}) {
            List<JSONObject> rs = new ArrayList<>();
            Api.findAll(d, k, rs);
            for (JSONObject r : rs) {
                String id = r.optString("playlistId");
                // Renderer playlists come after lockups and skip ids already seen from either
                // source; an empty playlistId is dropped.
                if (id.isEmpty() || !seen.add(id)) continue;
                String t = runsText(r.optJSONObject("title"));
                out.add(new String[]{id, t == null ? id : t});
            }
        }
        return out;
    }

    // ---- الواجهة ----

    public static List<String[]> subscriptions(Context c) throws Exception {
        List<String[]> l = new ArrayList<>();
        try { l = parseChannels(browse(c, "FEchannels")); }
        catch (IOException e) { if (e.getMessage() != null && e.getMessage().contains("مش مسجل")) throw e; }
        // A failed or empty channels page falls back to the UC entries of the sidebar guide.
        if (l.isEmpty()) l = guideChannels(call(c, "guide", ""));
        return l;
    }
    public static List<VideoItem> history(Context c) throws Exception { return parseVideos(browse(c, "FEhistory")); }
    public static List<VideoItem> liked(Context c) throws Exception { return parseVideos(browse(c, "VLLL")); }
    private static String lastCont(JSONObject d) {
        List<JSONObject> l = new ArrayList<>();
        Api.findAll(d, "continuationCommand", l);
        String t = null;
        // Keeps the last non-empty continuation token in document order, or null when there is
        // none.
        for (JSONObject x : l) { String k = x.optString("token", ""); if (!k.isEmpty()) t = k; }
        return t;
    }
    /**
     * Continuation token from the latest home or homeMore call, to be passed back into homeMore;
     * null means no further page was found.
     */
    public static volatile String lastToken = null;
    /**
     * Shorts parsed by the latest home call, replaced as a whole each time.
     */
    public static volatile List<VideoItem> lastShorts = new ArrayList<>();
    public static List<VideoItem> home(Context c) throws Exception {
        JSONObject d = browse(c, "FEwhat_to_watch");
        // Both statics are set before the videos are parsed, so a caller reads them right after
        // home returns; concurrent home calls overwrite each other.
        lastToken = lastCont(d);
        lastShorts = parseShorts(d);
        return parseVideos(d);
    }
    /** شورتس من رد الجلسة (reelItemRenderer و shortsLockupViewModel). */
    public static List<VideoItem> parseShorts(JSONObject d) {
        List<VideoItem> out = new ArrayList<>();
        try {
            Set<String> seen = new HashSet<>();
            List<JSONObject> rs = new ArrayList<>();
            // Reads two response shapes, reelItemRenderer first and then shortsLockupViewModel,
            // sharing one seen set across both.
            Api.findAll(d, "reelItemRenderer", rs);
            for (JSONObject r : rs) {
                String id = r.optString("videoId"); if (id.isEmpty() || !seen.add(id)) continue;
                VideoItem v = new VideoItem(); v.id = id;
                // The headline title comes from runsText, with a second try at its simpleText.
                v.title = runsText(r.optJSONObject("headline")); if (v.title == null && r.optJSONObject("headline")!=null) v.title = r.optJSONObject("headline").optString("simpleText");
                // Duration is always the fixed text "0:30" and the thumbnail is built from the id.
                v.views = runsText(r.optJSONObject("viewCountText")); v.duration = "0:30";
                v.thumb = Api.IMG + "/vi/" + id + "/hq720.jpg"; out.add(v);
            }
            List<JSONObject> ls = new ArrayList<>();
            Api.findAll(d, "shortsLockupViewModel", ls);
            for (JSONObject r : ls) {
                JSONObject ep = r.optJSONObject("onTap"); String id = null;
                // The id comes from onTap.innertubeCommand.reelWatchEndpoint.videoId; entries
                // missing any step are skipped.
                if (ep!=null && ep.optJSONObject("innertubeCommand")!=null && ep.optJSONObject("innertubeCommand").optJSONObject("reelWatchEndpoint")!=null)
                    id = ep.optJSONObject("innertubeCommand").optJSONObject("reelWatchEndpoint").optString("videoId");
                if (id==null || id.isEmpty() || !seen.add(id)) continue;
                VideoItem v = new VideoItem(); v.id = id;
                JSONObject om = r.optJSONObject("overlayMetadata");
                if (om!=null && om.optJSONObject("primaryText")!=null) v.title = om.optJSONObject("primaryText").optString("content");
                if (om!=null && om.optJSONObject("secondaryText")!=null) v.views = om.optJSONObject("secondaryText").optString("content");
                v.duration = "0:30"; v.thumb = Api.IMG + "/vi/" + id + "/hq720.jpg"; out.add(v);
            }
        } catch (Throwable e) {}
        // Any failure during parsing returns whatever was collected so far instead of throwing.
        return out;
    }
    public static List<VideoItem> homeMore(Context c, String token) throws Exception {
        // The request sends the token in place of a browseId, and lastToken then advances to the
        // next page's token.
        JSONObject d = call(c, "browse", "\"continuation\":" + JSONObject.quote(token));
        lastToken = lastCont(d);
        return parseVideos(d);
    }

    /** يجلب قوايم تشغيل الحساب، ولو فاضية يجرب FElibrary. */
    public static List<String[]> playlists(Context c) throws Exception {
        List<String[]> l = new ArrayList<>();
        // Failures of the aggregation page are swallowed; FElibrary is tried when it failed or had
        // no playlists, and its own errors propagate.
        try { l = parsePlaylists(browse(c, "FEplaylist_aggregation")); } catch (Exception e) {}
        if (l.isEmpty()) l = parsePlaylists(browse(c, "FElibrary"));
        return l;
    }

    // ================= كتابة بحساب المستخدم =================
    static String writeBody(String extra) {
        // Write requests use their own client object without the user element that call sends,
        // with extra appended as raw JSON members.
        return "{\"context\":{\"client\":{\"clientName\":\"WEB\",\"clientVersion\":\"2.20250101.00.00\",\"hl\":\"ar\",\"gl\":\"EG\"}}," + extra + "}";
    }
    /** يبعت أكشن كتابة لإنترتيوب بهيدر SAPISIDHASH الصحيح. يرمي IOException عند الفشل */
    static void post(Context c, String path, String json) throws Exception {
        String ck = cookie(c);
        // Same signed-in guard as call, thrown before any connection is opened.
        if (!ck.contains("SAPISID=")) throw new IOException("مش مسجل دخول");
        String origin = "https://www.youtube.com";
        // Unlike call, the URL has no prettyPrint parameter and only the single SAPISIDHASH value
        // from authHeader is sent.
        HttpURLConnection con = (HttpURLConnection) new URL(Api.YT + "/youtubei/v1/" + path
                + "?key=YOUR_API_KEY").openConnection();
        con.setRequestMethod("POST"); con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        con.setRequestProperty("Cookie", ck);
        con.setRequestProperty("Authorization", authHeader(ck, origin));
        con.setRequestProperty("X-Origin", origin); con.setRequestProperty("Origin", origin);
        con.setRequestProperty("X-Goog-AuthUser", "0");
        con.setDoOutput(true); con.setConnectTimeout(10000); con.setReadTimeout(20000);
        try (java.io.OutputStream os = con.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
        // Only the status code is checked; the response body is never read, and the connection
        // is let go either way.
        try { if (con.getResponseCode() >= 400) throw new IOException("HTTP " + con.getResponseCode()); }
        finally { con.disconnect(); }
    }
    public static boolean writesOn(Context c) {
        // Writes need both a signed-in account and the acct_write setting, which is off by
        // default.
        return signedIn(c) && c.getSharedPreferences("galrarix_settings", Context.MODE_PRIVATE).getBoolean("acct_write", false); }
    public static void rate(Context c, String mode, String videoId) throws Exception {
        // mode becomes the last path segment, so it names the rating endpoint directly; the video
        // id is JSON-quoted.
        post(c, "like/" + mode, writeBody("\"target\":{\"videoId\":" + JSONObject.quote(videoId) + "}")); }
    public static void subscribe(Context c, String channelId, boolean on) throws Exception {
        // on chooses the subscribe or unsubscribe endpoint, and a single quoted channel id is sent
        // in the array.
        post(c, "subscription/" + (on ? "subscribe" : "unsubscribe"),
                writeBody("\"channelIds\":[" + JSONObject.quote(channelId) + "]")); }
    public static void addToPlaylist(Context c, String playlistId, String videoId) throws Exception {
        // Adds one video through a single ACTION_ADD_VIDEO action on the edit_playlist endpoint.
        post(c, "browse/edit_playlist", writeBody("\"playlistId\":" + JSONObject.quote(playlistId)
                + ",\"actions\":[{\"action\":\"ACTION_ADD_VIDEO\",\"addedVideoId\":" + JSONObject.quote(videoId) + "}]")); }
    public static void createPlaylist(Context c, String title, String videoId) throws Exception {
        // New playlists are always created as PRIVATE and seeded with the given video.
        post(c, "playlist/create", writeBody("\"title\":" + JSONObject.quote(title) + ",\"privacyStatus\":\"PRIVATE\",\"videoIds\":[" + JSONObject.quote(videoId) + "]")); }

    /** مزامنة السجل مع الحساب مفعّلة (ومش في وضع التصفح الخفي). */
    public static boolean histSyncOn(Context c) {
        // True only when signed in with acct_hist on and incog off, both flags defaulting to
        // false.
        return signedIn(c) && S.p(c).getBoolean("acct_hist", false)
                && !S.p(c).getBoolean("incog", false);
    }
    /** يسجّل المشاهدة في سجل يوتيوب عبر ping التتبع من رد player. */
    public static void markWatched(Context c, String videoId) throws Exception {
        // Requests player data with the content checks set, only to obtain the playback tracking
        // URL.
        JSONObject d = call(c, "player", "\"videoId\":" + JSONObject.quote(videoId)
                + ",\"contentCheckOk\":true,\"racyCheckOk\":true");
        JSONObject pt = d.optJSONObject("playbackTracking");
        // Reads playbackTracking.videostatsPlaybackUrl.baseUrl; any missing step gives null and
        // the method throws before sending anything.
        String base = pt == null ? null : pt.optJSONObject("videostatsPlaybackUrl") != null
                ? pt.optJSONObject("videostatsPlaybackUrl").optString("baseUrl", null) : null;
        if (base == null || base.isEmpty()) throw new IOException("مفيش رابط تتبع في رد يوتيوب");
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder cpn = new StringBuilder(); Random r = new Random();
        // cpn is 16 characters drawn from the 64-character URL-safe alphabet, generated anew on
        // every call.
        for (int k = 0; k < 16; k++) cpn.append(chars.charAt(r.nextInt(chars.length())));
        // Parameters join with "&" when baseUrl already has a query, else with "?"; the ping
        // reports a five-second span from st=0 to et=5.
        String url = base + (base.contains("?") ? "&" : "?") + "ver=2&cpn=" + cpn + "&cmt=5&el=detailpage&st=0&et=5&hl=ar";
        String ck = cookie(c); String origin = "https://www.youtube.com";
        // A default GET request carrying the same cookie and a single SAPISIDHASH value.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        con.setRequestProperty("Cookie", ck);
        con.setRequestProperty("Authorization", authHeader(ck, origin));
        con.setRequestProperty("X-Origin", origin);
        con.setRequestProperty("Referer", origin + "/");
        con.setConnectTimeout(10000); con.setReadTimeout(15000);
        // Only the status is checked: 4xx and 5xx throw, and any other code returns normally; the
        // connection is let go either way.
        try { int code = con.getResponseCode(); if (code >= 400) throw new IOException("HTTP " + code); }
        finally { con.disconnect(); }
    }
}
