package com.garnerex.estudio;

/**
 * Told on the main thread of a finished track info lookup; null when the track has no tags.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
