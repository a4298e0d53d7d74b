/*
 * Collects a phone number, full name and email for a new account and shows an OtpView dialog that
 * requests a one-time code. The fields are posted to the server's CreateNewAccount endpoint only
 * when a local "sendDataBroadcaster" broadcast arrives while that dialog is open. The Continue
 * button runs checkInputs and then showOtpView, and the receiver registered in initializeElements
 * drives the upload. On success the returned credentials replace everything in the SECURON
 * preferences, an "authDataChanged" broadcast is sent, and the activity finishes. The phone field
 * is reformatted as the user types, through formatPhone.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.example.securonapp.helpers.customViews.OtpView;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity {

    EditText phone, email, fullName;
    MaterialButton continueBtn;
    View back;
    SharedPreferences sharedPrefs;
    /**
     * Holds the OTP dialog so the receiver can tell whether the code step is under way; it stays
     * null until Continue passes validation.
     */
    private AlertDialog alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().hide();
        // Must run before the click listener is set, because continueBtn is assigned inside it.
        initializeElements();

        continueBtn.setOnClickListener(v -> continueButtonTap());
    }

    private void initializeElements(){
        phone = findViewById(R.id.reg_phone);

        phone.addTextChangedListener(PhoneTextWatcher(phone));

        fullName = findViewById(R.id.reg_fullName);
        email = findViewById(R.id.reg_email);
        continueBtn = findViewById(R.id.continue_btn);



        // Removed again in onDestroy; the receiver acts only while alert is showing, so a
        // broadcast that arrives with no OTP dialog open is ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendDataBroadcaster,
                new IntentFilter("sendDataBroadcaster"));
        // This is the same preference file that the success handler clears and refills with the
        // account credentials.
        sharedPrefs = getSharedPreferences("SECURON", Context.MODE_PRIVATE);
    }

    /**
     * Checks phone, then name, then email, and stops at the first one that is empty or only
     * whitespace, showing a long toast for it; formats are not checked, so a single letter passes
     * as an email.
     */
    private boolean checkInputs(){
        if (phone.getText().toString().trim().length() == 0){
            Toast.makeText(this, "Введите номер телефона", Toast.LENGTH_LONG).show();
            return false;
        }
        if (fullName.getText().toString().trim().length() == 0){
            Toast.makeText(this, "Введите имя", Toast.LENGTH_LONG).show();
            return false;
        }
        if (email.getText().toString().trim().length() == 0){
            Toast.makeText(this, "Введите электронную почту", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void showOtpView(){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        OtpView otpView = new OtpView(this);
        otpView.usePhoneNumber = true;
        // The raw text of the field goes to the OtpView, mask characters included, e.g. "+7 (916)
        // 123 45 67".
        otpView.phoneNumber = phone.getText().toString();
        View view = otpView.createView();
        alertBuilder.setView(view);
        alert = alertBuilder.create();
        alert.show();

        // Called after show() so the dialog is already visible while the code is being requested.
        otpView.requestOtp();
    }

    private void continueButtonTap(){
        if(!checkInputs()) return;
        showOtpView();
    }

    /**
     * Shows a spinner and posts email, phoneNumber and fullName as form parameters; the spinner is
     * dismissed in both the success callback and the error callback.
     */
    private void sendDataToServer(){
        LoadingSpinner spinner = new LoadingSpinner(RegistrationActivity.this);
        spinner.ShowDialog();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        Gson gson = new Gson();
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "CreateNewAccount", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                spinner.DismissDialog();
                // The body is expected as JSON with at least Ok and Message; the dialog title,
                // message and button text all switch on Ok.
                ServerResponse serverResponse = gson.fromJson(response, ServerResponse.class);
                new AlertDialog.Builder(RegistrationActivity.this)
                        .setTitle(serverResponse.Ok ? "Успех": "Ошибка")
                        .setMessage(serverResponse.Ok ? "Аккаунт успешно создан" : serverResponse.Message)
                        .setPositiveButton(serverResponse.Ok ? "Продолжить" : "Повторить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // On failure the dialog just closes and the form stays filled, so
                                // the user can tap Continue and go through the code step again.
                                if(!serverResponse.Ok){
                                    dialogInterface.dismiss();
                                    return;
                                }
                                // On success the message carries "username|password"
                                String[] splittedMessage = serverResponse.Message.split("\\|");
                                SharedPreferences.Editor editor = sharedPrefs.edit();

                                // Applying the clear first wipes every key in SECURON, not just
                                // the two credentials, before the new pair is written.
                                editor.clear();
                                editor.apply();
                                editor.putString("SECURON_APP_USERNAME", splittedMessage[0]);
                                editor.putString("SECURON_APP_PASSWORD", splittedMessage[1]);
                                editor.apply();
                                // Sent before finish() so other screens can pick up the new
                                // credentials.
                                Intent intent = new Intent("authDataChanged");
                                LocalBroadcastManager.getInstance(RegistrationActivity.this).sendBroadcast(intent);
                                finish();
                            }
                        }).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                spinner.DismissDialog();
                Toast.makeText(RegistrationActivity.this,
                        "Не удалось отправить запрос, повторите попытку позже",
                        Toast.LENGTH_LONG).show();
            }
        }){
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it builds the body, so the values are taken from the
                // fields at send time.
                Map<String, String> params = new HashMap<>();
                params.put("email", email.getText().toString());
                params.put("phoneNumber", phone.getText().toString());
                params.put("fullName", fullName.getText().toString());

                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    private BroadcastReceiver sendDataBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (alert != null && alert.isShowing()){
                alert.dismiss();
                sendDataToServer();
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendDataBroadcaster);
        super.onDestroy();
    }

    // Applies the "+X (XXX) XXX XX XX" mask, turning a leading 8 into 7
    private String formatPhone(String s) {
        // Removes the mask characters, so both fresh input and already formatted text reduce to
        // plain digits.
        String number = s.replace("+", "")
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "");
        // E.g. "89161234567" becomes "79161234567".
        if (number.startsWith("8")){
            number = number.substring(0, 0) + "7" + number.substring(1);
        }
        String mask = "+X (XXX) XXX XX XX";
        String result = "";

        // Walks the mask and puts the next digit at each X, copying a separator only while digits
        // remain, so no separator trails the text. "79161234567" gives "+7 (916) 123 45 67", "791"
        // gives "+7 (91", and digits after the eleventh are dropped.
        for (int i = 0, index = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == 'X') {
                if (index <= number.length() - 1) {
                    result += number.charAt(index++);
                }
            } else {
                if (index <= number.length() - 1) {
                    result += mask.charAt(i);
                }
            }
        }
        return result;
    }

    private TextWatcher PhoneTextWatcher(EditText editText){
        return new TextWatcher() {
            int lengthBefore = 0;
            boolean systemChar = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lengthBefore = charSequence.length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reformats only when the text grew; deletions are left alone so backspace can
                // remove separators. The watcher detaches itself around setText so its own edit
                // does not re-enter afterTextChanged, and the cursor then goes to the end of the
                // formatted text.
                if (lengthBefore < editable.length()) {
                    editText.removeTextChangedListener(this);
                    editText.setText(formatPhone(editable.toString()));
                    editText.setSelection(editText.getText().length());
                    editText.addTextChangedListener(this);
                }
            }
        };
    }

}
