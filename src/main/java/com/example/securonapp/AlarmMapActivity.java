package com.example.securonapp;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_map);
        getSupportActionBar().hide();
    }

    /**
     * Адрес по координатам через Geocoder; если его не найти, сами координаты текстом.
     */
    public static String getAddress(double latitude, double longitude, Context context) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()
                    && addresses.get(0).getAddressLine(0) != null)
                return addresses.get(0).getAddressLine(0);
        } catch (Exception ignored) {
        }
        return latitude + ", " + longitude;
    }
}
