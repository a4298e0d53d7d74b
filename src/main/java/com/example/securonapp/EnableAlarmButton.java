/*
 * Lets the user request enabling the alarm button for one account, chosen by the "POSITION" extra.
 * onCreate hides the action bar, limits the date picker to today onward and starts
 * GetAmountOfAlarmButton, whose reply shows the price and stores it in alarmButtonAmount. The send
 * button formats the picked date and passes account, amount and date to
 * SendRequestToEnableAlarmButton through EnableAlarmButtonRequest. A non-null reply vibrates and
 * opens LoginTabBar.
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

public class EnableAlarmButton extends AppCompatActivity {

    ImageView backButton;
    DatePicker dpEnableAlarmButtonFrom;
    Button sendRequestButton;
    TextView enableAlarmButtonAmount;
    int alarmButtonAmount;
    String position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_alarm_button);

        getSupportActionBar().hide();

        backButton = findViewById(R.id.enable_alarm_button_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dpEnableAlarmButtonFrom = findViewById(R.id.dp_enable_alarm_button_from);
        sendRequestButton = findViewById(R.id.request_to_enable_alarm_button);
        enableAlarmButtonAmount = findViewById(R.id.enable_alarm_button_amount);

        // The limit is one second before now, so the earliest selectable day is today, or
        // yesterday during the first second after midnight.
        dpEnableAlarmButtonFrom.setMinDate(System.currentTimeMillis() - 1000);

        Intent intent = getIntent();
        position = intent.getStringExtra("POSITION");
        // Same lookup as in AccountDetails: the position string indexes
        // Globals.signInInfo.AccountInfos and throws if it is missing or out of range.
        String account = Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).Account;

        URL url = null;
        try {
            url = new URL(Globals.MAIN_DOMAIN + "GetAmountOfAlarmButton?account=" + account);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            new GetAmountOfAlarmButton().execute(url);
        }

        // A click can come before GetAmountOfAlarmButton has finished; alarmButtonAmount then
        // still holds its default 0, and 0 is what gets sent.
        sendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFrom = GetCorrectRussianDateFromDatePicker(dpEnableAlarmButtonFrom);


                // Each value is query-encoded by the builder, giving
                // ...?account=<account>&amount=<price>&dateFrom=<dd.MM.yyyy>.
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

    // Formats the picked date as dd.MM.yyyy
    private String GetCorrectRussianDateFromDatePicker(DatePicker picker) {
        // Day and month are padded to two digits and the year is left as is: day 5 with getMonth 9
        // gives "05.10." followed by the year.
        int tempDay = picker.getDayOfMonth();
        String day =  tempDay < 10 ? "0" + String.valueOf(tempDay) : String.valueOf(tempDay);
        // DatePicker months are zero-based
        int tempMonth = picker.getMonth() + 1;
        String month =  tempMonth < 10 ? "0" + String.valueOf(tempMonth) : String.valueOf(tempMonth);
        String year =  String.valueOf(picker.getYear());
        return day + "." + month + "." + year;
    }

    private void Vibrate(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        }
    }

    class GetAmountOfAlarmButton extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            String s = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    s = scanner.next();
                }

                urlConnection.disconnect();


            } catch (IOException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            // A failed request or an empty body leaves the screen as it is.
            if (s == null) return;
            // Trimming lets a reply such as "0\n" compare equal to "0" and parse as an int.
            s = s.trim();
            // A price of exactly "0" disables the picker and the button and grays the button out;
            // any other reply, numeric or not, leaves both enabled.
            if (s.equals("0")) {
                dpEnableAlarmButtonFrom.setEnabled(false);
                sendRequestButton.setEnabled(false);
                sendRequestButton.setText("Невозможно подключить опцию");
                sendRequestButton.setBackgroundTintList(getResources().getColorStateList(R.color.gray, null));
            }
            // The text is shown even when parsing fails; alarmButtonAmount then keeps its previous
            // value, 0 at first.
            enableAlarmButtonAmount.setText(s + " руб.");
            try {
                alarmButtonAmount = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any non-empty body counts as success and its content is not examined; an empty body gives
     * null just like a failed connection.
     */
    class EnableAlarmButtonRequest extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            String s = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    s = scanner.next();
                }

                urlConnection.disconnect();


            } catch (IOException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            // No answer: the request failed or the server refused it.
            if (s == null) {
                Toast.makeText(EnableAlarmButton.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                return;
            }
            Vibrate();

            // Success opens LoginTabBar rather than going back to the account screen.
            Intent i = new Intent(EnableAlarmButton.this, LoginTabBar.class);
            startActivity(i);
        }
    }
}
