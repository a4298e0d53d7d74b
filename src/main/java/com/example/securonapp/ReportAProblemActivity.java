/*
 * Sends a free-text problem report. The submit button rejects blank text, builds a GET URL to
 * SendProblemReport with the signed-in user name and the text as query parameters, and hands the
 * URL to SendReportTask. The task opens the connection off the main thread, reads the whole
 * answer, and reports only whether that worked. onPostExecute then clears the field on success or
 * shows a failure toast.
 */
package com.example.securonapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends the text of a problem, with the user name, to the server (SendProblemReport).
 */
public class ReportAProblemActivity extends AppCompatActivity {

    View backButton;

    EditText problemText;

    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_a_problem);
        getSupportActionBar().hide();

        problemText = findViewById(R.id.et_problem_text);
        submit = findViewById(R.id.b_problem_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim makes text made only of spaces or newlines count as empty. The text sent
                // below is the untrimmed one.
                if (problemText.getText().toString().trim().length() == 0){
                    Toast.makeText(ReportAProblemActivity.this,
                            "Опишите проблему",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // appendQueryParameter percent-encodes both values, so spaces, newlines and
                // Cyrillic in the report survive the query string. The user name comes from
                // Globals.signInInfo, which must be set.
                Uri uri = Uri.parse(Globals.MAIN_DOMAIN + "SendProblemReport")
                        .buildUpon()
                        .appendQueryParameter("user", Globals.signInInfo.UserName)
                        .appendQueryParameter("text", problemText.getText().toString())
                        .build();

                // The null branch is reached only when the URL constructor throws
                // MalformedURLException, and then no request is started.
                URL url = null;
                try {
                    url = new URL(uri.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if(url != null) {
                    new SendReportTask().execute(url);
                } else{
                    Toast.makeText(ReportAProblemActivity.this,
                            "Произошла неизвестная ошибка\nПожалуйста повторите попытку позже",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton = findViewById(R.id.report_a_problem_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportAProblemActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Success means the server answered without an error status.
     */
    class SendReportTask extends AsyncTask<URL, Void, Boolean> {

        @Override
        protected Boolean doInBackground(URL... url) {
            try {
                // Only the first URL is used, and the request is a GET because nothing sets
                // another method.
                HttpURLConnection urlConnection = (HttpURLConnection) url[0].openConnection();

                // getInputStream throws an IOException for an error status, and that is what turns
                // such an answer into false.
                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                // The \A delimiter makes the whole body a single token, so next reads the answer
                // through in one step; its content is ignored.
                scanner.useDelimiter("\\A");
                if (scanner.hasNext()) {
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
            // This runs on the main thread, so it can touch the text field. Clearing the field
            // keeps a second tap from resending the same report.
            if (success){
                problemText.setText("");
                Toast.makeText(ReportAProblemActivity.this,
                        "Сообщение отправлено. Спасибо!",
                        Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(ReportAProblemActivity.this,
                        "Не удалось отправить сообщение, пожалуйста повторите попытку позже",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
