/*
 * Lets the user send a friend's phone number and name to the service, or phone the manager
 * directly. The submit listener requires both fields to be non-empty, builds the
 * SendRecommendedPersonContactToManager URL with the number, the name and the signed-in user name,
 * and runs SendContactTask in the background. The task reports only whether the request finished
 * without an IOException; onPostExecute shows a matching toast and closes the activity either way.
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

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Scanner;

public class InviteAFriendActivity extends AppCompatActivity {

    View backButton;

    EditText phoneNumber;
    EditText name;

    Button submit;
    TextView call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_a_friend);
        getSupportActionBar().hide();

        phoneNumber = findViewById(R.id.et_ivite_a_friend_phone);
        name = findViewById(R.id.et_ivite_a_friend_name);
        submit = findViewById(R.id.b_invite_a_friend_submit);
        call = findViewById(R.id.b_invite_a_friend_call);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the name, so with both fields empty only the phone-number toast
                // appears.
                if (phoneNumber.getText().toString().length() == 0){
                    Toast.makeText(InviteAFriendActivity.this,
                            "Поле \"Номер телефона\" не может быть пустым",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (name.getText().toString().length() == 0){
                    Toast.makeText(InviteAFriendActivity.this,
                            "Поле \"Имя\" не может быть пустым",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // appendQueryParameter encodes each value, so spaces or a "+" in the entered text
                // reach the server as typed.
                Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "SendRecommendedPersonContactToManager")
                        .buildUpon()
                        .appendQueryParameter("phoneNumber", phoneNumber.getText().toString())
                        .appendQueryParameter("name", name.getText().toString())
                        .appendQueryParameter("user", Globals.signInInfo.UserName)
                        .build();

                // url stays null only if the built string cannot be parsed as a URL; that case
                // shows the generic error toast instead of starting the task.
                URL url = null;
                try {
                    url = new URL(uri.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if(url != null) {
                    new SendContactTask().execute(url);
                } else{
                    Toast.makeText(InviteAFriendActivity.this,
                            "Произошла неизвестная ошибка\nПожалуйста повторите попытку" +
                                    " входа позже",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dial = new Intent();
                // ACTION_CALL places the call directly rather than opening the dialer, which is
                // why the CALL_PHONE runtime permission is checked first.
                dial.setAction(Intent.ACTION_CALL);
                dial.setData(Uri.parse(MessageFormat.format("tel:{0}", Globals.signInInfo.Socials.ManagersNumber)));
                // Without the permission, this tap only requests it with request code 1 and places
                // no call.
                if (ContextCompat.checkSelfPermission(InviteAFriendActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(InviteAFriendActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);

                } else {
                    startActivity(dial);
                }
            }
        });

        backButton = findViewById(R.id.invite_a_friend_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteAFriendActivity.super.onBackPressed();
            }
        });

    }

    /**
     * Success means connecting and reading raised no IOException; the body's content is not
     * inspected.
     */
    class SendContactTask extends AsyncTask<URL, Void, Boolean> {

        @Override
        protected Boolean doInBackground(URL... url) {

            try {
                HttpURLConnection urlConnection = (HttpURLConnection)
                        url[0].openConnection();

                // getInputStream sends the request; with no method set, HttpURLConnection uses
                // GET.
                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    // The body is consumed but not kept.
                    scanner.next();
                }
                urlConnection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success){
                Toast.makeText(InviteAFriendActivity.this,
                        "Информация успешно отправлена!",
                        Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(InviteAFriendActivity.this,
                        "Не удалось отправить информацию, пожалуйста " +
                                "повторите попытку позже",
                        Toast.LENGTH_LONG).show();
            }

            // Returns to the page the user came from after either outcome, once the toast is shown.
            finish();
        }
    }
}
