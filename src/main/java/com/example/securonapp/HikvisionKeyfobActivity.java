/*
 * Shows the remote-control screen for one guarded object, chosen by the "POSITION" extra, which
 * indexes the signed-in account list in Globals. onCreate records that object as the globally
 * selected one and wires buttons to its events and devices screens. The arm, disarm and alarm
 * buttons send GET requests that carry the object's account. Each command runs on a background
 * SendCommand task, and that task's result string picks which toast to show. The alarm is wired
 * only when the object has an alarm button; otherwise the screen offers to enable one.
 */
package com.example.securonapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class HikvisionKeyfobActivity extends AppCompatActivity {
    ImageView backButton;
    /**
     * Index of the object as passed in the intent, kept as a string and forwarded unchanged to
     * every screen opened from here.
     */
    String position;
    String account;

    Button goToEventsList;
    Button goToDevicesList;

    Button armButton;
    Button disarmButton;
    Button alarmButton;

    Button enableAlarmButton;

    TextView alarmButtonHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikvision_keyfob);
        getSupportActionBar().hide();

        position = getIntent().getStringExtra("POSITION");
        // Integer.valueOf throws if the extra is missing or not a number, and get throws if the
        // index is outside the account list, so callers must pass a valid position.
        account = Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).Account;
        // Published globally so screens opened from here can read the selected object and its
        // index.
        Globals.CURRENT_OBJECT_INDEX_SELECTED = Integer.valueOf(position);
        Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED);
        backButton = findViewById(R.id.hikvisionapi_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, so this screen closes as it would
                // on the system back key.
                HikvisionKeyfobActivity.super.onBackPressed();
            }
        });

        goToEventsList = findViewById(R.id.hikvision_keyfob_go_to_events);
        goToEventsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HikvisionKeyfobActivity.this, OnlyOneObjectEventsList.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        });

        goToDevicesList = findViewById(R.id.hikvision_api_go_to_devices_list);
        goToDevicesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HikvisionKeyfobActivity.this, HikvisionApiDevicesList.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        });

        armButton = findViewById(R.id.hikvisionapi_arm);
        disarmButton = findViewById(R.id.hikvisionapi_disarm);
        alarmButton = findViewById(R.id.hikvisionapi_alarm);

        enableAlarmButton = findViewById(R.id.hikvisionapi_enable_alarm_button);
        alarmButtonHint = findViewById(R.id.hikvisionapi_alarm_hint);

        // An object without an alarm button gets a disabled, grayed alarm button and a visible
        // enable button; an object with one gets only the long-press handler below.
        if (!Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).HasAlarmButton) {
            alarmButtonHint.setText("Тревожная кнопка не подключена. Для подключения нажмите на кнопку ниже");
            enableAlarmButton.setEnabled(true);
            enableAlarmButton.setVisibility(View.VISIBLE);
            alarmButton.setEnabled(false);
            alarmButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.gray_hint)));

            enableAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HikvisionKeyfobActivity.this, EnableAlarmButton.class);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            });
        } else {
            alarmButton.setLongClickable(true);
            // Only a long press sends the alarm; no plain click listener is set on this button.
            alarmButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The alarm goes to the main domain, while arm and disarm go to the Hikvision
                    // address; onPostExecute relies on "SendAlarmButton" staying in this path.
                    Uri alarmButtonRestApi =
                            Uri.parse(Globals.MAIN_DOMAIN + "SendAlarmButton")
                                    .buildUpon()
                                    .appendQueryParameter("account", account)
                                    .build();

                    URL url = null;
                    try {
                        url = new URL(alarmButtonRestApi.toString());
                        new HikvisionKeyfobActivity.SendCommand().execute(url);
                    } catch (MalformedURLException e) {
                        // A malformed URL is only logged, and no request is sent.
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }

        armButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri armButtonRestApi =
                        Uri.parse(Globals.HIKVISION_API_IP + "API/ArmDevice")
                                .buildUpon()
                                .appendQueryParameter("account", account)
                                .build();

                URL url = null;
                try {
                    url = new URL(armButtonRestApi.toString());
                    new HikvisionKeyfobActivity.SendCommand().execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });

        disarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri disarmButtonRestApi =
                        Uri.parse(Globals.HIKVISION_API_IP + "API/DisarmDevice")
                                .buildUpon()
                                .appendQueryParameter("account", account)
                                .build();

                URL url = null;
                try {
                    url = new URL(disarmButtonRestApi.toString());
                    new HikvisionKeyfobActivity.SendCommand().execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    class SendCommand extends AsyncTask<URL, Void, String> {

        // Returns the request URL on success so the caller can tell which command was sent
        @Override
        protected String doInBackground(URL... urls) {
            // Starts as the URL so a successful call reports which command it was; both failure
            // paths below overwrite it with the error text.
            String response = urls[0].toString();

            HttpURLConnection urlConnection = null;
            try {
                urlConnection =
                        (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                // The \A delimiter makes next() return the whole body as one token.
                scanner.useDelimiter("\\A");

                // A body other than "True" is the server's refusal.
                if (scanner.hasNext() && !scanner.next().equals("True")) {
                    // An empty body skips this check, so it counts as success and the URL is
                    // returned.
                    response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Connection errors and HTTP error codes thrown by getInputStream end here and
                // give the same message as a refused command.
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            } finally {
                // Closes the connection and its stream on an error too.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Example: a successful alarm returns ".../SendAlarmButton?account=..." and shows the
            // alarm toast, while a successful arm or disarm URL matches neither check and shows
            // nothing.
            if (s.contains("SendAlarmButton")) {
                Toast.makeText(getApplicationContext(), "ТРЕВОЖНЫЙ СИГНАЛ ОТПРАВЛЕН\nМЫ СКОРО ПРИЕДЕМ", Toast.LENGTH_LONG).show();
            }

            // Matches a word from the error message that doInBackground sets on failure.
            if (s.contains("ошибка"))
                Toast.makeText(getApplicationContext(), "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку", Toast.LENGTH_LONG).show();
        }
    }
}
