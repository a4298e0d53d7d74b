/*
 * Collects an address, an object type and a contact phone, confirms them in a custom dialog, then
 * posts them to the server's AddNewObject endpoint with Volley and shows the server's answer in a
 * second custom dialog. The picker displays pickerHumanValues, but the request sends the entry at
 * the same index of pickerSystemValues, so the two arrays are read in step. The phone field is
 * prefilled from the signed-in user's number and kept in the "+X (XXX) XXX XX XX" mask by a
 * TextWatcher that calls formatPhone, while getParams strips the mask back to digits. A successful
 * answer offers a button that refreshes Globals and leaves the screen. A failed answer only closes
 * the dialog, so the user can send again.
 */
package com.example.securonapp;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AddNewMobileAppObjectActivity extends AppCompatActivity {

    /**
     * Labels shown in the picker and in the confirmation text; entry i names the same type as
     * entry i of pickerSystemValues.
     */
    String[] pickerHumanValues = {"Коттедж", "Квартира", "Бизнес"};
    /**
     * Values sent as objectType. The picker's range is sized from this array, so both arrays must
     * keep the same length and order.
     */
    String[] pickerSystemValues = {"house", "appartment", "office"};

    EditText addressET, phoneNumberET;
    NumberPicker objectTypePicker;
    MaterialButton continueBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_mobile_app_object);
        getSupportActionBar().hide();

        //Back button listener
        findViewById(R.id.back).setOnClickListener(button -> getOnBackPressedDispatcher().onBackPressed());

        addressET = findViewById(R.id.new_object_address);
        phoneNumberET = findViewById(R.id.new_object_phone);
        objectTypePicker = findViewById(R.id.new_object_picker);
        continueBtn = findViewById(R.id.new_object_continue);


        objectTypePicker.setMinValue(0);
        // The maximum is the last index, e.g. three values give 0..2, so getValue() can index both
        // arrays directly.
        objectTypePicker.setMaxValue(pickerSystemValues.length-1);

        objectTypePicker.setDisplayedValues(pickerHumanValues);

        // The watcher is attached before the prefill, so the setText below also passes through it;
        // formatPhone strips mask characters first, so formatting an already masked number gives
        // the same string.
        phoneNumberET.addTextChangedListener(PhoneTextWatcher(phoneNumberET));
        phoneNumberET.setText(formatPhone(Globals.signInInfo.MainPhoneNumber));

        continueBtn.setOnClickListener(continueBtnListener -> {

            // Confirm alert
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_alert_view, null);

            ImageView alarmImage = dialogLayout.findViewById(R.id.custom_alarm_image_view);
            TextView alarmTitle = dialogLayout.findViewById(R.id.custom_alarm_title);
            TextView alarmText = dialogLayout.findViewById(R.id.custom_alarm_text);
            LinearLayout alarmButtonsContainer = dialogLayout.findViewById(R.id.buttons_container);

            AlertDialog.Builder builder = new AlertDialog.Builder(AddNewMobileAppObjectActivity.this);
            builder.setView(dialogLayout);

            AlertDialog alertDialog = builder.create();
            // The dialog is shown before its views are filled; those views belong to dialogLayout,
            // which is already the dialog's content, so the later setText calls still appear.
            alertDialog.show();

            alarmImage.setImageResource(R.drawable.checkmark_seal_fill);
            alarmImage.setColorFilter(getResources().getColor(R.color.dark_green_color, null));


            alarmTitle.setText("Все верно?");
            // The summary shows the human label and the phone exactly as typed, with mask; the
            // request itself sends the system value and digits only.
            alarmText.setText("Адрес нового объекта:\n" + addressET.getText().toString() + "\n\n" +
                    "Тип объекта: " + pickerHumanValues[objectTypePicker.getValue()] + "\n\n" +
                    "Телефон для связи:\n" + phoneNumberET.getText().toString());


            View buttonFirst = inflater.inflate(R.layout.custom_alert_view_button, null);
            TextView buttonFirstText = buttonFirst.findViewById(R.id.option_text);

            // Each option is a separately inflated custom_alert_view_button row appended to the
            // container, first "Все верно", then "Изменить".
            alarmButtonsContainer.addView(buttonFirst);
            buttonFirstText.setText("Все верно");
            buttonFirstText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            buttonFirstText.setTextSize(16);

            View buttonSecond = inflater.inflate(R.layout.custom_alert_view_button, null);
            TextView buttonSecondText = buttonSecond.findViewById(R.id.option_text);

            alarmButtonsContainer.addView(buttonSecond);
            buttonSecondText.setText("Изменить");


            // Reaction on first button click
            buttonFirst.setOnClickListener(firstButtonListener -> {
                // Only this option sends: the confirmation closes first, then sendData starts the
                // request, whose answer opens a new dialog. The other option just closes, leaving
                // the fields for editing.
                alertDialog.hide();
                sendData();
            });

            // Reaction on second button click
            buttonSecond.setOnClickListener(secondButtonListener -> {
                alertDialog.hide();
            });

        });



    }


    /**
     * A new Volley queue is created on each call and one POST with form parameters is added to it;
     * Volley delivers the success and error callbacks on the main thread, so they can build
     * dialogs directly.
     */
    void sendData(){
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "AddNewObject",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The body is parsed as JSON into ServerResponse; only Ok and Message are
                        // used below.
                        ServerResponse resp = new Gson().fromJson(response, ServerResponse.class);

                        String title, text;
                        int color, drawableId;

                        // Ok picks the title, tint and icon; Message is shown unchanged as the
                        // text for both outcomes.
                        if(resp.Ok){
                            title = "Заявка отправлена";
                            color = getResources().getColor(R.color.dark_green_color, null);
                            drawableId = R.drawable.checkmark_circle_fill;
                        }else{
                            title = "Что-то пошло не так...";
                            color = getResources().getColor(R.color.dark_red, null);
                            drawableId = R.drawable.exclamation_mark_circle_fill;
                        }

                        text = resp.Message;

                        // Dialog
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.custom_alert_view, null);
                        ImageView alarmImage = dialogLayout.findViewById(R.id.custom_alarm_image_view);
                        TextView alarmTitle = dialogLayout.findViewById(R.id.custom_alarm_title);
                        TextView alarmText = dialogLayout.findViewById(R.id.custom_alarm_text);
                        LinearLayout alarmButtonsContainer = dialogLayout.findViewById(R.id.buttons_container);

                        AlertDialog.Builder builder = new AlertDialog.Builder(AddNewMobileAppObjectActivity.this);
                        builder.setView(dialogLayout);

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        alarmImage.setImageResource(drawableId);
                        alarmImage.setColorFilter(color);
                        alarmTitle.setText(title);
                        alarmText.setText(text);

                        // The single button differs by outcome: on success it finishes the flow,
                        // on failure it only closes the dialog so the user can press continue and
                        // confirm again.
                        if(resp.Ok){
                            // Continue button
                            View continueButton = inflater.inflate(R.layout.custom_alert_view_button, null);
                            TextView continueButtonText = continueButton.findViewById(R.id.option_text);

                            alarmButtonsContainer.addView(continueButton);
                            continueButtonText.setText("Продолжить");

                            // The listener is on the label view, so the tap must land on the text.
                            // Order: refresh Globals with this activity as context, close the
                            // dialog, then go back to the previous screen.
                            continueButtonText.setOnClickListener(v -> {
                                Globals.updateGlobalData(AddNewMobileAppObjectActivity.this);
                                alertDialog.hide();
                                getOnBackPressedDispatcher().onBackPressed();
                            });

                        }else{
                            // Retry button
                            View retryButton = inflater.inflate(R.layout.custom_alert_view_button, null);
                            TextView retryButtonText = retryButton.findViewById(R.id.option_text);

                            alarmButtonsContainer.addView(retryButton);
                            retryButtonText.setText("Повторить");

                            retryButtonText.setOnClickListener(v -> {
                                alertDialog.hide();
                            });
                        }



                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection failures and HTTP error statuses come here: only a toast appears, no
                // dialog, and the fields keep their values.
                Toast.makeText(AddNewMobileAppObjectActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("mainAccount", Globals.signInInfo.UserName);
                params.put("address", addressET.getText().toString());
                // Sends the system value at the picker's current index, e.g. index 1 sends
                // "appartment" while the dialog showed "Квартира".
                params.put("objectType", pickerSystemValues[objectTypePicker.getValue()]);
                // Removes the mask characters that formatPhone adds, e.g. "+7 (123) 456 78 90"
                // becomes "71234567890".
                params.put("phoneNumber", phoneNumberET.getText().toString().replace("+", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", ""));

                return params;
            }
        };

        // Timeout and retry counts come from the shared policy in Globals.
        postRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        // Add the request to the RequestQueue.
        queue.add(postRequest);
    }


    /**
     * Reduces the input to digits by removing "+", brackets, spaces and dashes, maps a leading 8
     * to 7, then lays the digits over the mask one per X. Digits beyond the eleventh are dropped
     * and empty input gives "". A literal mask character is written only while digits remain, so
     * partial input has no trailing separator: "89123" becomes "79123" and then "+7 (912) 3".
     */
    private String formatPhone(String number){
        // Removing unnecessary characters
        number = number.replace("+", "").replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
        // Changing country code
        if(number.startsWith("8")){
            number = "7"+ number.substring(1);
        }

        String maskPattern = "+X (XXX) XXX XX XX";
        String result = "";
        int j = 0;

        for (int i = 0; i < maskPattern.length(); i++) {
            char maskChar = maskPattern.charAt(i);

            if(maskChar == 'X'){
                // Takes the next digit if there is one; once digits run out, X positions add
                // nothing.
                if(j <= number.length()-1){
                    result = result + number.charAt(j);
                    j++;
                }
            }else{
                // Writes a separator only if another digit will follow it.
                if(j <= number.length()-1) result += maskPattern.charAt(i);
            }

        }

        return result;

    }

    /**
     * Returns a watcher that reformats only when the text got longer. Deletions are left as typed,
     * so the user can erase a separator without it being put straight back.
     */
    private TextWatcher PhoneTextWatcher(EditText phoneEditText){
        return new TextWatcher() {
            // Length before the edit, captured in beforeTextChanged and compared in
            // afterTextChanged.
            int beforeLength = 0;
            boolean isSysChar = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                beforeLength = charSequence.length();

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(beforeLength < editable.length()){
                    // The listener is removed around setText because setText fires the watcher
                    // again and would recurse; it is added back afterwards.
                    phoneEditText.removeTextChangedListener(this);

                    String formated = formatPhone(editable.toString());

                    phoneEditText.setText(formated);
                    // Reformatting changes the length, so the caret is put at the end of the new
                    // text.
                    phoneEditText.setSelection(phoneEditText.getText().length());

                    phoneEditText.addTextChangedListener(this);
                }


        }
        };
    }
}
