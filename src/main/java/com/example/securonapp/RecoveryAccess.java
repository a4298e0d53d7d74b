/*
 * Lets a user request a password reset by entering a contract number, and also offers a button
 * that places a phone call. The recovery button builds a URL from the domain and a userName
 * parameter, then runs SendCommand, which reads the whole response off the main thread and in
 * onPostExecute parses it into RecoveryAccessClass. A successful reset increments the static
 * Globals.PASSWORD_RECOVERY_COUNT and disables the button. onCreate checks that counter, so the
 * button stays disabled when the screen is reopened within the same process.
 */
package com.example.securonapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.securonapp.classes.RecoveryAccessClass;
import com.example.securonapp.classes.UriParameterClass;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class RecoveryAccess extends AppCompatActivity {

    View backButton;

    EditText account;
    Button recovery;
    Button call;

    TextView hintLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_access);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.recovery_access_back_button);
        account = findViewById(R.id.recovery_access_account);
        recovery = findViewById(R.id.recovery_access_recovery_button);
        call = findViewById(R.id.recovery_access_call_button);
        hintLabel = findViewById(R.id.recovery_access_hint_label);

        // A recovery already done in this process disables the button from the start and replaces
        // the hint; the counter is a static field, so it starts over when the process is
        // restarted.
        if (Globals.PASSWORD_RECOVERY_COUNT >= 1) {
            recovery.setEnabled(false);
            recovery.setBackgroundTintList(getColorStateList(R.color.gray_hint));

            hintLabel.setText("Вы уже восстанавливали пароль. " +
                    "Повторите попытку позже или свяжитесь с технической поддержкой");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoveryAccess.super.onBackPressed();
            }
        });

        recovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empty input is rejected; whitespace and any other text are sent unchanged.
                if (account.getText().toString().length() == 0) {
                    Toast.makeText(RecoveryAccess.this, "Введите номер договора", Toast.LENGTH_LONG).show();
                } else {
                    Globals globals = new Globals();
                    List<UriParameterClass> parameterClasses = new ArrayList<>();
                    parameterClasses.add(new UriParameterClass("userName", account.getText().toString()));
                    URL url = globals.CreateUrl(Globals.MAIN_DOMAIN + "PasswordRecovery", parameterClasses);
                    // Each click creates a new task because an AsyncTask instance can be executed
                    // only once.
                    SendCommand sendCommand = new SendCommand();
                    sendCommand.execute(url);
                }
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dial = new Intent();
                dial.setAction(Intent.ACTION_CALL);
                String number = "88000000000";
                dial.setData(Uri.parse(MessageFormat.format("tel:{0}", number)));
                // A call is placed only when the click comes while CALL_PHONE is already granted;
                // a click that triggers the permission request does not dial.
                if (ContextCompat.checkSelfPermission(RecoveryAccess.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RecoveryAccess.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    startActivity(dial);
                }
            }
        });
    }

    /**
     * Runs the request on a background thread and returns either the response body or an error
     * message; onPostExecute tells the two apart by searching for a lowercase word that the error
     * message contains.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... url) {
            // The URL text is the starting value and is returned unchanged when the stream has no
            // content.
            String response = url[0].toString();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url[0].openConnection();
                InputStream is = urlConnection.getInputStream();
                Scanner s = new Scanner(is);
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as a single token.
                s.useDelimiter("\\A");
                if (s.hasNext()) {
                    response = s.next();
                }
                urlConnection.disconnect();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // HttpURLConnection.getInputStream also throws IOException for HTTP error
                // statuses, so those responses end up with this message as well.
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }
        @Override
        protected void onPostExecute(String result) {
            // Any result containing that lowercase word, including a body sent by the server,
            // takes the error branch instead of being parsed.
            if (result.contains("ошибка")) {
                Toast.makeText(getApplicationContext(), "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку либо свяжитесь с технической поддержкой", Toast.LENGTH_LONG).show();
            } else {
                RecoveryAccessClass recoveryAccessClass = new Gson().fromJson(result, RecoveryAccessClass.class);
                // When Result is false, the counter and the button are left unchanged, so the user
                // can try again.
                if (recoveryAccessClass.Result) {
                    hintLabel.setText("Пароль успешно сброшен и отправлен на почту " + recoveryAccessClass.Email + ". Если вы не видите письмо во входящих, проверьте папку \"Спам\"");
                    Globals.PASSWORD_RECOVERY_COUNT++;
                    recovery.setEnabled(false);
                    recovery.setBackgroundTintList(getColorStateList(R.color.gray_hint));
                } else {
                    hintLabel.setText("Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку либо свяжитесь с технической поддержкой");
                }
            }
        }
    }
}
