/*
 * Collects a phone number and a name and submits them to the server as a new-client request. The
 * send button's listener requires a phone number and builds the request parameters, sending
 * address and objectType as empty strings. It turns them into a URL through Globals and hands that
 * URL to SendCommand. SendCommand performs the request off the UI thread and reads the whole body
 * as one string. Back on the UI thread, it shows a success toast only when that body is exactly
 * "True".
 */
package com.example.securonapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.classes.UriParameterClass;
import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class NewClientActivity extends AppCompatActivity {

    View backButton;
    Button send;
    EditText phoneNumber;
    EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_client);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.new_client_back_button);
        phoneNumber = findViewById(R.id.new_client_phone_number_editText);
        name = findViewById(R.id.new_client_name_editText);
        send = findViewById(R.id.new_client_send_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the phone number is checked; an empty name is still sent as an empty
                // parameter.
                if(phoneNumber.getText().toString().length() == 0) {
                    Toast.makeText(NewClientActivity.this, "Пожалуйста, введите ваш номер телефона", Toast.LENGTH_LONG).show();
                    return;
                }

                List<UriParameterClass> params = new ArrayList<UriParameterClass>();
                params.add(new UriParameterClass("phone", phoneNumber.getText().toString()));
                params.add(new UriParameterClass("name", name.getText().toString()));
                params.add(new UriParameterClass("address", ""));
                params.add(new UriParameterClass("objectType", ""));

                // The endpoint name is appended to Globals.MAIN_DOMAIN, and CreateUrl combines it
                // with the parameter list into the request URL.
                URL sendNewClientDataUrl = new Globals().CreateUrl(Globals.MAIN_DOMAIN + "SendNewClientData", params);
                // execute runs doInBackground on a background thread, so the network call stays
                // off the UI thread; onPostExecute then receives its return value on the UI
                // thread.
                new SendCommand().execute(sendNewClientDataUrl);
            }
        });
    }

    /**
     * Fetches the given URL and returns either the response body or an error message; urls[0] is
     * the only URL used.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String response = "";
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                InputStream in = urlConnection.getInputStream();
                // The "\\A" delimiter matches only the start of input, so next() returns the
                // entire body as one token; an empty body leaves response as "".
                Scanner s = new Scanner(in).useDelimiter("\\A");
                if (s.hasNext()) response = s.next();
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Returning a message rather than null gives onPostExecute a non-null string, and
                // since it is not "True" the failure toast is shown.
                return "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            String resultToShow = "Данные успешно отправлены. Наш менеджер свяжется с вами в течение нескольких минут";
            // Only the server's "True" is reported to the user as a successful submission.
            if(!s.equals("True"))
                resultToShow = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку либо свяжитесь с технической поддержкой";
            Toast.makeText(NewClientActivity.this, resultToShow, Toast.LENGTH_LONG).show();
        }
    }
}
