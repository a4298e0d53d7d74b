/*
 * Shows the signed-in user's discharge notifications as a list. onCreate attaches an adapter that
 * starts empty, then starts GetNotifications. That task fetches the GetDischarges response off the
 * main thread. In onPostExecute it parses the JSON into the shared notifications field and tells
 * the adapter to redraw. The adapter reads that field for its row count and row contents, and
 * looks up each row's address among the accounts held in Globals.signInInfo.
 */
package com.example.securonapp.oldViews;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.R;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.classes.NotificationInfo;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class NotificationScreen extends AppCompatActivity {

    View backButton;
    ListView notificationList;
    private NotificationScreenAdapter mAdapter;
    /**
     * Null until the request finishes; getCount treats null as an empty list, so the screen starts
     * blank instead of failing.
     */
    ArrayList<NotificationInfo> notifications = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_screen);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.notification_screen_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationScreen.super.onBackPressed();
            }
        });

        notificationList = findViewById(R.id.notification_list);

        mAdapter = new NotificationScreenAdapter(this);
        notificationList.setAdapter(mAdapter);

        try {
            // The user name is appended to the query as it stands. The fetch runs as an AsyncTask
            // so the network call stays off the main thread, and the list fills in later through
            // onPostExecute.
            URL url = new URL(Globals.MAIN_DOMAIN + "GetDischarges?account=" + Globals.signInInfo.UserName);
            new GetNotifications().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    private class NotificationScreenAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        NotificationScreenAdapter(Context c){
            mLayoutInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            if(notifications == null){
                return 0;
            }
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the NotificationInfo; getView reads the
            // notifications list directly by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView recycles rows, so a reused convertView still holds the previous row's
            // icon, texts and zone size; every one of them is set again below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.notification_list_row, null);
            }

            ImageView notificationIcon = convertView.findViewById(R.id.notification_row_image);
            TextView addressTV = convertView.findViewById(R.id.notification_row_address);
            TextView accountTV = convertView.findViewById(R.id.notification_row_account);
            TextView dischargeTV = convertView.findViewById(R.id.notification_row_malfunction);
            TextView zoneTV = convertView.findViewById(R.id.notification_row_zone);

            // The icon depends on the exact DischargeType text. The first literal gets a green
            // check, the second a red cloud-off icon, and any other text a red battery-alert icon.
            switch (notifications.get(position).DischargeType){
                case "Неисправностей не найдено": {
                    notificationIcon.setImageResource(R.drawable.ic_check_circle_black_24dp);
                    notificationIcon.setImageTintList(getResources().getColorStateList(R.color.green, null));
                    break;
                }
                case "Панель не передает сигнал": {
                    notificationIcon.setImageResource(R.drawable.ic_baseline_cloud_off_24);
                    notificationIcon.setImageTintList(getResources().getColorStateList(R.color.new_red, null));
                    break;
                }
                default: {
                    notificationIcon.setImageResource(R.drawable.ic_battery_alert_black_24dp);
                    notificationIcon.setImageTintList(getResources().getColorStateList(R.color.new_red, null));
                    break;
                }
            }
            String address = "";
            // Streams need API 24 (N); on older devices the address stays empty, as it does when
            // the notification's account is not among the signed-in accounts.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                // Takes the first signed-in account whose Account equals the notification's;
                // orElse supplies a fresh AccountInfo when none matches, so the lookup never ends
                // empty-handed.
                AccountInfo ai = Globals.signInInfo.AccountInfos
                        .stream()
                        .filter(info -> info.Account.equals(notifications.get(position).Account))
                        .findFirst().orElse(new AccountInfo());

                address = ai.Address;
            }
            addressTV.setText(address);
            accountTV.setText(notifications.get(position).Account);
            dischargeTV.setText(notifications.get(position).DischargeType);
            zoneTV.setText(notifications.get(position).Zone);

            // An empty zone is hidden by setting its text size to 0; a recycled row gets the size of
            // its other texts back.
            if(notifications.get(position).Zone.equals("")){
                zoneTV.setTextSize(0);
            } else {
                // getTextSize returns pixels, so the COMPLEX_UNIT_PX unit copies the discharge
                // text's size exactly; the default unit would read the number as sp and scale it a
                // second time.
                zoneTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, dischargeTV.getTextSize());
            }

            return convertView;
        }
    }

    /**
     * Background fetch of the notification JSON; doInBackground returns null when the request
     * throws or the body is empty.
     */
    class GetNotifications extends AsyncTask<URL, Void, String>{

        @Override
        protected String doInBackground(URL... urls) {
            String response = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner s = new Scanner(in);
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body leaves hasNext false and response null.
                s.useDelimiter("\\A");
                if(s.hasNext()){
                    response = s.next();
                }
                urlConnection.disconnect();
            }catch (IOException ioe){
                ioe.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            Gson gson = new Gson();
            Type type = new TypeToken<List<NotificationInfo>>() {}.getType();

            // Gson builds a List of NotificationInfo from a JSON array, one element per row; a
            // null result yields null, which getCount shows as zero rows. notifyDataSetChanged
            // must follow so the ListView asks the adapter for its count and rows again.
            notifications = gson.fromJson(result, type);
            mAdapter.notifyDataSetChanged();

        }
    }
}
