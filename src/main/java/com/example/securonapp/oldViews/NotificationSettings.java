/*
 * Shows one row of four push-setting switches for each entry in
 * Globals.signInInfo.NotificationSettingsList. addView inflates a row, sets its switches from the
 * stored entry, and then attaches the listeners. Each toggle updates that entry, builds an
 * UpdatePushSetting URL with createUrl and sends it with SendCommand. SendCommand returns either
 * the request URL or an error text, and onPostExecute chooses the toast from which of the two it
 * got.
 */
package com.example.securonapp.oldViews;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.example.securonapp.R;
import com.example.securonapp.classes.NewNotificationSettings;
import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class NotificationSettings extends AppCompatActivity {

    View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.notification_settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSettings.super.onBackPressed();
            }
        });

        // Rows are added in list order; an empty list leaves the container with no rows.
        for (NewNotificationSettings nns: Globals.signInInfo.NotificationSettingsList) {
            addView(nns);
        }

    }

    void addView(NewNotificationSettings nns) {

        // The eventType code sent with each switch's request: MAL 0, ALA 1, EVE 2, ARM 3.
        final int MAL = 0;
        final int ALA = 1;
        final int EVE = 2;
        final int ARM = 3;

        LinearLayout mainContainer = findViewById(R.id.notification_main_container);
        // Inflated without a parent; the addView call at the end of this method attaches it to the
        // container.
        View nv = LayoutInflater.from(this).inflate(R.layout.notification_settings_row, null);

        TextView account = nv.findViewById(R.id.notification_setting_row_account);
        account.setText(nns.Account);

        SwitchCompat malSwitch = nv.findViewById(R.id.ns_malfunctions_switch);
        SwitchCompat alaSwitch = nv.findViewById(R.id.ns_alarms_switch);
        SwitchCompat eveSwitch = nv.findViewById(R.id.ns_events_switch);
        SwitchCompat armSwitch = nv.findViewById(R.id.ns_armdisarm_switch);

        // The switches are set before any listener is attached, so loading the stored state sends
        // no requests.
        malSwitch.setChecked(nns.Malfunctions);
        alaSwitch.setChecked(nns.Alarms);
        eveSwitch.setChecked(nns.Events);
        armSwitch.setChecked(nns.ArmDisarm);

        // Every toggle sends one request carrying the switch's new state, and keeps that state in
        // the sign-in info's entry, so that reopening shows it.
        malSwitch.setOnCheckedChangeListener((b,c) -> {
            nns.Malfunctions = c;
            URL url = createUrl(Globals.MAIN_DOMAIN + "UpdatePushSetting", c, MAL, nns.Account);
            new SendCommand().execute(url);
        });
        alaSwitch.setOnCheckedChangeListener((b,c) -> {
            nns.Alarms = c;
            URL url = createUrl(Globals.MAIN_DOMAIN + "UpdatePushSetting", c, ALA, nns.Account);
            new SendCommand().execute(url);
        });
        eveSwitch.setOnCheckedChangeListener((b,c) -> {
            nns.Events = c;
            URL url = createUrl(Globals.MAIN_DOMAIN + "UpdatePushSetting", c, EVE, nns.Account);
            new SendCommand().execute(url);
        });
        armSwitch.setOnCheckedChangeListener((b,c) -> {
            nns.ArmDisarm = c;
            URL url = createUrl(Globals.MAIN_DOMAIN + "UpdatePushSetting", c, ARM, nns.Account);
            new SendCommand().execute(url);
        });

        mainContainer.addView(nv);
    }

    /**
     * appendQueryParameter encodes each value. For account A1, value true and eventType 2 the
     * query reads account=A1&value=true&eventType=2, followed by the device token. The method
     * returns null if the built string is not a valid URL.
     */
    private URL createUrl(String domain, Boolean value, int eventType, String account){
        Uri uri = Uri.parse(domain).buildUpon()
                .appendQueryParameter("account", account)
                .appendQueryParameter("value", String.valueOf(value))
                .appendQueryParameter("eventType", String.valueOf(eventType))
                .appendQueryParameter("token", Globals.DEVICE_TOKEN)
                .build();
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    class SendCommand extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            // The response body is not kept. On success the task returns the request URL, which
            // still contains the endpoint name that onPostExecute looks for.
            String response = urls[0].toString();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner s = new Scanner(in);
                s.useDelimiter("\\A");
                // hasNext makes the Scanner read from the stream so the request is carried
                // through; both its result and the body are discarded.
                s.hasNext();
                urlConnection.disconnect();
            }catch (IOException ioe){
                ioe.printStackTrace();
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The first check matches the endpoint name in the returned request URL; the second
            // matches a word from the error text set in doInBackground, so it fires after an
            // IOException.
            if (result.contains("UpdatePushSetting")) {
                Toast.makeText(getApplicationContext(), "Настройка применена", Toast.LENGTH_LONG).show();
            }
            if (result.contains("ошибка")) {
                Toast.makeText(getApplicationContext(), "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку", Toast.LENGTH_LONG).show();
            }
        }
    }
}
