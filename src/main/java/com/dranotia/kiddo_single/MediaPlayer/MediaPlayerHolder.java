/*
 * Wraps one Android MediaPlayer behind PlayerAdapter and reports its activity to an optional
 * PlaybackInfoListener: integer state codes, the duration, the current position with formatted
 * played and remaining times, and log messages. Set the listener before loadMedia, because
 * loadMedia prepares the source synchronously and then reports the duration and position zero at
 * once. play starts playback and schedules a once-per-second poll on a background executor, and
 * that poll sends position updates. Completion, reset and release shut the executor down. Nearly
 * every method catches its own exceptions, so failures appear only as log messages or printed
 * stack traces.
 */
package com.dranotia.kiddo_single.MediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.lib.kiddoble.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MediaPlayerHolder implements PlayerAdapter {
    // 1000 milliseconds:
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 1000;
    private final Context mContext;
    /**
     * Null until loadMedia creates it, and null again after release; the transport methods check
     * it and do nothing while it is null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Kept so that reset can load the same source again.
     */
    private String mResourcePath;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Built by startUpdatingCallbackWithPosition and discarded by stopUpdatingCallbackWithPosition
     * rather than reused, because a shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService mExecutor;
    private Runnable mSeekbarPositionUpdateTask;
    /**
     * updateTime writes two-digit minutes and seconds here, and they go straight to the listener;
     * "0.0" is only the starting value and the formatting fallback.
     */
    String playedTime = "0.0";
    String remainingTime = "0.0";
    String TAG = "MediaPlayerHolder";
    /**
     * Step in milliseconds for forward and backward, which is five seconds.
     */
    int forwardRewindValue = 5 * 1000;

    public MediaPlayerHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the player only once. Its completion listener first stops the poll, which reports
     * position zero, then reports the completed state and calls onPlaybackCompleted.
     */
    private void initializeMediaPlayer() {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopUpdatingCallbackWithPosition(true);
                        logToUI("MediaPlayer playback completed");
                        if (mPlaybackInfoListener != null) {
                            // 3: completed
                            mPlaybackInfoListener.onStateChanged(3);
                            mPlaybackInfoListener.onPlaybackCompleted();
                        }
                    }
                });
                logToUI("mMediaPlayer = new MediaPlayer()");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    /**
     * setDataSource and prepare each have their own try, so a failing data source is logged and
     * prepare is still tried. prepare blocks until the source is ready, and then
     * initializeProgressCallback reports the duration.
     */
    @Override
    public void loadMedia(String mediaPath) {
        try {
            mResourcePath = mediaPath;
            initializeMediaPlayer();
            try {
                Log.d("setDatasource on path: ", mediaPath);
                logToUI("load() {1. setDataSource}");
                mMediaPlayer.setDataSource(mResourcePath);
            } catch (Exception e) {

                logToUI(e.toString());
            }

            try {
                logToUI("load() {2. prepare}");
                mMediaPlayer.prepare();
            } catch (Exception e) {
                logToUI(e.toString());
            }

            initializeProgressCallback();
            logToUI("initializeProgressCallback()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the native player and nulls the reference, so later calls do nothing until loadMedia
     * runs again. It then stops the poll without sending a zero position.
     */
    @Override
    public void release() {
        try {
            if (mMediaPlayer != null) {
                logToUI("release() and mMediaPlayer = null");
                mMediaPlayer.release();
                mMediaPlayer = null;
                stopUpdatingCallbackWithPosition(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            return mMediaPlayer != null ? mMediaPlayer.isPlaying() : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Starts the player only if it is not already playing, reports the playing state and begins
     * the position poll.
     */
    @Override
    public void play() {
        try {
            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    logToUI(String.format("playbackStart() %s", mResourcePath));
                    mMediaPlayer.start();
                    if (mPlaybackInfoListener != null) {
                        // 0: playing
                        mPlaybackInfoListener.onStateChanged(0);
                    }
                    startUpdatingCallbackWithPosition();
                }
            }
        } catch (Exception exception) {
            logToUI(exception.toString());
        }
    }

    /**
     * The steps run in this order: the player returns to its idle state, loadMedia reloads
     * mResourcePath and reports the duration with position zero, the reset state is reported, and
     * the poll stops with another zero-position report.
     */
    @Override
    public void reset() {
        try {
            if (mMediaPlayer != null) {
                logToUI("playbackReset()");
                // This must come before loadMedia, because MediaPlayer accepts setDataSource only
                // in the idle state that reset puts it in.
                mMediaPlayer.reset();
                loadMedia(mResourcePath);
                if (mPlaybackInfoListener != null) {
                    // 2: reset
                    mPlaybackInfoListener.onStateChanged(2);
                }
                stopUpdatingCallbackWithPosition(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Pausing leaves the poll scheduled; updateProgressCallbackTask skips its report while the
     * player is not playing.
     */
    @Override
    public void pause() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    if (mPlaybackInfoListener != null) {
                        // 1: paused
                        mPlaybackInfoListener.onStateChanged(1);
                    }
                    logToUI("playbackPause()");
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * position is in milliseconds and is passed to the player unchanged.
     */
    @Override
    public void seekTo(int position) {
        try {
            if (mMediaPlayer != null) {
                logToUI(String.format("seekTo() %d ms", position));
                mMediaPlayer.seekTo(position);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only while playing and clamps the target to the duration: at 58,000 ms of a 60,000 ms
     * track, the target 63,000 becomes 60,000.
     */
    @Override
    public void forward() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    int timeToSek = mMediaPlayer.getCurrentPosition() + forwardRewindValue;
                    if(timeToSek > mMediaPlayer.getDuration()){
                        timeToSek=  mMediaPlayer.getDuration();
                    }
                    seekTo(timeToSek);
                    logToUI("forward()");
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only while playing and clamps the target at the start: at 3,000 ms, the target -2,000
     * becomes 0.
     */
    @Override
    public void backward() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    int timeToSek = mMediaPlayer.getCurrentPosition() - forwardRewindValue;
                    if(timeToSek < 0){
                        timeToSek = 0;
                    }
                    seekTo(timeToSek);
                    logToUI("backward()");
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Creates the executor and the task if they are missing, then schedules the task every
     * PLAYBACK_POSITION_REFRESH_INTERVAL_MS with zero initial delay. Updates therefore reach the
     * listener on the executor's thread, not on the caller's thread.
     */
    private void startUpdatingCallbackWithPosition() {
        try {
            if (mExecutor == null) {
                mExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            if (mSeekbarPositionUpdateTask == null) {
                mSeekbarPositionUpdateTask = new Runnable() {
                    @Override
                    public void run() {
                        updateProgressCallbackTask();
                    }
                };
            }
            mExecutor.scheduleAtFixedRate(
                    mSeekbarPositionUpdateTask,
                    0,
                    PLAYBACK_POSITION_REFRESH_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops the periodic position updates and optionally reports a zero position.
    private void stopUpdatingCallbackWithPosition(boolean resetUIPlaybackPosition) {
        try {
            if (mExecutor != null) {
                // shutdownNow cancels the periodic task, and nulling the fields makes the next
                // start build a fresh executor. The zero report is sent only when an executor
                // existed.
                mExecutor.shutdownNow();
                mExecutor = null;
                mSeekbarPositionUpdateTask = null;
                if (resetUIPlaybackPosition && mPlaybackInfoListener != null) {
                    mPlaybackInfoListener.onPositionChanged(0, 0, "0.0", "0.0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor thread. It reads position and duration, refreshes the time strings and
     * reports them, and does nothing while the player is paused or released.
     */
    private void updateProgressCallbackTask() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                int currentPosition = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                if (mPlaybackInfoListener != null) {
                    updateTime(duration, currentPosition);
                    mPlaybackInfoListener.onPositionChanged(currentPosition, duration, playedTime, remainingTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports the duration once, then position zero with its formatted times; for a 125,000 ms
     * source that means played "00:00", remaining "02:05", and a log line showing 125 sec.
     */
    @Override
    public void initializeProgressCallback() {
        try {

            final int duration = mMediaPlayer.getDuration();
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onDurationChanged(duration);
                updateTime(duration, 0);
                mPlaybackInfoListener.onPositionChanged(0, duration, playedTime, remainingTime);
                logToUI(String.format("firing setPlaybackDuration(%d sec)",
                        TimeUnit.MILLISECONDS.toSeconds(duration)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages are dropped when no listener is set.
     */
    private void logToUI(String message) {
        try {
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onLogUpdated(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remaining time is duration minus position: 60,000 and 15,500 give 44,500, so played is
     * "00:15" and remaining is "00:44".
     */
    private void updateTime(int duration, int position) {
        int totalTime = duration;
        int currentTime = position;
        int remaining = totalTime - currentTime;
        try {

            playedTime = formatTimeString(currentTime);
            remainingTime = formatTimeString(remaining);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minutes and seconds are truncated to whole numbers, and each is padded on the left to two
     * digits: 125,000 ms gives 2 and 5, so the result is "02:05". Minutes have no upper limit, so
     * 6,000,000 ms gives "100:00".
     */
    private String formatTimeString(int duration) {
        try {
            int minutes = duration / 1000 / 60;
            int seconds = duration / 1000 % 60;
            String minutestr = String.valueOf(minutes);
            String secondstr = String.valueOf(seconds);
            String finalTime = "";
            if (minutestr.length() < 2) {
                finalTime = "0" + minutestr;
            } else {
                finalTime = minutestr;
            }
            if (secondstr.length() < 2) {
                finalTime = finalTime + ":" + "0" + secondstr;
            } else {
                finalTime = finalTime + ":" + secondstr;
            }
            return finalTime;
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0";
        }
    }
}
