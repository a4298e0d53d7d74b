package com.example;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.Payment_page;
import com.example.securonapp.R;

public class PaymentScreen extends AppCompatActivity {
    View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_screen);

        getSupportActionBar().hide();

        // Adds a Payment_page into payment_container on the first onCreate; a re-created screen
        // gets its page back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.payment_container, new Payment_page()).commit();

        back = findViewById(R.id.payment_back_button);

        // The header button behaves like the system back button.
        back.setOnClickListener(view -> super.onBackPressed());
    }
}
