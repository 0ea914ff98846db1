/*
 * Plays the URI carried as the intent's data in a VideoView with a media controller, and hides a
 * progress view once playback is prepared. Reaching the end, or hitting a playback error, closes
 * the screen; an error first shows a short toast.
 */
package com.brisalio.autour;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.brisalio.acoustiguidemobile.R;

/**
 * Plays the video the intent's data names, a local file or a stream, with play, pause and seek
 * controls; the screen closes when the video ends or cannot be played.
 */
public class VideoPlayerActivity extends AutourActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view_layout);

        final View progress = findViewById(R.id.progressBar1);
        VideoView video = (VideoView) findViewById(R.id.video_view);
        video.setMediaController(new MediaController(this));
        // The progress view stays visible until the player is prepared, so it covers the time the
        // source takes to load.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                progress.setVisibility(View.GONE);
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                finish();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Toast.makeText(VideoPlayerActivity.this, R.string.ERR_ASSET_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        video.setVideoURI(getIntent().getData());
        // Called before preparation, start() only asks for playback; VideoView begins once the
        // source is prepared.
        video.start();
    }
}
