/*
 * A caller gets the single instance from get(), loads a file, then starts, pauses or unloads it.
 * Every state change goes to the listeners synchronously on the calling thread. A self-posting
 * runnable on the main looper reports the position while audio plays. The player's completion and
 * seek callbacks act only while that player is still the current one.
 */
package com.brisalio.component;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one audio player, used from the main thread. It plays a stop's audio file, tells its
 * listeners about each change and, while playing, about the position every quarter second, and
 * seeks when the user drags a seek bar whose progress is a percentage of the duration.
 */
public class AudioController implements SeekBar.OnSeekBarChangeListener {
    private static final long UPDATE_MS = 250;
    /**
     * Created lazily by get(), which is synchronized so that two threads cannot each create an
     * instance.
     */
    private static AudioController instance;

    public enum Event {
        LOADED, STARTED, PAUSED, COMPLETED, UNLOADED, ERROR
    }

    public interface AudioPlayerPositionListener {
        void onAudioEvent(Event event);

        void onAudioPositionUpdate(int positionMs, int durationMs);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners while it is being notified, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<AudioPlayerPositionListener> listeners = new CopyOnWriteArrayList<AudioPlayerPositionListener>();
    private MediaPlayer player;

    /**
     * Reschedules itself only while playing, so a pause or the end of the audio ends the loop
     * after one last position report.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            notifyPosition();
            if (isPlaying()) {
                handler.postDelayed(this, UPDATE_MS);
            }
        }
    };

    public static synchronized AudioController get() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    /** Prepares the file for playback, replacing any loaded one; false when it cannot be played. */
    public boolean loadPlayer(File file) {
        // Unloads first, so listeners hear UNLOADED before LOADED or ERROR, and a failed load
        // leaves nothing loaded.
        unloadPlayer();
        if (file == null || !file.isFile()) {
            return false;
        }
        MediaPlayer loaded = new MediaPlayer();
        try {
            loaded.setDataSource(file.getAbsolutePath());
            loaded.prepare();
        } catch (IOException | RuntimeException e) {
            // The half-prepared player is released here because it is never assigned to player, so
            // unloadPlayer could not release it later.
            loaded.release();
            notifyEvent(Event.ERROR);
            return false;
        }
        loaded.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinding to 0 makes the next startPlayer play from the beginning, and the
                // COMPLETED listeners see position 0.
                if (mp == player) {
                    handler.removeCallbacks(positionUpdate);
                    mp.seekTo(0);
                    notifyEvent(Event.COMPLETED);
                }
            }
        });
        loaded.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp == player) {
                    notifyPosition();
                }
            }
        });
        // Assigned only once it is prepared, so the mp == player checks in the callbacks match
        // from then on.
        player = loaded;
        notifyEvent(Event.LOADED);
        return true;
    }

    public void unloadPlayer() {
        if (player != null) {
            handler.removeCallbacks(positionUpdate);
            player.release();
            player = null;
            notifyEvent(Event.UNLOADED);
        }
    }

    public void startPlayer() {
        if (player != null && !player.isPlaying()) {
            player.start();
            notifyEvent(Event.STARTED);
            // Removing any pending update before posting keeps exactly one polling loop running.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(positionUpdate);
            notifyEvent(Event.PAUSED);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Milliseconds played; 0 when nothing is loaded. */
    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /** Milliseconds; 0 when nothing is loaded or the length is unknown. */
    public int getDuration() {
        return player == null ? 0 : Math.max(0, player.getDuration());
    }

    public void addListener(AudioPlayerPositionListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AudioPlayerPositionListener listener) {
        listeners.remove(listener);
    }

    private void notifyEvent(Event event) {
        for (AudioPlayerPositionListener listener : listeners) {
            listener.onAudioEvent(event);
        }
    }

    private void notifyPosition() {
        int position = getCurrentPosition();
        int duration = getDuration();
        for (AudioPlayerPositionListener listener : listeners) {
            listener.onAudioPositionUpdate(position, duration);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && player != null) {
            // The seek bar works in percent, e.g. progress 25 of a 200000 ms duration seeks to 25
            // * 200000 / 100 = 50000 ms. Widening to long keeps progress * duration from
            // overflowing int when the duration exceeds about 21.5 million ms.
            player.seekTo((int) ((long) progress * getDuration() / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
