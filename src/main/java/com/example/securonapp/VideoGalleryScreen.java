/*
 * Shows the signed-in user's recorded alarm media as a list, building each row directly from the
 * shared Globals.signInInfo.Videos list instead of from a copy of its own. A local broadcast with
 * the action "galleryBroadcaster" makes the adapter redraw after that shared list changes
 * elsewhere. The receiver is registered when the view is built and unregistered when the view is
 * destroyed. Tapping a video row opens ViewVideo with its URL, and a video row also offers
 * sharing. Tapping a photo row opens ViewPimaPics with the row's index, which that screen uses to
 * read the same shared list.
 */
package com.example.securonapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.securonapp.helpers.Globals;

public class VideoGalleryScreen extends Fragment {
    ListView galleryList;
    ImageView backButton;
    private GalleryViewAdapter mAdapter;
    private ProgressDialog pDialog;


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_video_gallery_screen, container, false);

        // This pairs with the unregister call in onDestroyView, so each created view holds exactly
        // one registration of the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("galleryBroadcaster"));

        galleryList = view.findViewById(R.id.video_gallery_screen_list);
        // The adapter reads Globals.signInInfo.Videos on every call, so it needs no data passed in
        // and keeps only an inflater.
        mAdapter = new GalleryViewAdapter(getActivity());
        galleryList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering needs the same receiver object that onCreateView registered, which is why
        // mMessageReceiver is a field and not a local.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The receiver ignores the intent's extras and only tells the adapter to re-read the shared
     * list, so any broadcast with this action refreshes every row.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            Log.e("VIDEO_SCREEN_RECEIVED_NOTIFICATION", "ADAPTER NOTIFIED");
        }
    };

    /**
     * Passes the URL as plain text with a fixed subject to whichever app the user picks in the
     * system chooser.
     */
    public void shareUrl(String url) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "GUARDIX. Видеофиксация");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        intent.putExtra(Intent.EXTRA_TEXT, url);

        startActivity(Intent.createChooser(intent, "GUARDIX. Видеофиксация"));
    }

    /**
     * Each list position is a direct index into Globals.signInInfo.Videos, so getItem and
     * getItemId return the position itself rather than a model object.
     */
    private class GalleryViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        GalleryViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows the shared list live, which is why notifyDataSetChanged alone is
            // enough to show entries that were added or removed.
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

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so the code below sets the icon, texts, share alpha and click
            // listener again for this position instead of relying on what the reused row last
            // showed.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.video_arhive_list_row, null);
            }

            ImageView iconImage = convertView.findViewById(R.id.video_gallery_item_image);
            ImageView shareIcon = convertView.findViewById(R.id.video_screen_share_file);

            iconImage.setImageResource(Globals.signInInfo.Videos.get(position).IsVideo
                    ? R.drawable.play_circle_fill : R.drawable.pictures_fill);

            TextView addressText = convertView.findViewById(R.id.video_gallery_screen_address);
            String account = Globals.signInInfo.Videos.get(position).Account;
            // This is the fallback label, the prefix followed by the raw account number, used when
            // the lookup below does not run, for example account "1234" gives the prefix plus
            // "1234".
            String name = "Аккаунт: " + account;

            // Поиск аккаунта по его номеру в списке всех аккаунтов юзера
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                name = Globals.signInInfo.AccountInfos.stream()
                        .filter(accountInfo -> accountInfo.Account.equals(account))
                        .findFirst().get().Address;
            }

            // Only video entries can be shared. For photo entries the share icon is made fully
            // transparent.
            if (Globals.signInInfo.Videos.get(position).IsVideo) {
                shareIcon.setAlpha(1.f);
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareUrl(Globals.signInInfo.Videos.get(position).Url);
                    }
                });
            } else {
                shareIcon.setAlpha(0.f);
            }
            addressText.setText(name);

            TextView dateText = convertView.findViewById(R.id.video_gallery_screen_date);
            // The second line joins Date, a space, Time, a bar separator and the raw account
            // number.
            dateText.setText(Globals.signInInfo.Videos.get(position).Date + " " + Globals.signInInfo.Videos.get(position).Time + " | " + account);

            TextView alarmType = convertView.findViewById(R.id.video_gallery_screen_alarm_type);
            TextView hintType = convertView.findViewById(R.id.video_gallery_screen_hint);
            if (Globals.signInInfo.Videos.get(position).IsVideo) {
                alarmType.setText("Тревога. Видео");
                hintType.setText("Коснитесь для просмотра видео");
            } else {
                alarmType.setText("Тревога. Фотофиксация");
                hintType.setText("Коснитесь для просмотра фото");
            }

            // The listener captures this bind's position, so a recycled row opens the entry it
            // currently shows. Photo rows pass only the index, so ViewPimaPics reads the picture
            // URLs from the shared list itself, and the list must keep its order until that screen
            // reads it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    if (Globals.signInInfo.Videos.get(position).IsVideo) {
                        intent = new Intent(getActivity(), ViewVideo.class);
                        intent.putExtra("VIDEO_URL", Globals.signInInfo.Videos.get(position).Url);
                    }
                    else {
                        intent = new Intent(getActivity(), ViewPimaPics.class);
                        intent.putExtra("POSITION", position);
                    }
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
