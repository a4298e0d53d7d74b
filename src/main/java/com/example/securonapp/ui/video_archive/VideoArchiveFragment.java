/*
 * Shows the signed-in user's archive of videos and pictures held in Globals.signInInfo.Videos.
 * onActivityCreated attaches the adapter, whose row count follows that shared list, and builds
 * listItemImages with one icon per entry: a play icon for a video and a photo icon otherwise. A
 * tap sends an entry to one of two viewer activities according to its IsVideo flag.
 */
package com.example.securonapp.ui.video_archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.securonapp.R;
import com.example.securonapp.ViewPimaPics;
import com.example.securonapp.ViewVideo;
import com.example.securonapp.classes.VideoArchive;
import com.example.securonapp.helpers.Globals;

import java.util.ArrayList;
import java.util.List;

public class VideoArchiveFragment extends ListFragment {

    private VideoArchiveViewModel videoArchiveViewModel;
    /**
     * One drawable id per entry of Videos, in the same order, filled once in onActivityCreated.
     */
    Integer[] listItemImages = null;

    private GalleryViewAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the adapter goes onto the list in the
        // inflated fragment_video_archive layout.
        setListAdapter(mAdapter = new GalleryViewAdapter(getActivity()));

        List<Integer> tempItemImages = new ArrayList<>();

        // Both branches add an element, so index i of listItemImages always matches Videos entry
        // i; a null Videos list throws here.
        for (VideoArchive videoArchive: Globals.signInInfo.Videos) {
            if (videoArchive.IsVideo) {
                tempItemImages.add(R.drawable.ic_play_circle_filled_black_24dp);
            }
            else {
                tempItemImages.add(R.drawable.ic_insert_photo_24px);
            }
        }

        // A snapshot, so entries added to Videos later get no icon until this runs again.
        listItemImages = tempItemImages.toArray(new Integer[0]);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A video opens ViewVideo with its "VIDEO_URL"; a picture opens ViewPimaPics with its int
        // "POSITION", which indexes Globals.signInInfo.Videos.
        if (Globals.signInInfo.Videos.get(position).IsVideo) {
            Intent myIntent = new Intent(getActivity(), ViewVideo.class);
            // The URL string is passed as is, and the viewer needs nothing else.
            myIntent.putExtra("VIDEO_URL", Globals.signInInfo.Videos.get(position).Url);
            startActivity(myIntent);
        }
        else {
            Intent myIntent = new Intent(getActivity(), ViewPimaPics.class);
            // Passed as an int extra, so the viewer has to read "POSITION" as an int.
            myIntent.putExtra("POSITION", position);
            startActivity(myIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The model is tied to this fragment and survives configuration changes.
        videoArchiveViewModel =
                new ViewModelProvider(this).get(VideoArchiveViewModel.class);
        View root = inflater.inflate(R.layout.fragment_video_archive, container, false);



        return root;
    }

    private class GalleryViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        GalleryViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Read again on every call, so the row count follows Globals.signInInfo.Videos and not
            // listItemImages.
            return Globals.signInInfo.Videos.size();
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
            if (convertView == null) {
                // A row is inflated from video_arhive_list_row only when the list offers no
                // recycled view.
                convertView =
                        mLayoutInflater.inflate(R.layout.video_arhive_list_row, null);
            }

            return convertView;
        }
    }
}
