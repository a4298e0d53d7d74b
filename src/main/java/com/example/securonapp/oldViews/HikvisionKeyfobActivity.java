/*
 * Provides the control screen for one guarded object, chosen by its list index. From here the user
 * opens the object's events, subsystems and devices screens, and sends clear-alarms, arm, disarm
 * and panic-alarm requests for that object's account. The index arrives as the string extra
 * POSITION and is resolved against Globals.signInInfo.AccountInfos, and the chosen object is also
 * stored in Globals as the current one. Clear-alarms goes through a Volley queue, while arm,
 * disarm and the panic alarm go through SendCommand, an AsyncTask whose onPostExecute picks a
 * toast from the text that doInBackground returns. The panic alarm is wired up only when the
 * account has an alarm button.
 */
package com.example.securonapp.oldViews;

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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.HikvisionApiDevicesList;
import com.example.securonapp.HikvisionSubSystemControl;
import com.example.securonapp.OnlyOneObjectEventsList;
import com.example.securonapp.R;
import com.example.securonapp.classes.UriParameterClass;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HikvisionKeyfobActivity extends AppCompatActivity {

    ImageView backButton;
    Button goToEventsList, goToSubSystemsList, goToDevicesList, clearAlarms, armButton, disarmButton, alarmButton, enableAlarmButton;
    TextView alarmButtonHint;
    /**
     * Index of the selected account as received in the intent, kept as a string so it can be
     * passed unchanged to each screen opened from here.
     */
    String position;
    String account;
    LoadingSpinner spinner;
    /**
     * True only while the spinner opened by the alarm long-press is up, so
     * SendCommand.onPostExecute dismisses nothing after an arm or disarm, which never open it.
     */
    boolean isSpinnerShows = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikvision_keyfob);

        spinner = new LoadingSpinner(this);
        getSupportActionBar().hide();
        position = getIntent().getStringExtra("POSITION");
        // Integer.valueOf throws if the extra is missing or not a number, and get throws if the
        // index is outside AccountInfos, so the caller must pass a valid index.
        account = Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).Account;
        Globals.CURRENT_OBJECT_INDEX_SELECTED = Integer.valueOf(position);
        Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED);

        backButton = findViewById(R.id.hikvisionapi_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        goToEventsList = findViewById(R.id.hikvision_keyfob_go_to_events);
        goToEventsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HikvisionKeyfobActivity.this, OnlyOneObjectEventsList.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        });

        goToSubSystemsList = findViewById(R.id.hikvision_api_subSystems_control);
        goToSubSystemsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HikvisionKeyfobActivity.this, HikvisionSubSystemControl.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        });

        goToDevicesList = findViewById(R.id.hikvision_api_go_to_devices_list);
        goToDevicesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HikvisionKeyfobActivity.this, HikvisionApiDevicesList.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        });

        clearAlarms = findViewById(R.id.hikvision_api_clear_alarms);
        clearAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals globals = new Globals();
                List<UriParameterClass> params = new ArrayList<>();
                params.add(new UriParameterClass("account", account));
                // The account is handed to CreateUrl as a parameter list rather than concatenated,
                // and the finished address reaches clearAlarms as a string.
                URL url = globals.CreateUrl(Globals.HIKVISION_API_IP + "API/ClearAlarms", params);
                clearAlarms(url.toString());
            }
        });

        armButton = findViewById(R.id.hikvisionapi_arm);
        disarmButton = findViewById(R.id.hikvisionapi_disarm);
        alarmButton = findViewById(R.id.hikvisionapi_alarm);
        enableAlarmButton = findViewById(R.id.hikvisionapi_enable_alarm_button);
        alarmButtonHint = findViewById(R.id.hikvisionapi_alarm_hint);

        // Without an alarm button the alarm control is greyed out and disabled and the enable
        // button is shown; otherwise only a long press sends the alarm, so a short tap does
        // nothing.
        if (Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).HasAlarmButton == false) {
            alarmButtonHint.setText("Тревожная кнопка не подключена. Для подключения нажмите на кнопку ниже");
            enableAlarmButton.setEnabled(true);
            enableAlarmButton.setVisibility(View.VISIBLE);
            alarmButton.setEnabled(false);
            alarmButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.gray_hint)));
        } else {
            alarmButton.setLongClickable(true);
            alarmButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    spinner.ShowDialog();
                    isSpinnerShows = true;
                    // The alarm goes to MAIN_DOMAIN while arm and disarm go to HIKVISION_API_IP;
                    // this address contains the text SendAlarmButton, which onPostExecute looks
                    // for to recognise the alarm's result.
                    Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "SendAlarmButton").buildUpon()
                            .appendQueryParameter("account", account)
                            .build();

                    try {
                        URL url = new URL(uri.toString());
                        new SendCommand().execute(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }

        armButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    
            //we create our url depending on what user wants to do: if he wants to arm or disarm.
                Uri uri = Uri.parse(Globals.HIKVISION_API_IP + "API/ArmDevice").buildUpon()
                        .appendQueryParameter("account", account)
                        .build();

                //execute our command
                try {
                    URL url = new URL(uri.toString());
                    new SendCommand().execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });

        disarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //we create our url depending on what user wants to do: if he wants to arm or disarm.
                Uri uri = Uri.parse(Globals.HIKVISION_API_IP + "API/DisarmDevice").buildUpon()
                        .appendQueryParameter("account", account)
                        .build();
    
                //execute our command
                try {
                    URL url = new URL(uri.toString());
                    new SendCommand().execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends one GET through a new Volley RequestQueue, and Volley delivers both listeners on the
     * main thread, so the toasts are shown directly. Any response body counts as success, and only
     * a Volley error shows the failure toast.
     */
    void clearAlarms(String url) {
        // Request a string response from the provided URL.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(HikvisionKeyfobActivity.this, "Запрос успешно отправлен!", Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HikvisionKeyfobActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Sends one GET off the main thread and reports the outcome as a single string: the request
     * URL itself on success, or the error message on failure, so onPostExecute tells command and
     * result apart by substring.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            // Starting from the URL text means a reply of True, or an empty body, returns the
            // address unchanged; for example, a successful alarm returns a string containing
            // SendAlarmButton.
            String response = urls[0].toString();
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                // The \\A delimiter matches only the start of input, so the whole body becomes one
                // token.
                scanner.useDelimiter("\\A");
                boolean hasInput = scanner.hasNext();
                // A body other than "True" is the server's refusal.
                if (hasInput && !scanner.next().equals("True")) {
                    response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Network failures, and error statuses that make getInputStream throw, end here
                // with the same message as a refused command.
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (isSpinnerShows) {
                spinner.DismissDialog();
                isSpinnerShows = false;
            }

            // Only the alarm has a success toast; a successful arm or disarm returns its URL,
            // matches neither check and shows nothing.
            if (s.contains("SendAlarmButton")) {
                Toast.makeText(getApplicationContext(), "ТРЕВОЖНЫЙ СИГНАЛ ОТПРАВЛЕН" + "\n" + "МЫ СКОРО ПРИЕДЕМ", Toast.LENGTH_LONG).show();
            }

            // Matches the word contained in the error message set in doInBackground, so a refused
            // command and a failed connection show the same toast.
            if (s.contains("ошибка")) {
                Toast.makeText(getApplicationContext(), "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку", Toast.LENGTH_LONG).show();
            }

        }
    }
}
