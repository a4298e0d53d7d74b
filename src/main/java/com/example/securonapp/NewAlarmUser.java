/*
 * A form activity that collects a name and two phone numbers for a new alarm user, confirms them
 * by OTP and then posts them to the server's CreateChildAccount endpoint. Both phone fields are
 * reformatted into a "+X (XXX) XXX XX XX" mask as the user types. A dialog requiring notifications
 * is checked on create and on every resume, and its cancel button leaves the screen. Continue
 * checks that the three fields are not empty, then opens an OTP dialog. The data is sent only when
 * a local "sendDataBroadcaster" broadcast arrives while that dialog is still open, and the
 * server's answer is shown in a dialog whose button opens SettingsActivity.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.SettingsActivity;
import com.example.securonapp.classes.AlarmUser;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.example.securonapp.helpers.customViews.OtpView;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class NewAlarmUser extends AppCompatActivity {
    /**
     * The OTP dialog; assigned in showOtpView and checked by the broadcast receiver to decide
     * whether to send.
     */
    private AlertDialog alert;
    View back;
    MaterialButton continueButton;
    EditText userPhone, userName, mainPhone;
    TextView licenceTV;
    /**
     * Built once and reused, so checkPushStatus can show or dismiss the same dialog.
     */
    private AlertDialog pushAlert;

    @Override
    public void onResume(){
        super.onResume();
        // onCreate builds the dialog before the first onResume, so this only creates one if it is
        // still null.
        if (pushAlert == null){
            pushAlert = InitiateAlertDialog();
        }
        checkPushStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm_user);
        getSupportActionBar().hide();

        back = findViewById(R.id.back);
        continueButton = findViewById(R.id.continue_button);
        userName = findViewById(R.id.new_user_name);
        userPhone = findViewById(R.id.new_user_phone);
        mainPhone = findViewById(R.id.main_phone);
        licenceTV = findViewById(R.id.licence_href);
        licenceTV.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/content/licenses/child_alarm_licence.pdf"));
            startActivity(browserIntent);
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(sendDataBroadcaster,
                new IntentFilter("sendDataBroadcaster"));

        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Must exist before checkPushStatus, which calls isShowing on it.
        pushAlert = InitiateAlertDialog();
        checkPushStatus();

        // Each field gets its own watcher instance, so lengthBefore is tracked separately per
        // field.
        userPhone.addTextChangedListener(PhoneTextWatcher(userPhone));
        mainPhone.addTextChangedListener(PhoneTextWatcher(mainPhone));

        continueButton.setOnClickListener(v -> {
                // Fields are checked in the order name, child phone, own phone, only for
                // emptiness; the first empty one shows a dialog and stops, so a partly typed
                // number passes.
                if (userName.getText().length() == 0){
                    new AlertDialog.Builder(this)
                            .setMessage("Пожалуйста, введите имя ребенка близкого человека")
                            .setTitle("Заполните поле")
                            .setPositiveButton("Вернуться", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }

                if (userPhone.getText().length() == 0){
                    new AlertDialog.Builder(this)
                            .setMessage("Пожалуйста, введите корректный номер телефона ребенка близкого человека")
                            .setTitle("Заполните поле")
                            .setPositiveButton("Вернуться", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }

                if (mainPhone.getText().length() == 0){
                    new AlertDialog.Builder(this)
                            .setMessage("Пожалуйста, проверьте корректность вашего номера")
                            .setTitle("Заполните поле")
                            .setPositiveButton("Вернуться", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }

                showOtpView();
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendDataBroadcaster);
        super.onDestroy();
    }

    private void checkPushStatus(){
         boolean canPush = Globals.areNotificationsEnabled(this);
        Log.i("PUSH STATUS", String.valueOf(canPush));
        Log.i("APP TOKEN", String.valueOf(Globals.DEVICE_TOKEN != null && !Globals.DEVICE_TOKEN.isEmpty()));
        // The dialog is shown or dismissed only when its state disagrees with the setting, so
        // repeated resumes do not stack dialogs, and returning from settings with notifications on
        // closes it.
        if (!canPush && !pushAlert.isShowing()){
            pushAlert.show();
        }
        if (canPush && pushAlert.isShowing()){
            pushAlert.dismiss();
        }
    }
    private AlertDialog InitiateAlertDialog() {
        return new AlertDialog.Builder(this)
                .setTitle("У вас не включены PUSH-уведомления")
                .setMessage("Для продолжения вам необходимо включить прием уведомлений")
                .setPositiveButton("В настройки", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page of this app's own package, where
                        // notifications can be switched on.
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        dialog.dismiss();
                        startActivity(i);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel also leaves the screen, since the form cannot continue without
                        // notifications.
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }).create();
    }

    private void showOtpView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OtpView otpView = new OtpView(this);
        // The OTP view is set before create(), and requestOtp is called only after the dialog is
        // showing.
        builder.setView(otpView.createView());

        alert = builder.create();
        alert.show();
        otpView.requestOtp();
    }

    /**
     * Strips "+", parentheses, spaces and dashes, turns a leading 8 into 7, then pours the digits
     * into the mask. Example: "89161234567" becomes "79161234567" and then "+7 (916) 123 45 67";
     * input "7916" gives "+7 (916" because mask literals are added only while digits remain.
     */
    private String formatPhone(String phone) {
        // форматируем введенный номер
        String unFormattedPhone = phone
                .replace("+", "")
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "");

        // заменяем первый символ на код страны
        if (unFormattedPhone.startsWith("8")) {
            StringBuilder stringBuilder = new StringBuilder(unFormattedPhone);
            unFormattedPhone = stringBuilder.replace(0, 1, "7").toString();
        }

        String formattedPhone = "";
        int i = 0;

        // 18 is the mask's length; it has 11 X slots, so any characters beyond the eleventh are
        // dropped.
        for (int j = 0; j < 18; j++) {
            if ("+X (XXX) XXX XX XX".charAt(j) == 'X') {
                // Only X slots consume input characters, advancing i.
                if (i <= unFormattedPhone.length() - 1) {
                    formattedPhone = formattedPhone + unFormattedPhone.charAt(i);
                    i++;
                }
            } else {
                // Literal mask characters are added only while input remains, so no trailing
                // separator follows the last digit.
                if (i <= unFormattedPhone.length() - 1) {
                    formattedPhone = formattedPhone + "+X (XXX) XXX XX XX".charAt(j);
                }
            }
        }

        return formattedPhone;
    }

    private TextWatcher PhoneTextWatcher(EditText curEditText) {
        return new TextWatcher() {
            int lengthBefore = 0;
            boolean systemChar = false;

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                lengthBefore = sequence.length();
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reformats only when the text grew, so deletions are left as typed and the user
                // can backspace over mask characters.
                if (lengthBefore < editable.length()) {
                    // The watcher is removed while setText runs, so the replacement does not
                    // re-enter afterTextChanged.
                    curEditText.removeTextChangedListener(this);
                    curEditText.setText(
                            formatPhone(editable.toString()));
                    // The cursor moves to the end because the reformatted text may be longer than
                    // what was typed.
                    curEditText.setSelection(curEditText.getText().length());
                    curEditText.addTextChangedListener(this);
                }
            }
        };
    }

    private void sendDataToServer() {
        LoadingSpinner spinner = new LoadingSpinner(this);
        spinner.ShowDialog();

        RequestQueue queue = Volley.newRequestQueue(this);
        final Gson gson = new Gson();
        String url = Globals.MAIN_DOMAIN + "CreateChildAccount";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                spinner.DismissDialog();
                // Ok picks the dialog title, and Message is shown as given.
                ServerResponse serverResponse = gson.fromJson(response, ServerResponse.class);
                new AlertDialog.Builder(NewAlarmUser.this)
                        .setTitle(serverResponse.Ok ? "Успех" : "Ошибка")
                        .setMessage(serverResponse.Message)
                        .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button opens SettingsActivity whether the server reported
                                // success or failure.
                                startActivity(new Intent(NewAlarmUser.this, SettingsActivity.class));
                            }
                        })
                        .show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                spinner.DismissDialog();
                Toast.makeText(NewAlarmUser.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                // The whole AlarmUser is serialized to one JSON string sent as the single "data"
                // form field.
                data.put("data", gson.toJson(prepareData()));
                return data;
            }
        };

        stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(stringRequest);
    }

    private AlarmUser prepareData() {
        AlarmUser user = new AlarmUser();
        // Id and Date are the same fixed values on every request.
        user.Id = 0;
        user.Date = "/Date(0)/";
        // NewUserName takes the child's phone as typed, including mask characters, and
        // NewUserFullName takes the name field.
        user.NewUserName = userPhone.getText().toString();
        user.NewUserFullName = userName.getText().toString();
        // Requires Globals.signInInfo, set by an earlier login or restore.
        user.MainAccount = Globals.signInInfo.UserName;
        user.MainPhoneNumber = mainPhone.getText().toString();
        user.NotificationPlatform = "android";
        user.NotificationToken = Globals.DEVICE_TOKEN;

        return user;
    }

    // sent once the OTP has been confirmed
    private BroadcastReceiver sendDataBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The send happens only while the OTP dialog is open, so a broadcast after it was
            // closed does nothing.
            if (alert.isShowing()){
                alert.dismiss();
                sendDataToServer();
            }
        }
    };
}
