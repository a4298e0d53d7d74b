/*
 * Shows a com.example.DetalizationActivity fragment inside this activity's detalization_fragment
 * container and adds a back button to the screen. The fragment is put in place with replace in
 * onCreate and committed at once. The back button performs the activity's default back navigation.
 */
package com.example.securonapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class DetalizationFragment extends AppCompatActivity {
    View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalization_fragment);
        getSupportActionBar().hide();
        Fragment fragment = new com.example.DetalizationActivity();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace discards anything already in the container, so a recreated activity still shows
        // a single instance.
        fragmentTransaction.replace(R.id.detalization_fragment, fragment);
        fragmentTransaction.commit();

        backButton = findViewById(R.id.detalization_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetalizationFragment.super.onBackPressed();
            }
        });
    }
}
