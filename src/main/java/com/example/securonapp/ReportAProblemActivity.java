package com.example.securonapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ReportAProblemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_a_problem);
        getSupportActionBar().hide();
    }
}
