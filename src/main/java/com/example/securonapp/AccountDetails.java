/*
 * Shows one account from the signed-in user's list, chosen by the "POSITION" extra, and offers
 * either sending an alarm or a path to request enabling one. onCreate reads the account record
 * from Globals.signInInfo, puts its Account in the action bar title, then removes the views that
 * don't apply. When HasAlarmButton is true, a long press on the alarm image sends a GET to
 * SendAlarmButton through SendAlarmSignal. Otherwise a click opens EnableAlarmButton for the same
 * position. The spinner field links the two halves: the long-press handler shows it and
 * SendAlarmSignal.onPostExecute dismisses it.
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
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AccountDetails extends AppCompatActivity {

    String position;
    TextView hasAlarmButtonText;
    Button enableAlarmButton;
    Button alarmButtonImage;
    TextView alarmButtonHintText;

    LoadingSpinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);


        // position stays a String and is parsed with Integer.valueOf at each use. A missing or
        // non-numeric extra, or an index outside AccountInfos, makes onCreate throw.
        position = getIntent().getStringExtra("POSITION");
        String account = Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).Account;

        //Set header title
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; together with setHomeButtonEnabled it lets the home icon act as
        // navigation.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(account);

        hasAlarmButtonText = findViewById(R.id.is_alarm_button_enabled_text);

        enableAlarmButton = findViewById(R.id.enable_alarm_button);

        alarmButtonImage = findViewById(R.id.alarm_button_image);

        alarmButtonHintText = findViewById(R.id.alarm_button_text_hint);


        // Only one set of controls survives: the views of the other branch are detached from their
        // parent, so they neither draw nor take layout space.
        if (Globals.signInInfo.AccountInfos.get(Integer.valueOf(position)).HasAlarmButton == true) {
            hasAlarmButtonText.setText("Тревожная кнопка подключена");
            ((ViewManager) enableAlarmButton.getParent()).removeView(enableAlarmButton);

            alarmButtonImage.setLongClickable(true);
            alarmButtonImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new spinner is made on each long press and kept in the field so that
                    // onPostExecute dismisses this same dialog.
                    spinner=new LoadingSpinner(AccountDetails.this);
                    spinner.ShowDialog();

                    // The Uri builder encodes the account as a query value, e.g. account "12 34"
                    // becomes ?account=12%2034 after MAIN_DOMAIN + "SendAlarmButton".
                    Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "SendAlarmButton").buildUpon()
                            .appendQueryParameter("account", account)
                            .build();

                    URL url = null;
                    try {
                        url = new URL(uri.toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (url != null)
                        new SendAlarmSignal().execute(url);

                    // Returning false reports the long press as not consumed to the view's touch
                    // handling.
                    return false;
                }
            });

        } else {
            hasAlarmButtonText.setText("Тревожная кнопка не подключена");
            ((ViewManager) alarmButtonImage.getParent()).removeView(alarmButtonImage);
            ((ViewManager) alarmButtonHintText.getParent()).removeView(alarmButtonHintText);

            enableAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountDetails.this, EnableAlarmButton.class);
                    // The position string is forwarded unchanged so EnableAlarmButton looks up the
                    // same AccountInfos entry.
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Vibrates for 300 ms. API 26 (O) and later take a VibrationEffect; older releases use the
     * duration-only overload.
     */
    private void Vibrate(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        }
    }

    /**
     * Only opening the response stream matters here; the body is never read. Any IOException,
     * including an HTTP error status raised by getInputStream, yields null; otherwise a fixed
     * success message is returned.
     */
    class SendAlarmSignal extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();

                urlConnection.getInputStream();
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return "Тревожная кнопка успешно отправлена";
        }

        @Override
        protected void onPostExecute(String s) {
            // null: the signal was not sent.
            if (s == null) {
                spinner.DismissDialog();
                Toast.makeText(AccountDetails.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                return;
            }

            // On success the phone vibrates, the dialog closes and BottomMenuMain is started; the
            // message text itself is never displayed.
            Vibrate();
            spinner.DismissDialog();

            Intent i = new Intent(AccountDetails.this, BottomMenuMain.class);
            startActivity(i);

        }
    }
}
