package com.garnerex.estudio;

/**
 * One track of a playlist. A track of type "playlist" points at a .m3u or .pls file.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
