/*
 * Lets an alarm account send a panic signal. A tap on the big image checks the fine-location
 * permission and takes the phone's last known fix from GPS or the network. It then posts the
 * account id with latitude and longitude to SendFamilyAlarmButtonAlarm while a LoadingSpinner
 * blocks the screen, and shows the server's JSON answer, read as a ServerResponse, in a dialog.
 * Another control dials the main account's number once the call permission is granted, and a third
 * opens SignOutActivity. Account data comes from Globals.signInInfo through details(), so it must
 * be filled before any of these taps.
 */
package com.example.securonapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AlarmAccount;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Главный экран тревожного аккаунта (семейная КТС): большая кнопка отправляет тревогу с последним
 * известным местом телефона основному аккаунту; звонок на основной номер; выход.
 */
public class AlarmUserActivity extends AppCompatActivity {

    LoadingSpinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_user);
        getSupportActionBar().hide();

        Globals.signInInfoCorrupt(this);
        // There is one spinner per screen; its showing flag keeps repeated taps from stacking
        // progress dialogs while a request runs.
        spinner = new LoadingSpinner(this);

        findViewById(R.id.imageView).setOnClickListener(v -> sendAlarm());

        // ACTION_CALL needs CALL_PHONE: without it the tap only asks for the permission.
        findViewById(R.id.call_layout).setOnClickListener(v -> {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The number is read at tap time, so it follows whatever sign-in data Globals holds at
            // that moment.
            callIntent.setData(Uri.parse(MessageFormat.format("tel:{0}", details().MainPhoneNumber)));

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 tells this request apart from the location request, which uses
                // code 2, in any permission result callback.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 1);
            } else {
                startActivity(callIntent);
            }
        });

        findViewById(R.id.signout).setOnClickListener(v -> startActivity(new Intent(this, SignOutActivity.class)));
    }

    private AlarmAccount details() {
        // This is read on every use rather than kept in a field, so the phone number and the id
        // both come from the current sign-in data. A null Globals.signInInfo throws here.
        return Globals.signInInfo.AlarmAccountDetails;
    }

    /**
     * Последнее известное место: GPS, затем сеть; null, если его нет.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // GPS goes first, and the network provider is asked only when GPS is off or has no stored
        // fix. A disabled provider is skipped rather than queried. The result is the stored last
        // fix, so it can be of any age.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (location == null && locationManager.isProviderEnabled(provider))
                location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    /**
     * Без разрешения на геолокацию только запрашивает его.
     */
    void sendAlarm() {
        // Only the fine permission is checked. A user who granted just coarse location is asked
        // again and nothing is sent; the alarm goes out on the next tap after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
            return;
        }
        Location location = lastKnownLocation();
        // With no fix from either provider, the user is told to turn on location and no request is
        // made, so the spinner never appears.
        if (location == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Не удалось определить местоположение")
                    .setMessage("Включите геолокацию и повторите попытку")
                    .setPositiveButton("Понятно", (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }

        // The spinner is shown only after every early return, so each path that shows it ends in
        // one of the two listeners that dismiss it.
        spinner.ShowDialog();
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "SendFamilyAlarmButtonAlarm",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        spinner.DismissDialog();
                        // Ok picks the dialog title and Message is shown as it is.
                        ServerResponse serverResponse = new Gson().fromJson(response, ServerResponse.class);
                        new AlertDialog.Builder(AlarmUserActivity.this)
                                .setTitle(serverResponse.Ok ? "Успех" : "Ошибка")
                                .setMessage(serverResponse.Message)
                                .setPositiveButton("Понятно", (dialog, which) -> dialog.dismiss())
                                .show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is dismissed before the toast, so a failed request never leaves the
                // screen blocked.
                spinner.DismissDialog();
                Toast.makeText(AlarmUserActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("alarmUserId", String.valueOf(details().Id));
                // The coordinates come from the fix captured above and are sent as Double text,
                // for example "55.7". The id is read when Volley builds the body.
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
                return params;
            }
        };

        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(request);
    }
}
