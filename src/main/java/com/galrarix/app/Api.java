package com.galrarix.app;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Api {
    static final String BASE = System.getProperty("galrarix.base");
    public static final String YT = BASE != null ? BASE : "https://www.youtube.com";
    public static final String IMG = BASE != null ? BASE : "https://i.ytimg.com";
    public static final String TR = BASE != null ? BASE : "https://translate.googleapis.com";

    public static class Stream { public String url, mime; public int height, fps, bitrate; public long size; }
    public static class PlayerData {
        public String title, author, channelId, lengthSec;
        public List<Stream> muxed = new ArrayList<>(), videoOnly = new ArrayList<>(), audio = new ArrayList<>();
        public List<String[]> captions = new ArrayList<>();
    }
    public static class Page { public List<VideoItem> items = new ArrayList<>(); public String token; }

    static UnsupportedOperationException todo() { return new UnsupportedOperationException("Api: the [api] issue"); }
    public static String readAll(InputStream in) throws java.io.IOException { throw todo(); }
    public static void findAll(Object o, String key, List<JSONObject> out) { throw todo(); }
    public static List<VideoItem> lockupVideos(JSONObject d, String channel, String channelId) { throw todo(); }
    public static PlayerData player(String id) throws Exception { throw todo(); }
    public static void prefetchForce(String id) { throw todo(); }
    public static Stream bestMuxed(PlayerData pd, int q) { throw todo(); }
    public static Stream bestVideo(PlayerData pd, int q) { throw todo(); }
    public static Stream bestAudio(PlayerData pd) { throw todo(); }
    public static Stream bestOpus(PlayerData pd) { throw todo(); }
    public static Page search(String q) throws Exception { throw todo(); }
    public static Page searchMore(String token) throws Exception { throw todo(); }
    public static Page home() throws Exception { throw todo(); }
    public static List<VideoItem> shortsOnly(List<VideoItem> l) { throw todo(); }
    public static String playlistId(String text) { throw todo(); }
    public static List<VideoItem> playlistVideos(String id) throws Exception { throw todo(); }
    public static String translate(String text, String lang) throws Exception { throw todo(); }
}
