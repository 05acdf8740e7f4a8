package com.dranotia.kiddo_single.MediaPlayer;

/**
 * Receives MediaPlayerHolder's reports. State codes are those of MediaPlayerHolder.
 */
public interface PlaybackInfoListener {

    void onStateChanged(int state);

    void onPlaybackCompleted();

    void onPositionChanged(int position, int duration, String playedTime, String remainingTime);

    void onDurationChanged(int duration);

    void onLogUpdated(String message);
}
