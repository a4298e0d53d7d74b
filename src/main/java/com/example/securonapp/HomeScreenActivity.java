/*
 * Runs the home screen that summarizes the signed-in user's data held in Globals.signInInfo:
 * object count, recorded videos, the latest event and the balance, with tiles that open other
 * screens. When started with the "isNeedToUpdate" extra, it repeats the sign-in using credentials
 * stored in shared preferences. It then saves the fresh JSON, replaces Globals.signInInfo and
 * broadcasts update signals. Its own "homeBroadcaster" receiver answers by recreating the
 * activity, so onCreate redraws from the new data. A separate task fetches discharge notifications
 * and shows the badge when one reports a silent panel or a device discharge.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.PaymentScreen;
import com.example.SettingsActivity;
import com.example.securonapp.classes.NotificationInfo;
import com.example.securonapp.classes.SignInInfo;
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

public class HomeScreenActivity extends AppCompatActivity {
    ImageView settings;
    ImageView notifications;
    ImageView notificationBadge;

    LinearLayout objects;
    LinearLayout videos;
    LinearLayout events;
    LinearLayout balance;

    TextView objectsCount;
    TextView videosCount;
    TextView lastEventDate;
    TextView balanceText;

    String formattedBalanceText;

    /**
     * Filled by GetNotifications on the main thread; it stays null until that task finishes, or
     * when parsing yields nothing.
     */
    ArrayList<NotificationInfo> notificationsList = null;

    /**
     * Set from the launching intent; true only for the onCreate that should refresh the sign-in
     * data.
     */
    Boolean isNeedToRefreshData = false;

    SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        getSupportActionBar().hide();

        // The same preference file holds the stored credentials, the device token and the cached
        // sign-in JSON.
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON", MODE_PRIVATE);

        // Registered before any request starts, so a SignInTask broadcast from this onCreate is
        // not missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("homeBroadcaster"));

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            isNeedToRefreshData = extras.getBoolean("isNeedToUpdate", false);

        if (isNeedToRefreshData) {
            // Clears the flag in both the field and the intent, so that reading this intent again
            // does not start another sign-in.
            isNeedToRefreshData = false;
            this.getIntent().removeExtra("isNeedToUpdate");
            Uri signInRestApi =
                    Uri.parse(Globals.MAIN_DOMAIN + "checkuser")
                            .buildUpon()
                            .appendQueryParameter("userName", sharedPrefs.getString("SECURON_APP_USERNAME", "null"))
                            .appendQueryParameter("password", sharedPrefs.getString("SECURON_APP_PASSWORD", "null"))
                            .appendQueryParameter("platform", "android")
                            .appendQueryParameter("deviceToken", sharedPrefs.getString("SECURON_APP_TOKEN", "null"))
                            .build();

            URL url = null;
            try {
                url = new URL(signInRestApi.toString());
                // SignInTask moves the query built here into a POST body.
                new SignInTask().execute(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        settings = findViewById(R.id.main_screen_settings_button);
        notifications = findViewById(R.id.main_screen_notification_button);
        notificationBadge = findViewById(R.id.main_screen_notification_badge);

        objects = findViewById(R.id.main_screen_objects_button);
        videos = findViewById(R.id.main_screen_videos_button);
        events = findViewById(R.id.main_screen_events_button);
        balance = findViewById(R.id.main_screen_balance_button);

        objectsCount = findViewById(R.id.main_screen_objects_count_text);
        videosCount = findViewById(R.id.main_screen_videos_count_text);
        lastEventDate = findViewById(R.id.main_screen_last_event_date_text);
        balanceText = findViewById(R.id.main_screen_balance_text);

        // Everything below needs the layout's views; when the count view is absent, no texts or
        // click listeners are set.
        if (objectsCount != null) {
            objectsCount.setText("Под охраной: " + String.valueOf(Globals.signInInfo.AccountInfos.size()));
            videosCount.setText("Всего фиксаций: " + String.valueOf(Globals.signInInfo.Videos.size()));

            try {
                // Notifications are fetched for the user name, not for a single object.
                URL url = new URL(Globals.MAIN_DOMAIN + "GetDischarges?account=" + Globals.signInInfo.UserName);
                new GetNotifications().execute(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            String eventsText;

            // The first element of Events is shown as the latest one.
            if (Globals.signInInfo.Events.size() > 0)
                eventsText = "Последнее: " + Globals.signInInfo.Events.getFirst().Date + " " + Globals.signInInfo.Events.getFirst().Time;
            else
                eventsText = "Событий пока еще нет";

            lastEventDate.setText(eventsText);

            formattedBalanceText = String.valueOf(Globals.signInInfo.Balance);

            // Insert a space between each group of three digits
            for (int i = formattedBalanceText.length() - 1; i > 0; --i) {
                // i counts characters from the right end, and a space added to their left does not
                // move them. For "1234567", spaces go in at i = 6 and i = 3, giving "1 234 567".
                // The loop stops before i = 0, so no space is put in front.
                if (i % 3 == 0) {
                    formattedBalanceText = formattedBalanceText.substring(0, formattedBalanceText.length() - i) + " " + formattedBalanceText.substring(formattedBalanceText.length() - i);
                }
            }

            // The ruble sign is appended after grouping, so it never counts toward the digits.
            formattedBalanceText += " ₽";

            balanceText.setText(formattedBalanceText);

            settings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, SettingsActivity.class);
                    HomeScreenActivity.this.startActivity(intent);
                }
            });

            // The objects, videos and events tiles all open the same objects list.
            objects.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    HomeScreenActivity.this.startActivity(intent);
                }
            });

            videos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    HomeScreenActivity.this.startActivity(intent);
                }
            });

            events.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    HomeScreenActivity.this.startActivity(intent);
                }
            });

            balance.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, PaymentScreen.class);
                    HomeScreenActivity.this.startActivity(intent);
                }
            });

            notifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent notificationsScreen = new Intent(HomeScreenActivity.this, NotificationScreen.class);
                    HomeScreenActivity.this.startActivity(notificationsScreen);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shared foreground flag; it is true between this screen's onResume and onPause.
        Globals.appInFront = true;
        Log.e("Base Activity", "APP RESUMED");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Base Activity", "APP PAUSED");
        Globals.appInFront = false;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recreating reruns onCreate, which rebuilds every text from the updated
            // Globals.signInInfo.
            recreate();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Back is swallowed, so the back key cannot leave the home screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    class GetNotifications extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            // Stays null when the request fails or the body is empty, and Gson then yields a null
            // list.
            String jsonData = null;

            try {
                HttpURLConnection urlConnection =
                        (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                if (scanner.hasNext())
                    jsonData = scanner.next();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return jsonData;
        }

        @Override
        protected void onPostExecute(String s) {
            Gson gson = new Gson();
            Type notificationsListType = new TypeToken<List<NotificationInfo>>(){}.getType();

            HomeScreenActivity.this.notificationsList = gson.fromJson(s, notificationsListType);

            // The stream check needs API 24, so on older versions the badge is never raised.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (HomeScreenActivity.this.notificationsList != null && HomeScreenActivity.this.notificationsList.stream().anyMatch(o -> o.DischargeType.equals("Панель не передает сигнал") || o.DischargeType.equals("Разряд в устройстве"))) {
                    // Only raises the badge to full opacity; nothing here hides it again.
                    HomeScreenActivity.this.notificationBadge.setAlpha(1.0f);
                }
            }
        }
    }

    class SignInTask extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String jsonData = null;

            try {
                // The query goes as a form body of a POST, keeping the password out of the address
                HttpURLConnection urlConnection =
                        (HttpURLConnection) new URL(urls[0], urls[0].getPath()).openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Enabling output makes HttpURLConnection send the request as a POST.
                urlConnection.setDoOutput(true);
                // Example: for ".../checkuser?userName=a&password=b" the connection targets
                // ".../checkuser" and the body is "userName=a&password=b".
                urlConnection.getOutputStream().write(urls[0].getQuery().getBytes());

                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                if (scanner.hasNext())
                    jsonData = scanner.next();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return jsonData;
        }

        @Override
        protected void onPostExecute(String s) {
            // Keep the current data when the request failed
            if (s == null)
                return;

            // Replaces the whole shared object, so every later reader of Globals sees the new
            // data.
            Globals.signInInfo = new Gson().fromJson(s, SignInInfo.class);

            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            // Cached as the raw JSON string under SECURON_APP_DATA.
            sharedPrefsEditor.putString("SECURON_APP_DATA", s);
            sharedPrefsEditor.apply();

            // Sending updated info to home, events, gallery and objects screens
            Intent updateHomeScreenBroadcastIntent = new Intent("homeBroadcaster");
            // This activity's own receiver answers this one by recreating the screen.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateHomeScreenBroadcastIntent);

            Intent updateEventsScreenBroadcastIntent = new Intent("eventsBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateEventsScreenBroadcastIntent);

            Intent updateGalleryScreenBroadcastIntent = new Intent("galleryBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateGalleryScreenBroadcastIntent);

            Intent updateObjectsScreenBroadcastIntent = new Intent("objectsBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateObjectsScreenBroadcastIntent);
        }
    }
}
