/*
 * Drives a four-box one-time-code entry screen. createView inflates the layout, looks up the
 * resend button and the four fields, wires their listeners and focuses the first box, so it must
 * run before any other method touches those fields. Typing a digit moves focus forward, backspace
 * in an empty box moves it back, and filling the last box posts the joined code to the server's
 * CheckOtp endpoint. requestOtp posts to RequestOtp for a new code, either from the resend button
 * or from a direct call. Both requests name the user by phoneNumber when usePhoneNumber is set,
 * and otherwise by the globally stored sign-in user name.
 */
package com.example.securonapp.helpers.customViews;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.R;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class OtpView {
    private View otpView;
    private Activity currentActivity;

    /**
     * Only read when usePhoneNumber is true. Set both before requestOtp runs or the last digit is
     * typed, since each request reads them when it is built.
     */
    public String phoneNumber = "";
    public boolean usePhoneNumber = false;

    MaterialButton resendButton;

    /**
     * The four single-character boxes, null until createView has run initializeElements.
     */
    EditText first;
    EditText second;
    EditText third;
    EditText fourth;

    public OtpView(Activity activity) {
        currentActivity = activity;
    }

    private void initializeElements(){
        resendButton = otpView.findViewById(R.id.resend_button);
        first = otpView.findViewById(R.id.first);
        second = otpView.findViewById(R.id.second);
        third = otpView.findViewById(R.id.third);
        fourth = otpView.findViewById(R.id.fourth);
    }

    private void setListeners(){
        resendButton.setOnClickListener((View v) -> requestOtp());

        // Each watcher holds its own box and the next one. The last watcher gets null, which makes
        // a full fourth box trigger the server check instead of a focus move.
        first.addTextChangedListener(new OTPTextWatcher(first, second));
        second.addTextChangedListener(new OTPTextWatcher(second, third));
        third.addTextChangedListener(new OTPTextWatcher(third, fourth));
        fourth.addTextChangedListener(new OTPTextWatcher(fourth, null));

        // Backspace in an empty field moves focus to the previous one
        second.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (second.getText().toString().isEmpty()) {
                    first.requestFocus();
                }
            }
            // Returning false leaves the key unconsumed, so the box still does its normal delete
            // and the listener only adds the focus jump.
            return false;
        });

        third.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (third.getText().toString().isEmpty()) {
                    second.requestFocus();
                }
            }
            return false;
        });

        fourth.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (fourth.getText().toString().isEmpty()) {
                    third.requestFocus();
                }
            }
            return false;
        });
    }

    /**
     * Spreads a four-character string one character per box, with the cursor after each character,
     * and ignores any other length. Each setText fires that box's watcher, so pasting "1234" into
     * the first box sets it to "1" and moves focus to the second, then "2" and "3" follow, and
     * finally "4" in the fourth box makes its watcher call checkOtp once.
     */
    private void pasteOtp(String text) {
        if (text.length() == 4) {
            first.setText(String.valueOf(text.charAt(0)));
            first.setSelection(1);
            second.setText(String.valueOf(text.charAt(1)));
            second.setSelection(1);
            third.setText(String.valueOf(text.charAt(2)));
            third.setSelection(1);
            fourth.setText(String.valueOf(text.charAt(3)));
            fourth.setSelection(1);
        }
    }

    /**
     * Joins the boxes in order with no padding, so an empty box shortens the code: "1", "", "3",
     * "4" gives "134".
     */
    private String getEnterredOtp(){
        String res = first.getText().toString() + second.getText().toString() + third.getText().toString() + fourth.getText().toString();
        return res;
    }

    /**
     * Colours all four digits green for an accepted code; errorInput below does the same in red
     * for a rejected one.
     */
    private void successInput(){
        first.setTextColor(currentActivity.getResources().getColor(R.color.dark_green_color, null));
        second.setTextColor(currentActivity.getResources().getColor(R.color.dark_green_color, null));
        third.setTextColor(currentActivity.getResources().getColor(R.color.dark_green_color, null));
        fourth.setTextColor(currentActivity.getResources().getColor(R.color.dark_green_color, null));
    }

    private void errorInput(){
        first.setTextColor(currentActivity.getResources().getColor(R.color.dark_red, null));
        second.setTextColor(currentActivity.getResources().getColor(R.color.dark_red, null));
        third.setTextColor(currentActivity.getResources().getColor(R.color.dark_red, null));
        fourth.setTextColor(currentActivity.getResources().getColor(R.color.dark_red, null));
    }

    public View createView(){
        // Inflated with no parent, so the view is not attached anywhere here and is returned to
        // the caller.
        otpView = currentActivity.getLayoutInflater().inflate( R.layout.activity_one_time_password, null);

        initializeElements();
        setListeners();
        first.requestFocus();

        return otpView;
    }

    /**
     * Moves focus forward as the boxes fill and starts the check when the last one gets its digit;
     * only afterTextChanged does any work.
     */
    private class OTPTextWatcher implements TextWatcher {
        private EditText currentEditText;
        private EditText nextEditText;

        OTPTextWatcher(EditText currentEditText, EditText nextEditText) {
            this.currentEditText = currentEditText;
            this.nextEditText = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() == 4) { // Проверяем, вставлен ли весь код
                pasteOtp(editable.toString()); // Вставляем его автоматически
            } else if (editable.length() == 1 && nextEditText != null) {
                nextEditText.requestFocus();
            } else if (editable.length() == 1) {
                checkOtp();
            }
        }
    }

    public void requestOtp(){
        LoadingSpinner loadingSpinner = new LoadingSpinner(currentActivity);
        loadingSpinner.ShowDialog();

        // The identity is fixed here, when the request is created.
        String userName = usePhoneNumber ? phoneNumber : Globals.signInInfo.UserName;

        // A new Volley queue is made on every call. Both the success listener and the error
        // listener dismiss the spinner shown above, so either outcome closes it.
        RequestQueue queue = Volley.newRequestQueue(currentActivity);

        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "RequestOtp",  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.DismissDialog();

                Toast.makeText(currentActivity, "Код отправлен", Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.DismissDialog();

                Toast.makeText(currentActivity, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as a form-encoded POST body, and only userName goes to
                // the server here.
                Map<String, String> mapCredits = new HashMap<>();
                mapCredits.put("userName", userName);

                return mapCredits;
            }
        };

        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);

        queue.add(request);
    }

    private void checkOtp(){
        LoadingSpinner loadingSpinner = new LoadingSpinner(currentActivity);
        loadingSpinner.ShowDialog();

        RequestQueue queue = Volley.newRequestQueue(currentActivity);

        String userName = usePhoneNumber ? phoneNumber : Globals.signInInfo.UserName;

        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "CheckOtp",  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.DismissDialog();

                Log.i("OTP CHECK RESULT", response);

                // Only the exact body "True" counts as success; any other body, such as "true" or
                // "False", turns the boxes red. The success broadcast carries only its action name
                // and no extras.
                if (response.equals("True")){
                    successInput();

                    Intent sendDataBroadcast = new Intent("sendDataBroadcaster");
                    LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(sendDataBroadcast);
                }
                else errorInput();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.DismissDialog();

                Toast.makeText(currentActivity, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the code is read from the boxes at
                // that moment and not when checkOtp was called.
                Map<String, String> mapCredits = new HashMap<>();
                mapCredits.put("userName", userName);
                mapCredits.put("code", getEnterredOtp());

                return mapCredits;
            }
        };

        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);

        queue.add(request);
    }
}
