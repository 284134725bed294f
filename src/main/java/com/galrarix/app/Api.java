/*
 * YouTube's internal API without an account: player data with its streams and captions, search and
 * the home feed with continuation pages, channels, playlists, and the translate endpoint for
 * titles. The hosts are YT, IMG and TR; the system property galrarix.base replaces all three, so
 * runs and tests here talk to the stand-in on this machine. Responses are walked with findAll,
 * which collects every object under a key depth first in document order, so the parsers do not
 * depend on where a renderer sits. Player answers are cached per id for a few minutes.
 */
package com.galrarix.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** واجهة يوتيوب الداخلية من غير حساب */
public final class Api {
    private Api() {}

    /**
     * When the system property galrarix.base is set, it replaces YT, IMG and TR alike, so all
     * requests go to that one host; otherwise each keeps its public host.
     */
    static final String BASE = System.getProperty("galrarix.base");
    public static final String YT = BASE != null ? BASE : "https://www.youtube.com";
    public static final String IMG = BASE != null ? BASE : "https://i.ytimg.com";
    public static final String TR = BASE != null ? BASE : "https://translate.googleapis.com";
    /**
     * The client context sent inside every youtubei POST; hl and gl ask for Arabic text and the
     * Egypt region. UA goes out as the User-Agent on both get and post.
     */
    static final String CLIENT = "{\"clientName\":\"ANDROID\",\"clientVersion\":\"20.10.38\",\"androidSdkVersion\":34,\"hl\":\"ar\",\"gl\":\"EG\"}";
    static final String UA = "com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip";

    /**
     * One playable format; size, height, fps and bitrate read as 0 when the response lacks them.
     */
    public static class Stream { public String url, mime; public int height, fps, bitrate; public long size; }
    public static class PlayerData {
        public String title, author, channelId, lengthSec;
        public List<Stream> muxed = new ArrayList<>(), videoOnly = new ArrayList<>(), audio = new ArrayList<>();
        /** [name, url, lang] */
        public List<String[]> captions = new ArrayList<>();
    }
    /**
     * One page of a list; token is the continuation for the next page and stays null when the
     * response holds none.
     */
    public static class Page { public List<VideoItem> items = new ArrayList<>(); public String token; }
    public static class Channel { public String id, name, avatar; public List<VideoItem> videos = new ArrayList<>(); }

    /**
     * Reads the stream to its end into memory in 16384-byte chunks and decodes it as UTF-8; the
     * stream is closed even when a read fails.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
        try (InputStream i = in) { while ((n = i.read(b)) > 0) bo.write(b, 0, n); }
        return bo.toString("UTF-8");
    }

    static String get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Connecting times out after 10 s and reading after 20 s; any status of 400 or higher
        // becomes an IOException that names the code.
        con.setRequestProperty("User-Agent", UA); con.setConnectTimeout(10000); con.setReadTimeout(20000);
        int code = con.getResponseCode();
        if (code >= 400) { con.disconnect(); throw new IOException("HTTP " + code); }
        return readAll(con.getInputStream());
    }

    /** POST to youtubei/v1/path with the client context and extra members. */
    static JSONObject post(String path, String extra) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(YT + "/youtubei/v1/" + path + "?prettyPrint=false").openConnection();
        con.setRequestMethod("POST"); con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("User-Agent", UA); con.setDoOutput(true);
        con.setConnectTimeout(10000); con.setReadTimeout(20000);
        // The body is {"context":{"client":CLIENT},extra}, so extra must be one or more JSON
        // members without surrounding braces, as every caller here passes.
        con.getOutputStream().write(("{\"context\":{\"client\":" + CLIENT + "}," + extra + "}").getBytes("UTF-8"));
        int code = con.getResponseCode();
        if (code >= 400) { con.disconnect(); throw new IOException("HTTP " + code); }
        return new JSONObject(readAll(con.getInputStream()));
    }

    /** Every object under key, depth first, in document order. */
    public static void findAll(Object o, String key, List<JSONObject> out) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next(); Object v = j.opt(k);
                // A matching object is both added and then searched, so an object under key that
                // is nested inside another one follows its parent in out; a value under key that
                // is not an object is not added but is still searched.
                if (k.equals(key) && v instanceof JSONObject) out.add((JSONObject) v);
                findAll(v, key, out);
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) findAll(a.opt(i), key, out);
        }
    }

    /**
     * Gives the first match in findAll's order, or null; the whole tree is walked even so.
     */
    static JSONObject first(Object o, String key) {
        List<JSONObject> l = all(o, key);
        return l.isEmpty() ? null : l.get(0);
    }

    static JSONObject path(JSONObject o, String... keys) {
        // Follows the keys one object level at a time; a missing step or a non-object value gives
        // null rather than an exception, and with no keys o comes back as it is.
        for (String k : keys) { if (o == null) return null; o = o.optJSONObject(k); }
        return o;
    }

    /** Videos of lockupViewModel items; channel and channelId fill what an item lacks. */
    public static List<VideoItem> lockupVideos(JSONObject d, String channel, String channelId) {
        List<VideoItem> out = new ArrayList<>();
        List<JSONObject> ls = new ArrayList<>(); findAll(d, "lockupViewModel", ls);
        for (JSONObject l : ls) {
            // Only lockups typed as videos count; other content types, and items with an empty
            // contentId, are skipped.
            if (!"LOCKUP_CONTENT_TYPE_VIDEO".equals(l.optString("contentType"))) continue;
            VideoItem v = new VideoItem(); v.id = l.optString("contentId");
            if (v.id.isEmpty()) continue;
            JSONObject m = path(l, "metadata", "lockupMetadataViewModel");
            // A null fallback leaves title null, not empty, when the title has no content.
            JSONObject t = path(m, "title"); v.title = t == null ? null : t.optString("content", null);
            JSONObject cm = path(m, "metadata", "contentMetadataViewModel");
            JSONArray rows = cm == null ? null : cm.optJSONArray("metadataRows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray ps = rows.optJSONObject(i).optJSONArray("metadataParts");
                for (int j = 0; ps != null && j < ps.length(); j++) {
                    JSONObject x = path(ps.optJSONObject(j), "text"); String t2 = x == null ? "" : x.optString("content");
                    // The first part of the first row is the channel; later parts fill views and
                    // then published, in order, and any after those are ignored. Example: rows
                    // [[Chan],[1K views, 2 days ago]] give channel Chan, views "1K views" and
                    // published "2 days ago".
                    if (i == 0 && j == 0) v.channel = t2; else if (v.views == null) v.views = t2; else if (v.published == null) v.published = t2;
                }
            }
            for (JSONObject b : all(l, "thumbnailBadgeViewModel")) {
                // A badge style containing LIVE marks the item live; otherwise a text of digits
                // followed by colon-and-two-digit groups, such as 4:05 or 1:02:03, becomes the
                // duration.
                if (b.optString("badgeStyle").contains("LIVE")) v.live = true;
                else if (b.optString("text").matches("\\d+(:\\d\\d)+")) v.duration = b.optString("text");
            }
            JSONObject be = first(path(m, "image"), "browseEndpoint");
            // The channel id is taken from the avatar's browse endpoint only when it starts with
            // UC; avatar and thumbnail each take the first listed source.
            if (be != null && be.optString("browseId").startsWith("UC")) v.channelId = be.optString("browseId");
            JSONObject av = first(path(m, "image"), "avatarViewModel");
            JSONObject ai = path(av, "image");
            JSONArray src = ai == null ? null : ai.optJSONArray("sources");
            if (src != null && src.length() > 0) v.avatar = src.optJSONObject(0).optString("url");
            JSONObject img = path(l, "contentImage", "thumbnailViewModel", "image");
            src = img == null ? null : img.optJSONArray("sources");
            if (src != null && src.length() > 0) v.thumb = src.optJSONObject(0).optString("url");
            // channel replaces a null or empty name, while channelId replaces only a null one.
            if (v.channel == null || v.channel.isEmpty()) v.channel = channel;
            if (v.channelId == null) v.channelId = channelId;
            out.add(v);
        }
        return out;
    }

    static List<JSONObject> all(Object o, String key) { List<JSONObject> l = new ArrayList<>(); findAll(o, key, l); return l; }

    // ---- player ----

    static final Map<String, Object[]> cache = new HashMap<>();
    /**
     * Cache entries live 5 minutes; the map holds [fetch time in ms, PlayerData] per video id and
     * is read and written only under its own lock.
     */
    static final long TTL = 5 * 60 * 1000;

    public static PlayerData player(String id) throws Exception {
        synchronized (cache) {
            Object[] e = cache.get(id);
            // A fresh entry returns the same object each time; a missing or expired one falls
            // through to prefetchForce, which overwrites it. The lock is released before fetching,
            // so a slow request does not hold up lookups for other ids.
            if (e != null && System.currentTimeMillis() - (Long) e[0] < TTL) return (PlayerData) e[1];
        }
        return prefetchForce(id);
    }

    /** Fetches the player data anew and caches it. */
    public static PlayerData prefetchForce(String id) throws Exception {
        JSONObject d = post("player", "\"videoId\":" + JSONObject.quote(id) + ",\"contentCheckOk\":true,\"racyCheckOk\":true");
        JSONObject ps = d.optJSONObject("playabilityStatus");
        // Any status other than OK ends the call with the response's reason, or with the bare
        // status when there is no reason; a response without playabilityStatus goes on.
        if (ps != null && !"OK".equals(ps.optString("status")))
            throw new IOException(ps.optString("reason", ps.optString("status")));
        PlayerData pd = new PlayerData();
        JSONObject vd = d.optJSONObject("videoDetails");
        if (vd != null) {
            pd.title = vd.optString("title"); pd.author = vd.optString("author");
            pd.channelId = vd.optString("channelId"); pd.lengthSec = vd.optString("lengthSeconds");
        }
        JSONObject sd = d.optJSONObject("streamingData");
        JSONArray fm = sd == null ? null : sd.optJSONArray("formats"), ad = sd == null ? null : sd.optJSONArray("adaptiveFormats");
        // stream drops formats without a url; muxed streams come from formats, and adaptive
        // formats split into audio or video-only by an audio/ mime prefix.
        for (int i = 0; fm != null && i < fm.length(); i++) { Stream s = stream(fm.optJSONObject(i)); if (s != null) pd.muxed.add(s); }
        for (int i = 0; ad != null && i < ad.length(); i++) {
            Stream s = stream(ad.optJSONObject(i));
            if (s != null) (s.mime.startsWith("audio/") ? pd.audio : pd.videoOnly).add(s);
        }
        for (JSONObject t : tracks(d)) {
            String name = GoogleAccount.runsText(t.optJSONObject("name"));
            // The caption name falls back to the language code when runsText gives null.
            pd.captions.add(new String[]{name == null ? t.optString("languageCode") : name, t.optString("baseUrl"), t.optString("languageCode")});
        }
        // Only a completed parse is cached; a thrown exception leaves any older entry in place.
        synchronized (cache) { cache.put(id, new Object[]{System.currentTimeMillis(), pd}); }
        return pd;
    }

    static List<JSONObject> tracks(JSONObject d) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject r = path(d, "captions", "playerCaptionsTracklistRenderer");
        JSONArray a = r == null ? null : r.optJSONArray("captionTracks");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static Stream stream(JSONObject f) {
        if (f == null || f.optString("url").isEmpty()) return null;
        Stream s = new Stream();
        s.url = f.optString("url"); s.mime = f.optString("mimeType");
        s.height = f.optInt("height"); s.fps = f.optInt("fps"); s.bitrate = f.optInt("bitrate");
        s.size = f.optLong("contentLength", 0);
        return s;
    }

    /** The tallest height quality q asks for: q itself, or 1080 for q 0. */
    static int maxHeight(int q) { return q <= 0 ? 1080 : q; }

    /** The tallest mp4 at or under maxHeight(q), else the shortest there is. */
    static Stream pick(List<Stream> l, int q) {
        // Example with mp4 heights 360, 720 and 1080: q 720 gives 720, q 0 gives 1080, and q 240
        // finds none at or under 240 so it falls back to 360. Non-mp4 streams are ignored, so a
        // list with none gives null.
        int max = maxHeight(q); Stream best = null, low = null;
        for (Stream s : l) {
            if (!s.mime.startsWith("video/mp4")) continue;
            if (s.height <= max && (best == null || s.height > best.height)) best = s;
            if (low == null || s.height < low.height) low = s;
        }
        return best != null ? best : low;
    }
    public static Stream bestMuxed(PlayerData pd, int q) { return pick(pd.muxed, q); }
    public static Stream bestVideo(PlayerData pd, int q) { return pick(pd.videoOnly, q); }
    static Stream topAudio(PlayerData pd, String mime) {
        Stream best = null;
        // Takes the highest bitrate among streams whose mime starts with the given prefix, or null
        // when none do; a tie keeps the earlier stream.
        for (Stream s : pd.audio) if (s.mime.startsWith(mime) && (best == null || s.bitrate > best.bitrate)) best = s;
        return best;
    }
    public static Stream bestAudio(PlayerData pd) { return topAudio(pd, "audio/mp4"); }
    public static Stream bestOpus(PlayerData pd) { return topAudio(pd, "audio/webm"); }

    // ---- lists ----

    static Page page(JSONObject d) {
        Page p = new Page();
        p.items = GoogleAccount.parseVideos(d);
        p.items.addAll(GoogleAccount.parseShorts(d));
        // Shorts are appended after the regular videos, and token ends as the last non-empty
        // continuation token in findAll's order.
        for (JSONObject c : all(d, "continuationCommand")) if (!c.optString("token").isEmpty()) p.token = c.optString("token");
        return p;
    }
    /**
     * search and home start a list, and the More variants send the previous Page's token as
     * continuation to get the next page.
     */
    public static Page search(String q) throws Exception { return page(post("search", "\"query\":" + JSONObject.quote(q))); }
    public static Page searchMore(String token) throws Exception { return page(post("search", "\"continuation\":" + JSONObject.quote(token))); }
    public static Page home() throws Exception { return page(post("browse", "\"browseId\":\"FEwhat_to_watch\"")); }
    public static Page homeMore(String token) throws Exception { return page(post("browse", "\"continuation\":" + JSONObject.quote(token))); }

    /** Items of one minute or less. */
    public static List<VideoItem> shortsOnly(List<VideoItem> l) {
        List<VideoItem> out = new ArrayList<>();
        // Keeps items whose duration, as parsed by U.parseDur, is above 0 and at most 60, so an
        // unparsed or zero duration is dropped.
        for (VideoItem v : l) { int d = U.parseDur(v.duration); if (d > 0 && d <= 60) out.add(v); }
        return out;
    }

    /** Name, avatar and videos of a channel. */
    public static Channel channel(String id) throws Exception {
        JSONObject d = post("browse", "\"browseId\":" + JSONObject.quote(id));
        Channel c = new Channel(); c.id = id;
        // Name and avatar come from the first channelMetadataRenderer; without one, both stay null
        // and the videos get no channel-name fallback.
        JSONObject m = first(d, "channelMetadataRenderer");
        if (m != null) {
            c.name = m.optString("title");
            JSONArray th = m.optJSONObject("avatar") == null ? null : m.optJSONObject("avatar").optJSONArray("thumbnails");
            if (th != null && th.length() > 0) c.avatar = th.optJSONObject(0).optString("url");
        }
        c.videos = lockupVideos(d, c.name, id);
        return c;
    }

    /**
     * LIST takes the list= value of a query after ? or &; BARE accepts a whole string made of one
     * of six prefixes followed by at least 10 id characters.
     */
    static final Pattern LIST = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)"), BARE = Pattern.compile("^(PL|UU|LL|FL|OL|RD)[A-Za-z0-9_-]{10,}$");
    /** The list= parameter of a link, or a bare playlist id; null when neither. */
    public static String playlistId(String text) {
        if (text == null) return null;
        Matcher m = LIST.matcher(text);
        // A list= parameter wins over the bare form. Example: text ending in ?v=abc&list=PLxyz
        // gives PLxyz, while a bare id is checked and returned after trimming.
        if (m.find()) return m.group(1);
        return BARE.matcher(text.trim()).matches() ? text.trim() : null;
    }
    public static List<VideoItem> playlistVideos(String id) throws Exception {
        // A playlist is browsed by its id with VL in front, as AccountActivity does for account
        // playlists.
        return GoogleAccount.parseVideos(post("browse", "\"browseId\":" + JSONObject.quote("VL" + id)));
    }

    /** Machine translation of text into lang (translate_a/single, client gtx). */
    public static String translate(String text, String lang) throws Exception {
        // The text is URL-encoded; the answer is a nested array whose first element lists
        // segments, each starting with its translated piece, and the pieces are joined in order.
        JSONArray a = new JSONArray(get(TR + "/translate_a/single?client=gtx&sl=auto&tl=" + lang + "&dt=t&q="
                + URLEncoder.encode(text, "UTF-8")));
        JSONArray parts = a.optJSONArray(0); StringBuilder sb = new StringBuilder();
        for (int i = 0; parts != null && i < parts.length(); i++) sb.append(parts.optJSONArray(i).optString(0));
        return sb.toString();
    }
}
