/*
 * Shows the signed-in user's home dashboard from the data held in Globals.signInInfo: object
 * count, recording count, latest event and balance with grouped digits, plus a badge when the
 * fetched discharge list holds either of two given types. Tiles open other screens. The refresh
 * button, or an isNeedToUpdate extra, runs SignInTask, which re-posts the saved credentials,
 * replaces Globals.signInInfo, saves the raw JSON and sends four local broadcasts. One of these,
 * homeBroadcaster, reaches this activity's own receiver, which recreates the screen so that
 * onCreate redraws it from the new data and fetches the discharges again.
 */
package com.example.securonapp.oldViews;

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
import com.example.securonapp.AllObjectsActivity;
import com.example.securonapp.R;
import com.example.securonapp.classes.NotificationInfo;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class HomeScreenActivity extends AppCompatActivity {

    LinearLayout objects, videos, events, balance;
    ImageView notifications, settings, notificationBadge, updateButton;
    TextView objectsCount, videosCount, lastEventDate, balanceText;
    String formattedBalanceText;
    LoadingSpinner spinner;
    SharedPreferences sharedPrefs;

    /**
     * Filled by GetNotifications.onPostExecute; it is null until then, and null again when the
     * fetch yields nothing.
     */
    ArrayList<NotificationInfo> notificationsList = null;

    /**
     * Set from the isNeedToUpdate extra, and only decides whether onCreate starts an update.
     */
    Boolean isNeedToRefreshData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        spinner = new LoadingSpinner(this);
        getSupportActionBar().hide();

        // Holds the saved user name, password and token plus the last raw sign-in JSON;
        // updateScreen reads the credentials and SignInTask writes the JSON.
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON", MODE_PRIVATE);
        // Registered here and released in onDestroy, so a recreate passes through both and each
        // live instance keeps one registration.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("homeBroadcaster"));

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            isNeedToRefreshData = bundle.getBoolean("isNeedToUpdate", false);
        }

        if (isNeedToRefreshData) {
            isNeedToRefreshData = false;
            // Removing the extra keeps a later read of this intent, such as after the
            // broadcast-driven recreate, from starting another update. The update starts before
            // the views are looked up, which works because SignInTask uses only spinner and
            // sharedPrefs, both set above.
            getIntent().removeExtra("isNeedToUpdate");
            spinner.ShowDialog();
            updateScreen();
        }

        settings = findViewById(R.id.main_screen_settings_button);
        notifications = findViewById(R.id.main_screen_notification_button);
        notificationBadge = findViewById(R.id.main_screen_notification_badge);
        updateButton = findViewById(R.id.home_screen_update_image);
        objects = findViewById(R.id.main_screen_objects_button);
        videos = findViewById(R.id.main_screen_videos_button);
        events = findViewById(R.id.main_screen_events_button);
        balance = findViewById(R.id.main_screen_balance_button);

        objectsCount = findViewById(R.id.main_screen_objects_count_text);
        videosCount = findViewById(R.id.main_screen_videos_count_text);
        lastEventDate = findViewById(R.id.main_screen_last_event_date_text);
        balanceText = findViewById(R.id.main_screen_balance_text);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.ShowDialog();
                updateScreen();
            }
        });

        // Everything below, including every click listener except refresh, is set up only when the
        // layout has the objects-count view.
        if (objectsCount != null) {
            objectsCount.setText("Под охраной: " + String.valueOf(Globals.signInInfo.AccountInfos.size()));
            videosCount.setText("Всего фиксаций: " + String.valueOf(Globals.signInInfo.Videos.size()));

            try {
                // Starts the discharge fetch on every creation of the screen; its result only
                // affects the badge.
                URL url = new URL(Globals.MAIN_DOMAIN + "GetDischarges?account=" + Globals.signInInfo.UserName);
                new GetNotifications().execute(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            String eventsText = "";
            if (Globals.signInInfo.Events.size() > 0) {
                // getFirst is reached only when Events is non-empty, so the size check is what
                // keeps it from failing.
                eventsText = "Последнее: " + Globals.signInInfo.Events.getFirst().Date + " " + Globals.signInInfo.Events.getFirst().Time;
            } else {
                eventsText = "Событий пока еще нет";
            }
            lastEventDate.setText(eventsText);

            formattedBalanceText = String.valueOf(Globals.signInInfo.Balance);

            // insert a space before every group of three digits
            for (int i = formattedBalanceText.length() - 1; i > 0; i--) {
                // Counting i as characters from the right, a space goes in before the last i
                // characters, and inserting on the left keeps those counts valid. For 1234567, i=6
                // gives 1 234567 and i=3 gives 1 234 567; i stops at 1, so no space is ever put in
                // front.
                if (i % 3 == 0) {
                    formattedBalanceText = formattedBalanceText.substring(0, formattedBalanceText.length() - i) +
                            " " + formattedBalanceText.substring(formattedBalanceText.length() - i);
                }
            }

            formattedBalanceText = formattedBalanceText + " ₽";
            balanceText.setText(formattedBalanceText);

            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeScreenActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });

            objects.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    startActivity(intent);
                }
            });

            videos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The videos and events tiles open the same AllObjectsActivity as the objects
                    // tile.
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    startActivity(intent);
                }
            });

            events.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeScreenActivity.this, AllObjectsActivity.class);
                    startActivity(intent);
                }
            });

            balance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeScreenActivity.this, PaymentScreen.class);
                    startActivity(intent);
                }
            });

            notifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeScreenActivity.this, NotificationScreen.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Rebuilds the sign-in query from saved preferences, using the text null for any missing key,
     * and runs SignInTask. The caller shows the spinner first, and SignInTask.onPostExecute
     * dismisses it.
     */
    void updateScreen() {
        Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "checkuser").buildUpon()
                .appendQueryParameter("userName", sharedPrefs.getString("SECURON_APP_USERNAME", "null"))
                .appendQueryParameter("password", sharedPrefs.getString("SECURON_APP_PASSWORD", "null"))
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("deviceToken", sharedPrefs.getString("SECURON_APP_TOKEN", "null"))
                .build();

        try {
            URL url = new URL(uri.toString());

            new SignInTask().execute(url);
        } catch (MalformedURLException  e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the raw response body, or null when the request throws or the body is empty.
     */
    class GetNotifications extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String response = null;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");
                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }
                urlConnection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute (String result) {

            Gson gson = new Gson();
            Type notificationsListType = new TypeToken<ArrayList<NotificationInfo>>(){}.getType();

            // Gson returns null for null input, so a failed fetch leaves notificationsList null
            // and the badge untouched.
            notificationsList = gson.fromJson(result, notificationsListType);

            // Streams need API 24, so below that the badge is never raised.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (notificationsList != null) {
                    if (notificationsList.stream().anyMatch(notificationInfo -> notificationInfo.DischargeType.equals("Панель не передает сигнал")
                            || notificationInfo.DischargeType.equals("Разряд в устройстве"))) {
                        // The badge is only raised here, never lowered; after a recreate the fresh
                        // layout starts from its layout value.
                        notificationBadge.setAlpha(1f);
                    }
                }
            }

        }
    }

    class SignInTask extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String response = null;
            HttpURLConnection urlConnection = null;
            try {
                // The query goes as a form body of a POST, keeping the password out of the address
                urlConnection = (HttpURLConnection) new URL(urls[0], urls[0].getPath()).openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);
                // With doOutput set, writing a body makes HttpURLConnection send a POST; the body
                // is the already-encoded query built by updateScreen.
                urlConnection.getOutputStream().write(urls[0].getQuery().getBytes());
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");
                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }
                urlConnection.disconnect();
                // UPDATED only means a body was read, not that the server accepted the
                // credentials.
                Log.e("UPDATE RESULT", "UPDATED");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("UPDATE RESULT", "UPDATE FAILED");
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // The spinner is dismissed before the null check, so a failed update still clears it.
            spinner.DismissDialog();
            // keep the previous data when the update request failed
            if (s == null) {
                return;
            }
            // The raw JSON is parsed into the shared Globals.signInInfo and also saved under
            // SECURON_APP_DATA, replacing any earlier copy.
            Globals.signInInfo = new Gson().fromJson(s, SignInInfo.class);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("SECURON_APP_DATA", s);
            editor.apply();

            // homeBroadcaster reaches this activity's mMessageReceiver, which recreates it; the
            // other three broadcasts have no receiver in this activity.
            Intent homeIntent = new Intent("homeBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(homeIntent);

            Intent eventsIntent = new Intent("eventsBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(eventsIntent);

            Intent galleryIntent = new Intent("galleryBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(galleryIntent);

            Intent objectsIntent = new Intent("objectsBroadcaster");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(objectsIntent);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recreating reruns onCreate, which redraws the counts and balance from the replaced
            // Globals.signInInfo and fetches the notifications again.
            recreate();
        }
    };

    @Override
    public void onBackPressed()
    {
        // Returning without calling super makes the back key do nothing on this screen.
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Globals.appInFront is true between this screen's onResume and onPause, and false
        // otherwise.
        Globals.appInFront = true;

        Log.e("Base Activity", "APP RESUMED");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Base Activity", "APP PAUSED");
        Globals.appInFront = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs the registration in onCreate, so a destroyed instance no longer
        // receives homeBroadcaster.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
