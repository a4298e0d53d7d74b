/*
 * Lists the video and photo archive entries for the account of Globals.CURRENT_OBJECT_SELECTED.
 * selectNeededVideos rebuilds the list from Globals.signInInfo.Videos when the screen starts and
 * on each "galleryBroadcaster" broadcast. The adapter reads its row count from rowsCount, so
 * videos and rowsCount are always set together before notifyDataSetChanged. Pull-to-refresh asks
 * Globals to reload, and a "stopRefreshing" broadcast stops the indicator.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.securonapp.classes.VideoArchive;
import com.example.securonapp.helpers.Globals;

import java.util.ArrayList;
import java.util.List;

public class OnlyOneObjectVideosList extends AppCompatActivity {
    ListView listView;
    ListViewAdapter mAdapter;
    /**
     * Row count the adapter reports; selectNeededVideos keeps it equal to videos.size().
     */
    int rowsCount = 0;
    View back;
    List<VideoArchive> videos;

    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_one_object_videos_list);

        getSupportActionBar().hide();

        // updateStopReceiver is a field initialized before onCreate runs, so it is non-null here.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStopReceiver,
                new IntentFilter("stopRefreshing"));

        pullToRefresh = findViewById(R.id.refreshControl);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Globals.updateGlobalData(OnlyOneObjectVideosList.this);
            }
        });

        back = findViewById(R.id.only_one_object_video_back_button);
        // Inside the lambda, super refers to the activity's superclass, so this runs the default
        // back handling.
        back.setOnClickListener(view -> super.onBackPressed());

        listView = findViewById(R.id.list_view_video_only_one_object);
        mAdapter = new ListViewAdapter(this);
        listView.setAdapter(mAdapter);

        // Registered after mAdapter is created, because the receiver calls notifyDataSetChanged on
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
          mMessageReceiver,
          new IntentFilter("galleryBroadcaster"));

        // Fills videos and rowsCount before the list first asks the adapter for rows.
        selectNeededVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStopReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectNeededVideos();
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds a new list on each call. Only entries whose Account equals the selected object's
     * account are kept, in the order of the global list.
     */
    void selectNeededVideos() {
        videos = new ArrayList<>();
        for( VideoArchive archive : Globals.signInInfo.Videos ) {
            if (archive.Account.equals(Globals.CURRENT_OBJECT_SELECTED.Account)) {
                videos.add(archive);
            }
        }
        rowsCount = videos.size();
    }

    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        ListViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Uses rowsCount rather than videos.size(), so the two must stay in step.
            return rowsCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the icon, texts and both click handlers are set again
            // for every position.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.only_one_object_video_list_row, null);
            }

            ImageView image = convertView.findViewById(R.id.video_archive_item_type);
            ImageView share = convertView.findViewById(R.id.video_archive_share);
            TextView dateText = convertView.findViewById(R.id.video_archive_date);
            TextView typeText = convertView.findViewById(R.id.video_archive_type);
            TextView hint = convertView.findViewById(R.id.video_archive_hint);

            VideoArchive archive = videos.get(position);

            dateText.setText(archive.Date + " " + archive.Time);

            // Video rows open ViewVideo with the URL and also wire the share icon. Photo rows pass
            // their index in Globals.signInInfo.Videos, which ViewPimaPics reads, under "POSITION"
            // and clear the share handler a recycled row may carry.
            if (archive.IsVideo) {
                image.setImageDrawable(ContextCompat.getDrawable(OnlyOneObjectVideosList.this, R.drawable.play_circle_fill));
                hint.setText("Коснитесь для просмотра видео");
                typeText.setText("Тревога. Видео");
                convertView.setOnClickListener(view -> {
                    Intent intent = new Intent(OnlyOneObjectVideosList.this, ViewVideo.class);
                    intent.putExtra("VIDEO_URL", archive.Url);
                    startActivity(intent);
                });
                share.setOnClickListener(view -> shareUrl(archive.Url));
            } else {
                image.setImageDrawable(ContextCompat.getDrawable(OnlyOneObjectVideosList.this, R.drawable.pictures_fill));
                hint.setText("Коснитесь для просмотра фото");
                typeText.setText("Тревога. Фотофиксация");
                convertView.setOnClickListener(view -> {
                    Intent intent = new Intent(OnlyOneObjectVideosList.this, ViewPimaPics.class);
                    intent.putExtra("POSITION", Globals.signInInfo.Videos.indexOf(archive));
                    startActivity(intent);
                });
                share.setOnClickListener(null);
            }

            return convertView;
        }
    }

    /**
     * Sends the URL as plain text through a system chooser, with the same title used as the
     * subject.
     */
    void shareUrl(String url) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SECURON. Видеофиксация");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, "SECURON. Видеофиксация"));
    }

    private BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the pull-to-refresh indicator once Globals reports the reload is done.
            if (pullToRefresh != null) {
                pullToRefresh.setRefreshing(false);
            }
        }
    };
}
