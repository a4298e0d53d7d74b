/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken keeps the device token in the "SECURON"
 * preferences and in Globals, and onMessageReceived later reads it back from there. Each incoming
 * message first re-fetches the user's data from the checkuser endpoint with the stored user name,
 * password and token, and saves the JSON both as the global SignInInfo and as the SECURON_APP_DATA
 * preference. It then tells the home, events, gallery and objects screens to reload through local
 * broadcasts. A message whose data type is "CRITICAL" opens the alarm map screen and posts a
 * high-priority notification with its own sound, and any other message posts an ordinary
 * notification built from its notification title and body.
 */
package com.example.securonapp.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.Securonapp;
import com.example.securonapp.AlarmMapActivity;
import com.example.securonapp.LoginTabBar;
import com.example.securonapp.R;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

public class FirebaseTokenService extends FirebaseMessagingService {

    /**
     * Reassigned from the application context in each callback and in SignInTask.onPostExecute, so
     * every use fetches the "SECURON" file afresh.
     */
    SharedPreferences sharedPrefs;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        sharedPrefs = getApplicationContext().getSharedPreferences(
                "SECURON",
                Context.MODE_PRIVATE);

        // apply saves asynchronously, while Globals.DEVICE_TOKEN makes the new value visible in
        // memory right away.
        sharedPrefs.edit()
                .putString("SECURON_APP_TOKEN", token)
                .apply();
        Globals.DEVICE_TOKEN = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON", Context.MODE_PRIVATE);

        // The credentials and token are read from preferences, and SignInTask later moves this
        // whole query into a POST body.
        Uri builtUri = Uri.parse(Globals.MAIN_DOMAIN + "checkuser").buildUpon()
                .appendQueryParameter("userName", sharedPrefs.getString("SECURON_APP_USERNAME", null))
                .appendQueryParameter("password", sharedPrefs.getString("SECURON_APP_PASSWORD", null))
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("deviceToken", sharedPrefs.getString("SECURON_APP_TOKEN", null))
                .build();

        try {
            URL url = new URL(builtUri.toString());
            // doInBackground is called directly, so the request runs synchronously on the thread
            // delivering this message, and onPostExecute is not invoked; the lines below do its
            // saving instead.
            String signInResults = new SignInTask().doInBackground(url);
            // Keep the current data when the request failed
            if (signInResults != null) {
                Globals.signInInfo = new Gson().fromJson(signInResults, SignInInfo.class);

                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

                sharedPrefsEditor.putString("SECURON_APP_DATA", signInResults);

                sharedPrefsEditor.apply();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The four refresh broadcasts go out whether or not the fetch above succeeded, and each
        // carries only its action name.
        Intent ntfnRecreate = new Intent("homeBroadcaster");
        //send broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ntfnRecreate);

        ntfnRecreate = new Intent("eventsBroadcaster");
        //send broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ntfnRecreate);

        ntfnRecreate = new Intent("galleryBroadcaster");
        //send broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ntfnRecreate);

        ntfnRecreate = new Intent("objectsBroadcaster");
        //send broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ntfnRecreate);

        // Objects.equals tolerates a missing "type" key, so such a message takes the ordinary
        // branch.
        if(Objects.equals(remoteMessage.getData().get("type"), "CRITICAL")){
            NotificationManager myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later, the older "my_channel_id_02" channel is removed if it
                // still exists, and "my_channel_id_03" is created with the alarm sound. A
                // channel's sound is fixed once the channel exists, so re-creating it on later
                // messages does not change its settings.
                if (myNotificationManager.getNotificationChannel("my_channel_id_02") != null) {
                    myNotificationManager.deleteNotificationChannel("my_channel_id_02");
                }
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_03", "Семейная КТС", importance);
                notificationChannel.setDescription("Настройки уведомлений");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.red);
                notificationChannel.setVibrationPattern(new long[]{0, 400});
                notificationChannel.enableVibration(true);

                AudioAttributes.Builder attrs = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION);

                notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarmpush), attrs.build());
                myNotificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder myNotificationBuilder = new NotificationCompat.Builder(FirebaseTokenService.this, "my_channel_id_03");

            Intent myIntent = new Intent(this, LoginTabBar.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The later setAutoCancel(true) overrides the earlier false, so tapping dismisses the
            // notification. The LoginTabBar intent set here is replaced by the setContentIntent
            // call further down.
            myNotificationBuilder.setAutoCancel(false).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_notification_icon).setTicker("Hearty365")
                    .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarmpush))
                    .setContentTitle(remoteMessage.getData().get("title")).setContentText(remoteMessage.getData().get("body"))
                    .setContentIntent(resultPendingIntent)
                    .setContentInfo("Info");

            // Each coordinate stays 0.0 when its "longitute" or "latitude" key is missing from the
            // data. A value that is present but not numeric makes parseDouble throw
            // NumberFormatException.
            double longitude = 0.0;
            if(!Objects.equals(remoteMessage.getData().get("longitute"), null)){
                longitude = Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("longitute")));
            }
            double latitude = 0.0;
            if(!Objects.equals(remoteMessage.getData().get("latitude"), null)){
                latitude = Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("latitude")));
            }
            String alarmUserName = "";
            if(!Objects.equals(remoteMessage.getData().get("alarmUserName"), null)){
                alarmUserName = Objects.requireNonNull(remoteMessage.getData().get("alarmUserName"));
            }

            // The map screen receives the values under "latitute", "longitute" and "name", and it
            // starts at once instead of waiting for a tap. If it fails to start, the failure is
            // logged and the notification is still posted.
            Intent intent = new Intent(this, AlarmMapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitute", latitude);
            bundle.putDouble("longitute", longitude);
            bundle.putString("name", alarmUserName);

            intent.putExtras(bundle);

            try {
                startActivity(intent);
            }
            catch (Exception e) {
                Log.e("START GEO ACTIVITY", e.toString());
            }

            // These flags are added after startActivity, so they affect only the PendingIntent
            // built from this same Intent below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code is a random number from 0 to 99, so successive alerts usually get
            // separate PendingIntents with their own extras instead of sharing one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    (int) (Math.random() * 100), // Request code
                    intent,
                    PendingIntent.FLAG_IMMUTABLE // Flags
            );

            myNotificationBuilder.setContentIntent(pendingIntent);

            // The fixed id 3 means a new critical alert replaces one still shown. Ordinary
            // messages use id 1 the same way, so the two kinds do not replace each other.
            myNotificationManager.notify(3, myNotificationBuilder.build());
        }
        else{
            NotificationManager myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Channel "my_channel_id_01" uses the default sound, and creating it again on each
                // message leaves an existing channel's settings unchanged.
                NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_01", "Уведомления SECURON", importance);
                notificationChannel.setDescription("Настройки уведомлений");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.red);
                notificationChannel.setVibrationPattern(new long[]{0, 200});
                notificationChannel.enableVibration(true);
                myNotificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder myNotificationBuilder = new NotificationCompat.Builder(FirebaseTokenService.this, "my_channel_id_01");

            Intent myIntent = new Intent(this, LoginTabBar.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The title and body come from the message's notification payload, not from its data
            // map as in the critical branch.
            myNotificationBuilder.setAutoCancel(false).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_notification_icon).setTicker("Hearty365")
                    .setAutoCancel(true).setContentTitle(remoteMessage.getNotification().getTitle()).setContentText(remoteMessage.getNotification().getBody())
                    .setContentIntent(resultPendingIntent)
                    .setContentInfo("Info");

            myNotificationManager.notify(1, myNotificationBuilder.build());
        }

        super.onMessageReceived(remoteMessage);
    }

    /**
     * Posts the checkuser request and returns the raw response body. It returns null when the
     * connection or the read throws IOException, or when the body is empty. onPostExecute runs
     * only when the task is executed, and it stores a non-null result the same way
     * onMessageReceived does.
     */
    public class SignInTask extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            // Only the first URL is used, and its query string becomes the request body.
            URL url = urls[0];
            String signInResults = null;
            try {
                // The query goes as a form body of a POST, keeping the password out of the address
                HttpURLConnection connection = (HttpURLConnection) new URL(url, url.getPath()).openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // With doOutput set, writing to the output stream makes HttpURLConnection send a
                // POST. The query was percent-encoded by Uri.Builder, so getBytes yields plain
                // ASCII.
                connection.setDoOutput(true);
                connection.getOutputStream().write(url.getQuery().getBytes());
                InputStream inputStream = connection.getInputStream();
                Scanner scanner = new Scanner(inputStream);
                // Read the whole response body as one token
                scanner.useDelimiter("\\A");
                if (scanner.hasNext()) {
                    signInResults = scanner.next();
                }
                connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return signInResults;
        }

        @Override
        protected void onPostExecute(String signInResults){
            // Keep the current data when the request failed
            if (signInResults == null)
                return;
            Globals.signInInfo = new Gson().fromJson(signInResults, SignInInfo.class);

            sharedPrefs = Securonapp.getAppContext().getSharedPreferences(
                    "SECURON",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            sharedPrefsEditor.putString("SECURON_APP_DATA", signInResults);

            sharedPrefsEditor.apply();
        }
    }
}
