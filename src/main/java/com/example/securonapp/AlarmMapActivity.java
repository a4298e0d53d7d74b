/*
 * Shows where a family panic-button alarm came from. It reads coordinates, a name and an optional
 * alarm id from the launching intent, fills three labels, and turns the coordinates into an
 * address through getAddress. When an alarm id is present, it posts that id to
 * SetFamilyAlarmButtonAlarmSeen through Volley. Only a successful answer sends the local
 * someAlarmSeen broadcast; a failed one shows a toast and sends nothing.
 */
package com.example.securonapp;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.helpers.Globals;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Место тревоги семейной КТС: имя, адрес и координаты. Без extras открывается пустым. С alarmId
 * (непросмотренная тревога) сообщает серверу, что тревога просмотрена, и шлёт someAlarmSeen.
 */
public class AlarmMapActivity extends AppCompatActivity {

    TextView mapView, addressLabel, nameLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_map);
        getSupportActionBar().hide();

        findViewById(R.id.map_view_back).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        mapView = findViewById(R.id.alarm_map_view);
        addressLabel = findViewById(R.id.alarm_map_address);
        nameLabel = findViewById(R.id.alarm_map_name);

        Bundle extras = getIntent().getExtras();
        // Both keys must be present, because getDouble returns 0.0 for a missing key. Without this
        // check, a missing key would show the point 0, 0 instead of leaving the screen blank.
        if (extras == null || !extras.containsKey("latitute") || !extras.containsKey("longitute"))
            return;

        double latitude = extras.getDouble("latitute");
        double longitude = extras.getDouble("longitute");
        nameLabel.setText(extras.getString("name", ""));
        addressLabel.setText(getAddress(latitude, longitude, this));
        // Карта здесь - простая заглушка: показывает точку тревоги координатами
        mapView.setText(String.format(Locale.ROOT, "%.6f, %.6f", latitude, longitude));

        // Only an intent that carries alarmId marks anything as seen, so opening the map without
        // it sends no request.
        if (extras.containsKey("alarmId"))
            setAlarmSeen(extras.getInt("alarmId"));
    }

    /**
     * Отмечает тревогу просмотренной; после ответа список тревог перезагружается по someAlarmSeen.
     */
    void setAlarmSeen(int alarmId) {
        // Each call builds its own request queue. Volley runs both listeners on the main thread,
        // so the broadcast and the toast need no hand-off.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "SetFamilyAlarmButtonAlarmSeen",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The broadcast carries no alarm id, so receivers learn only that some
                        // alarm changed.
                        LocalBroadcastManager.getInstance(AlarmMapActivity.this).sendBroadcast(new Intent("someAlarmSeen"));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AlarmMapActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams becomes the form-encoded POST body, and the id is sent as its decimal
                // text; for example, 42 becomes "42".
                Map<String, String> params = new HashMap<>();
                params.put("alarmId", String.valueOf(alarmId));
                return params;
            }
        };

        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(request);
    }

    /**
     * Адрес по координатам через Geocoder; если его не найти, сами координаты текстом.
     */
    public static String getAddress(double latitude, double longitude, Context context) {
        try {
            // One result is enough because only its first address line is shown. Geocoder can
            // throw, for example without a backend service or for a latitude outside -90..90, and
            // every such exception falls through to the coordinate text.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()
                    && addresses.get(0).getAddressLine(0) != null)
                return addresses.get(0).getAddressLine(0);
        } catch (Exception ignored) {
        }
        // Double concatenation always uses a dot, whatever the locale, so 55.75 and 37.61 give
        // "55.75, 37.61". This is not the six-digit form used for the map label.
        return latitude + ", " + longitude;
    }
}
