/*
 * One video as every list, card and player screen carries it: the parsers fill the fields they
 * find, and the rest stay null. bestThumb falls back to the id's hqdefault image when no thumbnail
 * URL was parsed.
 */
package com.galrarix.app;

/** فيديو واحد كما تعرضه القوائم والمشغّل */
public class VideoItem {
    public String id, title, channel, channelId, duration, views, published, thumb, avatar, localPath;
    public boolean live;

    public String bestThumb() {
        return thumb != null && !thumb.isEmpty() ? thumb : Api.IMG + "/vi/" + id + "/hqdefault.jpg";
    }
}
