/*
 * Lets the user set an amount, pick a payment method and pay. The amount comes from the half-year
 * or year presets or is typed in. The chosen method lives in Globals.CURRENT_PAYMENT_METHOD_ID,
 * which PaymentMethodsActivity sets. A local receiver, registered in onCreate and removed in
 * onDestroy, redraws the method button through prepareScene whenever "paymentMethodChanged"
 * arrives. Continue validates the amount, then makePayment dispatches on the method id. SBP asks
 * the server for a link and opens it, the generic card option opens a payment page in the browser,
 * and a bound card is charged by a server request while a spinner covers the screen.
 */
package com.example.securonapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AutoPaymentBindedCard;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.material.button.MaterialButton;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class PaymentStock extends AppCompatActivity {

    View backButton;

    EditText amountToPay;

    Button halfYearPayButton,
            yearPayButton,
            continueButton;

    MaterialButton changePaymentWay;

    LoadingSpinner spinner;

    TextView call;

    private void initializeElements(){
        backButton = findViewById(R.id.payment_stocks_back_button);
        amountToPay = findViewById(R.id.payment_stock_amount_to_pay);
        halfYearPayButton = findViewById(R.id.payment_stock_half_year_pay_button);
        yearPayButton = findViewById(R.id.payment_stock_year_pay_button);
        continueButton = findViewById(R.id.payment_stock_continue_button);
        changePaymentWay = findViewById(R.id.payment_stock_change_payment_way);
        call = findViewById(R.id.b_payment_stock_call);
        spinner = new LoadingSpinner(PaymentStock.this);
    }

    /**
     * Redraws the method button from the global id and runs on creation and on each broadcast. The
     * theme's whiteColor attribute is resolved to tint the arrow, and in the generic card case the
     * icon too.
     */
    private void prepareScene(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.whiteColor, typedValue, true);
        @ColorInt int white = typedValue.data;

        Drawable paymentMethodIcon = null;
        Drawable changePaymentWayDrawable = getDrawable(R.drawable.ic_baseline_keyboard_arrow_right_24);
        changePaymentWayDrawable.setColorFilter(white, PorterDuff.Mode.SRC_ATOP);

        // Every branch ends with the method icon at the start and the tinted arrow at the end of
        // the button, and only the label differs.
        switch (Globals.CURRENT_PAYMENT_METHOD_ID){
            case 1000:
                paymentMethodIcon = ContextCompat.getDrawable(this, R.drawable.ic_sbp);
                changePaymentWay.setCompoundDrawablesWithIntrinsicBounds(null, null, changePaymentWayDrawable, null);
                changePaymentWay.setIcon(paymentMethodIcon);
                changePaymentWay.setCompoundDrawablesRelative(paymentMethodIcon, null, changePaymentWayDrawable, null);
                changePaymentWay.setText("Система быстрых платежей");
                break;
            case 1001:
                paymentMethodIcon = ContextCompat.getDrawable(this, R.drawable.card_circle_fill);
                paymentMethodIcon.setColorFilter(white, PorterDuff.Mode.SRC_ATOP);
                changePaymentWay.setCompoundDrawablesWithIntrinsicBounds(null, null, changePaymentWayDrawable, null);
                changePaymentWay.setIcon(paymentMethodIcon);
                changePaymentWay.setCompoundDrawablesRelative(paymentMethodIcon, null, changePaymentWayDrawable, null);
                changePaymentWay.setText("Банковская карта");
                break;
            default:
                // This branch assumes the id is a valid index into Cards, as set by
                // PaymentMethodsActivity. The icon and label lookup repeats the one in that list
                // so both screens show the card the same way.
                AutoPaymentBindedCard card = Globals.signInInfo.AutoPaymentInfo.Cards.get(Globals.CURRENT_PAYMENT_METHOD_ID);
                boolean sbp = false;
                int id;
                if(card.CardNumber.contains("СБП")){
                    sbp = true;
                    id = getResources().getIdentifier("sbp_card", "drawable", getPackageName());
                }
                else
                    id = getResources().getIdentifier(card.PaymentSystem.toLowerCase(), "drawable", getPackageName());

                if(id != 0)
                    paymentMethodIcon = ContextCompat.getDrawable(this, id);
                else
                    paymentMethodIcon = ContextCompat.getDrawable(this, R.drawable.defaultcard);
                changePaymentWay.setCompoundDrawablesWithIntrinsicBounds(null, null, changePaymentWayDrawable, null);
                changePaymentWay.setIcon(paymentMethodIcon);
                changePaymentWay.setCompoundDrawablesRelative(paymentMethodIcon, null, changePaymentWayDrawable, null);
                // SBP entries are labelled by number alone, other cards by "System Number".
                String text = sbp ? card.CardNumber : card.PaymentSystem + " " +  card.CardNumber;
                changePaymentWay.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_stock);

        getSupportActionBar().hide();

        // The receiver is registered here rather than in onResume, so it still runs while
        // PaymentMethodsActivity is on top. This screen is therefore already redrawn when the user
        // returns.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("paymentMethodChanged"));

        initializeElements();
        prepareScene();

        addEvents();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The intent carries no data, so the receiver just redraws from the global id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prepareScene();
        }
    };

    private void addEvents() {
        backButton.setOnClickListener(v -> super.onBackPressed());
        halfYearPayButton.setOnClickListener(v -> {
            // The check uses the integer part, but the text shows the value's own string form. A
            // zero or negative amount shows "0", which validateAmountToPay then rejects with the
            // "balance already sufficient" message.
            String amount = Globals.signInInfo.AmountHalfYearPay.intValue() > 0 ? String.valueOf(Globals.signInInfo.AmountHalfYearPay) : "0";
            amountToPay.setText(amount);
        });
        yearPayButton.setOnClickListener(v -> {
            String amount = Globals.signInInfo.AmountToYearPay.intValue() > 0 ? String.valueOf(Globals.signInInfo.AmountToYearPay) : "0";
            amountToPay.setText(amount);
        });
        // Payment starts only after validation passes, and the method is chosen at tap time from
        // the global id.
        continueButton.setOnClickListener(v -> {
            if(!validateAmountToPay())
                return;

            makePayment();
        });
        changePaymentWay.setOnClickListener(v ->{
            final Intent intent = new Intent(PaymentStock.this, PaymentMethodsActivity.class);
            startActivity(intent);
        });
        call.setOnClickListener(v -> {
            // If CALL_PHONE is not yet granted, this tap only requests it with request code 1 and
            // the call does not start.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(MessageFormat.format("tel:{0}", Globals.signInInfo.Socials.ManagersNumber)));
            if (ContextCompat.checkSelfPermission(PaymentStock.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PaymentStock.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                startActivity(callIntent);
            }
        });
    }

    // 1000 = SBP, 1001 = any card, otherwise the index of a bound card
    private void makePayment(){
        switch (Globals.CURRENT_PAYMENT_METHOD_ID){
            case 1000:
                makeSbpPayment();
                break;
            case 1001:
                makeUsualPayment();
                break;
            default:
                makeBindedCardPayment();
        }

    }

    /**
     * POSTs form fields account and amount to GetSbpLink. The response body is parsed as a URI and
     * opened with ACTION_VIEW, and a failure only shows a toast.
     */
    private void makeSbpPayment(){
        final RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "GetSbpLink",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(response));
                        startActivity(intent);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(PaymentStock.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account", Globals.signInInfo.UserName);
                params.put("amount", amountToPay.getText().toString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * The spinner is shown and Continue is disabled before sending. On success the spinner closes
     * but Continue stays disabled, so this visit can charge only once. On error both are restored
     * so the user can try again.
     */
    private void makeBindedCardPayment() {
        spinner.ShowDialog();
        continueButton.setEnabled(false);
        final RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "MakePayByBindedCard",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        spinner.DismissDialog();
                        Toast.makeText(PaymentStock.this, "Платеж успешно проведен", Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        spinner.DismissDialog();
                        continueButton.setEnabled(true);
                        Toast.makeText(PaymentStock.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("bindedCardAccount", Globals.signInInfo.UserName);
                params.put("amountToPay", amountToPay.getText().toString());
                // The card id comes from the bound card at the selected index, the same index used
                // to draw the button.
                params.put("bindedCardId", String.valueOf(Globals.signInInfo.AutoPaymentInfo.Cards.get(Globals.CURRENT_PAYMENT_METHOD_ID).Id));
                params.put("accountToAddPayment", Globals.signInInfo.UserName);
                return params;
            }
        };
        // Sets the timeout to 30 seconds. A charge is sent only once: no retry, so a slow answer
        // cannot charge the card twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void makeUsualPayment() {
        // Account and amount are percent-encoded with Uri.encode before being put in the query.
        // The page opens outside the app, and no result comes back here.
        String url = "https://my.provider.example/payments/pay?account=" + Uri.encode(Globals.signInInfo.UserName) + "&amount="+ Uri.encode(amountToPay.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private boolean validateAmountToPay() {
        // The "0" check comes first because that is the text the presets set when nothing is owed.
        // An empty field then means no period was chosen and nothing was typed.
        if(amountToPay.getText().toString().equals("0")){
            Toast.makeText(PaymentStock.this, "Баланса на вашем лицевом счету уже достаточно для обслуживания на выбранный период", Toast.LENGTH_LONG).show();
            return false;
        }
        if(amountToPay.getText().toString().length() == 0){
            Toast.makeText(PaymentStock.this, "Пожалуйста, укажите оплачиваемый период выше", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
}
