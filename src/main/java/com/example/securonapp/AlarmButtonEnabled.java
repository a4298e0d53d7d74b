/*
 * Holds the alarm button for the selected object. A long press shows a spinner and sends the
 * account to SendAlarmButton through SendAlarmSignal. Its onPostExecute dismisses the spinner,
 * then either toasts a failure or replaces the on-screen text. Success means only that opening the
 * response stream did not throw; the body is never read.
 */
package com.example.securonapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AlarmButtonEnabled extends AppCompatActivity {

    View backButton;
    ImageView alarmButton;
    TextView alarmText;
    String position;
    LoadingSpinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_button_enabled);
        getSupportActionBar().hide();

        spinner = new LoadingSpinner(this);

        backButton = findViewById(R.id.alarm_button_enabled_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String account = Globals.CURRENT_OBJECT_SELECTED.Account;

        alarmButton = findViewById(R.id.alarm_button_enabled_alarm_button);
        alarmButton.setLongClickable(true);

        alarmButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The spinner stays up until SendAlarmSignal's onPostExecute dismisses it.
                spinner.ShowDialog();

                Uri uri = Uri
                        .parse(Globals.MAIN_DOMAIN + "SendAlarmButton")
                        .buildUpon()
                        .appendQueryParameter("account", account)
                        .build();

                URL alarmButtonUrl = null;
                try {
                    alarmButtonUrl = new URL(uri.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // The task starts only when the URL was built.
                if (alarmButtonUrl != null) {
                    new SendAlarmSignal().execute(alarmButtonUrl);
                }
                // Returning false marks the long press as not consumed.
                return false;
            }
        });


        alarmText = findViewById(R.id.alarm_button_enabled_alarm_text);

    }


    class SendAlarmSignal extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            HttpURLConnection urlConnection = null;
            // Any non-null value marks success here; the catch below replaces it with null.
            String response = "Тревожная кнопка успешно отправлена";
            try{
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                // Opening the input stream performs the request; HttpURLConnection throws an
                // IOException for connection failures and HTTP error statuses, and that exception
                // decides the outcome.
                urlConnection.getInputStream();

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }

            // null means the signal was not sent; onPostExecute sets the on-screen text itself.
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before the outcome check, so the spinner closes on both success and
            // failure.
            spinner.DismissDialog();
            if (s == null) {
                Toast.makeText(AlarmButtonEnabled.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                return;
            }
            alarmText.setText("СИГНАЛ ОТПРАВЛЕН.\nМЫ СКОРО ПРИЕДЕМ.");
        }
    }

}
