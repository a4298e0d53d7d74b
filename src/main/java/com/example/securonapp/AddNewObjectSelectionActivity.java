/*
 * Menu screen with two routes: one button opens NewAlarmUser, the other
 * AddNewMobileAppObjectActivity. The back control goes through the back dispatcher, so it behaves
 * like the system back press. Each start pushes a new screen and leaves this one on the back
 * stack.
 */
package com.example.securonapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class AddNewObjectSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_object_selection);
        getSupportActionBar().hide();

        //Back button listener
        findViewById(R.id.back).setOnClickListener(button -> getOnBackPressedDispatcher().onBackPressed());


        findViewById(R.id.add_family_alarm).setOnClickListener(v -> {
            startActivity(new Intent(AddNewObjectSelectionActivity.this, NewAlarmUser.class));
        });


        findViewById(R.id.add_new_object).setOnClickListener(v -> {
            startActivity(new Intent(AddNewObjectSelectionActivity.this, AddNewMobileAppObjectActivity.class));
        });

    }
}
