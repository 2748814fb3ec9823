package com.garnerex.estudio;

import java.util.List;

/**
 * The entries of a .m3u or .pls playlist: their URLs, in order.
 */
public class PlaylistData {
    public final List<String> urls;

    public PlaylistData(List<String> urls) {
        this.urls = urls;
    }
}
