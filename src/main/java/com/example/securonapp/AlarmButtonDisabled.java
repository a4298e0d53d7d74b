/*
 * Lets the user request the alarm button option for the selected object. onCreate starts
 * AlarmButtonAmountTask, which reaches into this activity to disable sendRequestButton when the
 * server answers "0" and to store a parsed answer in alarmButtonAmount. Tapping the button sends
 * the account, the stored amount and the picked start date to SendRequestToEnableAlarmButton
 * through EnableAlarmButtonRequest, which reports the outcome by vibration and toast. The amount
 * sent is whatever has been stored at tap time, 0 until AlarmButtonAmountTask has parsed a reply.
 */
package com.example.securonapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class AlarmButtonDisabled extends AppCompatActivity {

    DatePicker dpEnableAlarmButtonFrom;
    /**
     * Package-visible because AlarmButtonAmountTask changes its enabled state, text and colors
     * directly.
     */
    Button sendRequestButton;
    /**
     * Written only by AlarmButtonAmountTask.onPostExecute and read by the button's click handler;
     * as an int field it starts at 0.
     */
    int alarmButtonAmount;
    View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_button_disabled);
        getSupportActionBar().hide();
        // Checking sharedPreferences values
        if (Globals.signInInfoCorrupt(this)) {
            startActivity(new Intent(AlarmButtonDisabled.this, LoginTabBar.class));
        }

        // Account of the object picked elsewhere in the app; both requests send it.
        String account = Globals.CURRENT_OBJECT_SELECTED.Account;

        backButton = findViewById(R.id.alarm_button_disabled_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        dpEnableAlarmButtonFrom = findViewById(R.id.dp_enable_alarm_button_from);
        sendRequestButton = findViewById(R.id.request_to_enable_alarm_button);


        // Days before today cannot be picked; the minimum sits one second in the past, so the
        // current moment stays inside the allowed range.
        dpEnableAlarmButtonFrom.setMinDate(System.currentTimeMillis() - 1000);


        // Checking if user can get alarm button
        try {
            // Runs on a background thread; the button's state and the stored amount change only
            // when AlarmButtonAmountTask's onPostExecute runs.
            URL url = new URL(Globals.MAIN_DOMAIN + "GetAmountOfAlarmButton?account=" + account);
            new AlarmButtonAmountTask(this).execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Sends the request for the picked date with the price read by AlarmButtonAmountTask.
        sendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFrom = GetCorrectRussianDateFromDatePicker(dpEnableAlarmButtonFrom);

                // Uri.Builder encodes each query value; amount is the stored count as decimal
                // text.
                Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "SendRequestToEnableAlarmButton").buildUpon()
                        .appendQueryParameter("account", account)
                        .appendQueryParameter("amount", String.valueOf(alarmButtonAmount))
                        .appendQueryParameter("dateFrom", dateFrom)
                        .build();

                try {
                    new EnableAlarmButtonRequest().execute(new URL(uri.toString()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Returns correct string represented dd.mm.yyyy date with 0 if needed
    private String GetCorrectRussianDateFromDatePicker(DatePicker datePicker) {
        // Day and month get a leading zero below 10, e.g. day 5 with getMonth() 2 gives "05" and
        // "03"; the year is used as returned.
        String day, month;
        int dayInt = datePicker.getDayOfMonth();
        if (dayInt < 10) {
            day = "0" + String.valueOf(dayInt);
        } else {
            day = String.valueOf(dayInt);
        }
        // DatePicker months are zero-based
        int monthInt = datePicker.getMonth() + 1;
        if (monthInt < 10) {
            month = "0" + String.valueOf(monthInt);
        } else {
            month = String.valueOf(monthInt);
        }
        return day + "." + month + "." + datePicker.getYear();
    }


    /**
     * One 300 ms pulse, using VibrationEffect from API 26 on and the older long-argument call
     * below it.
     */
    private void Vibrate(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        }
    }

    /**
     * Reads the whole response like AlarmButtonAmountTask, but only disables the button on "0"; it
     * neither trims the body nor stores an amount.
     */
    class GetAmountOfAlarmButton extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            HttpURLConnection urlConnection = null;
            String response = null;
            try{
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                // "\\A" matches only at the start of input, so next() returns the entire stream as
                // one token; an empty body leaves response null, as does an IOException.
                scanner.useDelimiter("\\A");
                if(scanner.hasNext()) response = scanner.next();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Exact match only, so a body such as "0\n" does not disable the button here.
            if("0".equals(s)){
                sendRequestButton.setEnabled(false);
                sendRequestButton.setText("Невозможно подключить опцию");
                sendRequestButton.setBackgroundTintList(getResources().getColorStateList(R.color.gray, null));
                sendRequestButton.setTextColor(getColor(R.color.gray_hint));
            }
        }
    }


    /**
     * Uses the same whole-body read as GetAmountOfAlarmButton. onPostExecute vibrates and shows
     * the confirmation only when an answer came.
     */
    class EnableAlarmButtonRequest extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            HttpURLConnection urlConnection = null;
            String response = null;
            try{
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");
                if(scanner.hasNext()) response = scanner.next();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // No answer: the request failed or the server refused it.
            if (s == null) {
                Toast.makeText(AlarmButtonDisabled.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                return;
            }
            // Any non-null body counts as success; its content is not examined.
            Vibrate();
            Toast.makeText(AlarmButtonDisabled.this, "Запрос на подключение успешно отправлен. Наши операторы свяжутся с вами в ближайшее время", Toast.LENGTH_LONG).show();
        }
    }

}
