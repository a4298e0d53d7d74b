package com.example.securonapp;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Standalone version of the count request. It holds the activity to reach its package-private
 * fields.
 */
class AlarmButtonAmountTask extends AsyncTask<URL, Void, String> {
    final AlarmButtonDisabled activity;

    // Нужно для доступа к полям класса AlarmButtonDisabled
    AlarmButtonAmountTask(AlarmButtonDisabled activity) {
        this.activity = activity;
    }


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
        // The count may come with a trailing newline.
        if (s != null) s = s.trim();
        if ("0".equals(s)) {
            activity.sendRequestButton.setEnabled(false);
            activity.sendRequestButton.setText("Невозможно подключить опцию");
            activity.sendRequestButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.gray, null));
            activity.sendRequestButton.setTextColor(activity.getColor(R.color.gray_hint));
        }

        // Any non-null body is parsed as the count. A body that is not an integer leaves the
        // amount as it was.
        if (s != null) {
            try {
                activity.alarmButtonAmount = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
