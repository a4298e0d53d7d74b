/*
 * Builds a list of payment-method buttons and hands the user's choice back to the screen that
 * opened it. onCreate loads the layout, caches the views, fills the list, then wires the back
 * button. Each button stores a code in the shared Globals.CURRENT_PAYMENT_METHOD_ID, sends a local
 * "paymentMethodChanged" broadcast and closes the screen. The list holds the SBP entry (code
 * 1000), then one entry per bound card (code is its index in the card list) when sign-in info has
 * auto-payment data, and finally the generic card entry (code 1001).
 */
package com.example.securonapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.securonapp.classes.AutoPaymentBindedCard;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;

public class PaymentMethodsActivity extends AppCompatActivity {
    View back;
    LinearLayout paymentWaysLayout;

    private void initializeElements(){
        back = findViewById(R.id.payment_methods_back_button);
        paymentWaysLayout = findViewById(R.id.payment_ways_linearLayout);
    }

    private void prepareScene(){
        LayoutInflater inflater = LayoutInflater.from(this);

        View paymentMethod = inflater.inflate(R.layout.reuse_payment_way_button, null);
        MaterialButton paymentMethodButton = paymentMethod.findViewById(R.id.payment_method);
        Drawable paymentMethodImage = ContextCompat.getDrawable(this, R.drawable.ic_sbp);
        paymentMethodButton.setIcon(paymentMethodImage);
        paymentMethodButton.setText("СБП\nСистема быстрых платежей");
        paymentMethodButton.setOnClickListener(v -> {
            Globals.CURRENT_PAYMENT_METHOD_ID = 1000;
            Intent intent = new Intent("paymentMethodChanged");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // The order matters: the id is stored before the broadcast because the receiver reads
            // the global to redraw, and the screen closes last.
            super.onBackPressed();
        });
        paymentWaysLayout.addView(paymentMethod);
        addDivider(inflater);

        // Both checks are needed because the loop reads AutoPaymentInfo.Cards directly.
        if(Globals.signInInfo.HaveAutoPayment && Globals.signInInfo.AutoPaymentInfo != null)
        {
            // Codes follow list order because PaymentStock looks a card up with Cards.get(code),
            // so the third card must get 2.
            int cardIndex = 0;
            for(AutoPaymentBindedCard card: Globals.signInInfo.AutoPaymentInfo.Cards){
                paymentMethod = inflater.inflate(R.layout.reuse_payment_way_button, null);
                int id;
                boolean sbp = false;
                // Cards whose number contains "СБП" use the sbp_card drawable. Others look up a
                // drawable named after the lowercased payment system, so "Visa" looks for "visa".
                // getIdentifier returns 0 when no such drawable exists, which selects defaultcard.
                if(card.CardNumber.contains("СБП")){
                    sbp = true;
                    id = getResources().getIdentifier("sbp_card", "drawable", getPackageName());
                }
                else
                    id = getResources().getIdentifier(card.PaymentSystem.toLowerCase(), "drawable", getPackageName());

                if(id != 0)
                    paymentMethodImage = ContextCompat.getDrawable(this, id);
                else
                    paymentMethodImage = ContextCompat.getDrawable(this, R.drawable.defaultcard);

                paymentMethodButton = paymentMethod.findViewById(R.id.payment_method);
                paymentMethodButton.setIcon(paymentMethodImage);
                // SBP entries show only the number, others show "System Number", with the expiry
                // on the second line.
                paymentMethodButton.setText((sbp ? "" : card.PaymentSystem + " ") +  card.CardNumber + "\n" + card.Expiration);
                // The lambda needs an effectively final copy. The post-increment gives this card
                // the current index and advances the counter for the next one.
                final int cardMethodId = cardIndex++;
                paymentMethodButton.setOnClickListener(v -> {
                    Globals.CURRENT_PAYMENT_METHOD_ID = cardMethodId;
                    Intent intent = new Intent("paymentMethodChanged");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    super.onBackPressed();
                });
                paymentWaysLayout.addView(paymentMethod);
                addDivider(inflater);
            }
        }

        // The generic card entry is always last and gets no divider after it.
        paymentMethod = inflater.inflate(R.layout.reuse_payment_way_button, null);
        paymentMethodButton = paymentMethod.findViewById(R.id.payment_method);
        paymentMethodImage = ContextCompat.getDrawable(this, R.drawable.card_circle_fill);
        paymentMethodButton.setIcon(paymentMethodImage);
        paymentMethodButton.setText("Оплата картой\nОплата любой картой");
        paymentMethodButton.setOnClickListener(v -> {
            Globals.CURRENT_PAYMENT_METHOD_ID = 1001;
            final Intent intent = new Intent("paymentMethodChanged");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            super.onBackPressed();
        });
        paymentWaysLayout.addView(paymentMethod);
    }

    private void addDivider(LayoutInflater inflater){
        View divider = inflater.inflate(R.layout.reuse_table_divider, null);
        paymentWaysLayout.addView(divider);
    }

    private void addEvents(){
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified super is needed inside the anonymous class. Leaving this way sends
                // no broadcast and keeps the current payment method.
                PaymentMethodsActivity.super.onBackPressed();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        getSupportActionBar().hide();

        initializeElements();
        prepareScene();

        addEvents();
    }
}
