/*
 * Lets a signed-in user change their password and then forces a fresh sign-in. The submit handler
 * checks the entered old password against the one kept in the SECURON shared preferences. It also
 * compares the new password with its confirmation and with the old one. Only when all checks pass
 * does it build a ResetPassword URL and run SubmitNewPasswordRequest. That task makes the HTTP
 * call off the main thread and, on success, clears the stored credentials, data and theme before
 * opening LoginTabBar.
 */
package com.example.securonapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

public class ChangePasswordActivity extends AppCompatActivity {
    EditText etOldPassword;
    EditText etNewPassword;
    EditText etConfirmation;
    SharedPreferences sharedPrefs;
    TextView tvErrorText;
    View backButton;
    Button bSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().hide();

        etOldPassword = findViewById(R.id.change_password_old);
        etNewPassword = findViewById(R.id.change_password_new);
        etConfirmation = findViewById(R.id.change_password_confirm);
        backButton = findViewById(R.id.change_password_back_button);
        bSubmit = findViewById(R.id.change_password_submit);
        tvErrorText = findViewById(R.id.change_password_error_text);
        // Alpha 0 hides the error line while keeping its space in the layout. Each failed check
        // sets the text and makes the line visible again.
        tvErrorText.setAlpha(0);
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON", Context.MODE_PRIVATE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordActivity.super.onBackPressed();
            }
        });
        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Objects.isNull needs API level 24, so on older devices the keyboard is left
                // open.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    if (!Objects.isNull(getCurrentFocus())) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                // When no password is stored, the comparison is made against the literal text
                // "null". The checks run in order and only the first failure is shown.
                if (!etOldPassword.getText().toString().equals(sharedPrefs.getString("SECURON_APP_PASSWORD", "null"))) {
                    tvErrorText.setText("Старый пароль указан не верно!");
                    tvErrorText.setAlpha(1f);
                } else if (!etNewPassword.getText().toString().equals(etConfirmation.getText().toString())) {
                    tvErrorText.setText("Новый пароль и подтверждение не совпадают!");
                    tvErrorText.setAlpha(1f);
                } else if (etOldPassword.getText().toString().equals(etNewPassword.getText().toString())) {
                    tvErrorText.setText("Новый пароль не может совпадать со старым!");
                    tvErrorText.setAlpha(1f);
                } else {
                    try {
                        // Query values are percent-encoded so that characters like '&' or '#' reach the server intact
                        URL url = new URL(Globals.MAIN_DOMAIN + "ResetPassword?" + "account=" + Uri.encode(Globals.signInInfo.UserName) + "&newPassword=" + Uri.encode(etNewPassword.getText().toString()) + "&oldPassword=" + Uri.encode(etOldPassword.getText().toString()));
                        new SubmitNewPasswordRequest().execute(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs back on the main thread, which
     * is why the preference and UI changes are made there.
     */
    class SubmitNewPasswordRequest extends AsyncTask<URL, Void, Boolean> {
        @Override
        protected Boolean doInBackground(URL... urls) {
            Boolean success = false;
            HttpURLConnection urlConnection = null;
            try {
                // Success means only that the response stream opened. HttpURLConnection throws
                // IOException for error status codes such as 404 or 500, which leaves success
                // false.
                urlConnection = (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();
                Scanner s = new Scanner(in).useDelimiter("\\A");
                success = true;

                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            System.out.println(success);
            // Removing the username, password, data and theme keys means the login screen starts
            // with nothing saved. apply writes the change asynchronously.
            if (success) {
                SharedPreferences.Editor prefs = sharedPrefs.edit();
                prefs.remove("SECURON_APP_USERNAME");
                prefs.remove("SECURON_APP_PASSWORD");
                prefs.remove("SECURON_APP_DATA");
                prefs.remove("SECURON_THEME");
                prefs.apply();
                Intent intent = new Intent(ChangePasswordActivity.this, LoginTabBar.class);
                startActivity(intent);
            } else {
                // Every failure, from a network error to a rejected request, ends in this one
                // message.
                tvErrorText.setText("Не удалось изменить пароль.\nПроверьте корректность ввода текущего пароля или обратитесь в техническую поддержку");
                tvErrorText.setAlpha(1f);
            }
        }
    }
}
