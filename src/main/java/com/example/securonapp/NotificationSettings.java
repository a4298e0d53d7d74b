/*
 * Lets the user switch four kinds of push notification on or off. The switches start from the
 * flags kept in Globals.signInInfo.NotificationSettings. Each change writes the flag back, then
 * sends a GET to ChangeNotificationPush with the device token, a type index from 0 to 3 and the
 * new state. SendCommand makes the request off the main thread and shows a toast for success or
 * failure. The local flag changes even if the request fails.
 */
package com.example.securonapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class NotificationSettings extends AppCompatActivity {

    /**
     * Type index 0; alarms, events and armDisarm are 1, 2 and 3, matching the createUrl calls
     * below.
     */
    SwitchCompat malfunctions;
    SwitchCompat alarms;
    SwitchCompat events;
    SwitchCompat armDisarm;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.notification_settings_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationSettings.super.onBackPressed();
            }
        });

        malfunctions = findViewById(R.id.ns_malfunctions_switch);
        alarms = findViewById(R.id.ns_alarms_switch);
        events = findViewById(R.id.ns_events_switch);
        armDisarm = findViewById(R.id.ns_armdisarm_switch);
        ((View) malfunctions.getParent()).setVisibility(View.VISIBLE);

        // Initial states are set before the listeners are attached, so restoring them sends no
        // requests. Each change is kept in the global settings, so that reopening shows it.
        malfunctions.setChecked(Globals.signInInfo.NotificationSettings.Malfunctions);
        alarms.setChecked(Globals.signInInfo.NotificationSettings.Alarms);
        events.setChecked(Globals.signInInfo.NotificationSettings.Events);
        armDisarm.setChecked(Globals.signInInfo.NotificationSettings.ArmDisarm);

        malfunctions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton aSwitch, boolean isChecked) {
                Globals.signInInfo.NotificationSettings.Malfunctions = isChecked;
                // Turning this switch off sends notificationType=0 with state=false.
                URL changeNotification = createUrl(Globals.MAIN_DOMAIN + "ChangeNotificationPush", isChecked, 0);
                new SendCommand().execute(changeNotification);
            }
        });
        alarms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton aSwitch, boolean isChecked) {
                Globals.signInInfo.NotificationSettings.Alarms = isChecked;
                URL changeNotification = createUrl(Globals.MAIN_DOMAIN + "ChangeNotificationPush", isChecked, 1);
                new SendCommand().execute(changeNotification);
            }
        });
        events.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton aSwitch, boolean isChecked) {
                Globals.signInInfo.NotificationSettings.Events = isChecked;
                URL changeNotification = createUrl(Globals.MAIN_DOMAIN + "ChangeNotificationPush", isChecked, 2);
                new SendCommand().execute(changeNotification);
            }
        });
        armDisarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton aSwitch, boolean isChecked) {
                Globals.signInInfo.NotificationSettings.ArmDisarm = isChecked;
                URL changeNotification = createUrl(Globals.MAIN_DOMAIN + "ChangeNotificationPush", isChecked, 3);
                new SendCommand().execute(changeNotification);
            }
        });
    }

    /**
     * Builds for example ...ChangeNotificationPush?token=...&notificationType=2&state=true; the
     * Uri builder encodes the values, and state is sent as "true" or "false". Returns null when
     * the result is not a valid URL.
     */
    private URL createUrl(String main, Boolean state, int notificationType) {
        Uri uri = Uri.parse(main).buildUpon()
                .appendQueryParameter("token", Globals.DEVICE_TOKEN)
                .appendQueryParameter("notificationType", String.valueOf(notificationType))
                .appendQueryParameter("state", String.valueOf(state))
                .build();

        try {
            // Uri.toString gives the encoded form, which URL accepts as is.
            return new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one settings change and turns the outcome into a string that onPostExecute checks by
     * substring.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            // On success the request URL itself is returned, not the server response
            String response = urls[0].toString();

            try{
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");
                // Only checks for a body; its content is never read or used.
                scanner.hasNext();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // This text contains "ошибка", which onPostExecute looks for, and not the endpoint
                // name.
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // A success result is the request URL, which holds the endpoint name, and the error
            // text does not, so each result shows exactly one toast.
            if (s.contains("ChangeNotificationPush"))
                Toast.makeText(getApplicationContext(), "Настройка применена", Toast.LENGTH_LONG).show();
            if (s.contains("ошибка"))
                Toast.makeText(getApplicationContext(), "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку", Toast.LENGTH_LONG).show();
        }
    }
}
