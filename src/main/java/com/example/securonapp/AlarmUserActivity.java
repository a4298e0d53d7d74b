package com.example.securonapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_user);
        getSupportActionBar().hide();
    }
}
