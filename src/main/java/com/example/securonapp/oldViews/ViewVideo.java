/*
 * Plays the video whose address arrives in the VIDEO_URL intent extra, in a VideoView with
 * standard playback controls; the back button returns to the previous screen.
 */
package com.example.securonapp.oldViews;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.R;

public class ViewVideo extends AppCompatActivity {

    ImageView backButton;
    String videoUrl;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.view_view_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewVideo.super.onBackPressed();
            }
        });

        // The extra is logged and parsed as given; no fallback is supplied when it is absent.
        videoUrl = getIntent().getStringExtra("VIDEO_URL");
        Log.i("VIDEOURL", videoUrl);
        videoView = findViewById(R.id.view_video);
        videoView.setVideoURI(Uri.parse(videoUrl));
        // The MediaController adds play, pause and seek controls to the VideoView; start requests
        // playback, which begins once the stream is prepared.
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus(0);
        videoView.start();


    }
}
