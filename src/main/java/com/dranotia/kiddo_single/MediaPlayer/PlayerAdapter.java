/*
 * Declares the operations a player offers: loading a media path, transport controls, seeking,
 * release and progress reporting.
 */
package com.dranotia.kiddo_single.MediaPlayer;

public interface PlayerAdapter {

    void loadMedia(String mediaPathOrUrl);

    void release();

    boolean isPlaying();

    void play();

    void reset();

    void pause();

    void seekTo(int position);

    void forward();

    void backward();

    void initializeProgressCallback();
}
