/*
 * Shows the signed-in user's discharge notifications fetched from the server in a list. onCreate
 * attaches an adapter while the list field is still null, so the list starts with zero rows, then
 * starts a background GET for the user's account. The task reads the whole response body off the
 * main thread, parses it with Gson on the main thread and replaces the shared notifications field.
 * It then tells the adapter, which reads that same field to count and fill rows, picking an icon
 * and colour from each entry's discharge type.
 */
package com.example.securonapp;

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

    ImageView backButton;
    ListView notificationList;
    private NotificationScreenAdapter mAdapter;

    /**
     * Null until the request finishes, and the adapter treats null as zero rows; each finished
     * request replaces the whole list rather than adding to it.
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
            public void onClick(View view) {
                // Same effect as the system back key, which by default closes this screen.
                NotificationScreen.super.onBackPressed();
            }
        });

        notificationList = findViewById(R.id.notification_list);

        mAdapter = new NotificationScreenAdapter(this);
        // The adapter is set before any data exists, so the list stays empty until
        // notifyDataSetChanged runs in onPostExecute.
        notificationList.setAdapter(mAdapter);

        try {
            // Needs Globals.signInInfo to be filled before this screen opens.
            URL url = new URL(Globals.MAIN_DOMAIN + "GetDischarges?account=" + Globals.signInInfo.UserName);
            new GetNotifications().execute(url);
        } catch (MalformedURLException e) {
            // With a bad URL no request starts and the list stays empty.
            e.printStackTrace();
        }
    }

    class GetNotifications extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String response = null;

            try{
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                // The pattern matches only the start of input, so next() returns the whole body as
                // one token.
                scanner.useDelimiter("\\A");
                // An empty body, like an IOException, leaves response null.
                boolean hasInput = scanner.hasNext();
                if (hasInput)
                    response = scanner.next();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<NotificationInfo>>(){}.getType();
            // Runs on the main thread; Gson returns null for a null input, so a failed request
            // leaves notifications null and the list empty.
            notifications = gson.fromJson(s, listType);

            // Makes the list call getCount and getView again with the new data.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class NotificationScreenAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        NotificationScreenAdapter(Context ctx) {
            mLayoutInflater = LayoutInflater.from(ctx);
        }
        public int getCount(){
            return notifications == null ? 0 : notifications.size();
        }
        public Object getItem(int position) {
            // Returns the position as an Integer, not the NotificationInfo at that position.
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every field below must be set on each call.
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.notification_list_row, null);

            ImageView image = convertView.findViewById(R.id.notification_row_image);
            TextView address = convertView.findViewById(R.id.notification_row_address);
            TextView account = convertView.findViewById(R.id.notification_row_account);
            TextView malfunction = convertView.findViewById(R.id.notification_row_malfunction);
            TextView zone = convertView.findViewById(R.id.notification_row_zone);

            // Matched by exact text: the first value gets a green check, the second a red
            // cloud-off icon, and any other value, for example a battery fault, gets a red battery
            // alert.
            switch (notifications.get(position).DischargeType) {
                case "Неисправностей не найдено":
                    image.setImageResource(R.drawable.ic_check_circle_black_24dp);
                    image.setImageTintList(getResources().getColorStateList(R.color.green, null));
                    break;
                case "Панель не передает сигнал":
                    image.setImageResource(R.drawable.ic_baseline_cloud_off_24);
                    image.setImageTintList(getResources().getColorStateList(R.color.new_red, null));
                    break;
                default:
                    image.setImageResource(R.drawable.ic_battery_alert_black_24dp);
                    image.setImageTintList(getResources().getColorStateList(R.color.new_red, null));
                    break;
            }

            // Streams need API 24, so older devices show an empty address; newer ones take the
            // address of the matching entry in the signed-in user's account list, or an empty one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                address.setText( Globals.signInInfo.AccountInfos.stream()
                        .filter(accountInfo -> accountInfo.Account.equals(notifications.get(position).Account))
                        .findFirst()
                        .orElse(new AccountInfo())
                        .Address);
            else
                address.setText("");

            // Account, type and zone come straight from the entry at this position.
            account.setText(notifications.get(position).Account);
            malfunction.setText(notifications.get(position).DischargeType);
            zone.setText(notifications.get(position).Zone);

            // A text size of zero collapses the zone field when the zone is empty; a recycled row
            // gets the size of its other texts back.
            if (notifications.get(position).Zone.equals(""))
                zone.setTextSize(0.0F);
            else
                zone.setTextSize(TypedValue.COMPLEX_UNIT_PX, malfunction.getTextSize());


            return convertView;
        }
    }
}
