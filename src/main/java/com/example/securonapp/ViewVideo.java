/*
 * Plays one remote video. It reads the "VIDEO_URL" extra, hands it to a VideoView with a standard
 * MediaController and starts playback at once, while the back button triggers normal back
 * navigation.
 */
package com.example.securonapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class ViewVideo extends AppCompatActivity {
    View backButton;
    VideoView videoView;
    String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.view_view_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent i = getIntent();
        // The starting intent must carry this extra, since the value is logged and parsed below
        // without a null check.
        videoUrl = i.getStringExtra("VIDEO_URL");

        Log.i("VIDEOURL", videoUrl);

        videoView = findViewById(R.id.view_video);
        Uri uri = Uri.parse(videoUrl);
        // VideoView prepares the stream asynchronously; calling start() right away is accepted,
        // and playback begins once preparation finishes.
        videoView.setVideoURI(uri);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus(0);
        videoView.start();
    }

}
