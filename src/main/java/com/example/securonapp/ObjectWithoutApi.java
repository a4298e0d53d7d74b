/*
 * Shows one guarded object's card: balance, alias, number, address and panel state taken from the
 * globally selected AccountInfo, with buttons that open the payment, settings, events, videos,
 * zones, alarm-button and card screens. onCreate checks the sign-in data, registers two local
 * broadcast receivers, then runs initializeElements, prepareScene and addEvents in that order,
 * because each step uses the views and currentObject that the step before it set. prepareScene
 * redraws everything from Globals.signInInfo and currentObject, and it runs again whenever an
 * "objectsBroadcaster" broadcast arrives. Arming, disarming and renaming post to the server with
 * Volley. When a request succeeds, the new value is written into the selected object and into its
 * entry in Globals.signInInfo.AccountInfos, an "objectsBroadcaster" broadcast is sent and the
 * activity is recreated.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.PaymentScreen;
import com.example.SettingsActivity;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for a single selected object, driven by the shared state in Globals rather than by intent
 * extras.
 */
public class ObjectWithoutApi extends AppCompatActivity {

    /**
     * Root container of the screen; prepareScene inserts the low-balance banner at index 1 of it.
     */
    LinearLayout mainLayout;

    /**
     * lowBalanceView stays null until prepareScene first finds the balance low and inflates the
     * banner.
     */
    View back, pay, objectArm, objectDisarm, alarmButton, lowBalanceView;
    // Горизонтальный блок с кнопками "Поставить под охрану" и "Снять с охраны"
    LinearLayout armDisarmLayout;
    ImageView settings, armImage, disarmImage, alarmButtonImage, statusImage, editAlias;
    /**
     * Scratch holder for theme attribute lookups; a new one is made before each resolveAttribute
     * call.
     */
    TypedValue typedValue;

    TextView objectAlias, objectNumber, objectStatusText, objectAddress, objectsBalance, armText, disarmText, alarmButtonText;
    View objectCard, objectVideos, events, objectZones;
    /**
     * Copied from Globals.CURRENT_OBJECT_SELECTED and replaced by mMessageReceiver; prepareScene
     * and the click listeners read its fields, so a selected object must exist before onCreate
     * runs.
     */
    AccountInfo currentObject;
    /**
     * Set by prepareScene; while true, the arm and disarm buttons only show a toast instead of
     * sending a request.
     */
    Boolean lowBalance = false;

    private SwipeRefreshLayout pullToRefresh;
    /**
     * Keeps the banner dialog so that its close icon can dismiss it.
     */
    private AlertDialog alert;

    /**
     * Looks up every view once; it must run after setContentView and before prepareScene and
     * addEvents, which use these fields.
     */
    private void initializeElements() {
        mainLayout = findViewById(R.id.main_layout);

        back = findViewById(R.id.object_back_button);
        pay = findViewById(R.id.object_pay);
        settings = findViewById(R.id.object_settings);
        objectAlias = findViewById(R.id.object_alias);
        objectNumber = findViewById(R.id.object_number);
        statusImage = findViewById(R.id.object_status_image);
        objectStatusText = findViewById(R.id.object_status_text);
        objectAddress = findViewById(R.id.object_address);
        alarmButton = findViewById(R.id.object_alarm_button);
        events = findViewById(R.id.object_events);
        objectCard = findViewById(R.id.object_card);
        objectVideos = findViewById(R.id.object_videos);
        objectsBalance = findViewById(R.id.object_balance);
        objectZones = findViewById(R.id.object_devices);

        objectArm = findViewById(R.id.object_arm);
        armImage = findViewById(R.id.object_arm_image);
        armText = findViewById(R.id.object_arm_text);
        objectDisarm = findViewById(R.id.object_disarm);
        disarmImage = findViewById(R.id.object_disarm_image);
        disarmText = findViewById(R.id.object_disarm_text);
        armDisarmLayout = findViewById(R.id.arm_disarm_layout);

        alarmButtonImage = findViewById(R.id.object_alarm_button_image);
        alarmButtonText = findViewById(R.id.object_alarm_button_text);
        editAlias = findViewById(R.id.edit_alias);

        // The null guard leaves currentObject unchanged when no object is selected globally.
        if (Globals.CURRENT_OBJECT_SELECTED != null){
            currentObject = Globals.CURRENT_OBJECT_SELECTED;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate is still called on this early-exit path because an Activity must call it
        // before returning from onCreate.
        if (Globals.signInInfoCorrupt(this)) {
            Intent _intent = new Intent(this, LoginTabBar.class);
            startActivity(_intent);
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_without_api);

        // Both receivers are registered before the scene is drawn and are removed again in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("objectsBroadcaster"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStopReceiver, new IntentFilter("stopRefreshing"));

        // Обновление элементов окна по свайпу вниз
        pullToRefresh = findViewById(R.id.refreshControl);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by this swipe is turned off only by updateStopReceiver or by
                // the callbacks in Manipulate, so a swipe refresh must end with a "stopRefreshing"
                // broadcast.
                Globals.updateGlobalData(ObjectWithoutApi.this);
            }
        });

        getSupportActionBar().hide();
        initializeElements();
        prepareScene();
        addEvents();

        // Если не доступно отображение кнопок "поставить"/"снять" в приложении отключить отреесовку этих элементов
        if (!currentObject.ToolboxApiAvailable) {
            armDisarmLayout.removeAllViews();
        }

    }

    /**
     * Redraws the screen from the global account data and currentObject; it is safe to call again,
     * as mMessageReceiver does on each update.
     */
    void prepareScene(){

        // Low balance means the debt is larger than the tariff: Balance -600 with Tariff 500 gives
        // 600 > 500, which is low, while Balance -400 gives 400 > 500, which is false.
        lowBalance = Globals.signInInfo.Balance * -1 > Globals.signInInfo.Tariff;

        if (lowBalance) {
            // The null check keeps repeated calls from adding a second banner.
            if (lowBalanceView == null) {
                lowBalanceView = getLayoutInflater().inflate(R.layout.low_balance_one_object, null);
                mainLayout.addView(lowBalanceView, 1);

                MaterialButton debtPayButton = lowBalanceView.findViewById(R.id.debt_pay_button);

                // The whole banner and its pay button both lead to the payment screen.
                lowBalanceView.setOnClickListener(v -> startActivity(new Intent(ObjectWithoutApi.this, PaymentScreen.class)));
                debtPayButton.setOnClickListener(v -> startActivity(new Intent(ObjectWithoutApi.this, PaymentScreen.class)));
            }
        } else if (lowBalanceView != null) {
            mainLayout.removeView(lowBalanceView);

        }

        objectsBalance.setText(Globals.signInInfo.Balance + " ₽");
        objectAlias.setText(currentObject.Alias);
        objectNumber.setText("№ " + currentObject.Account);
        objectAddress.setText(currentObject.Address);

        // A null PanelState makes the string switch and equals() throw. A restart would throw
        // again, so any exception here sends the user to the login screen and closes this one
        // instead of leaving a half-drawn screen.
        try {
            prepareArmStatus();
            prepareMenu();
        } catch (Exception e){
            startActivity(new Intent(ObjectWithoutApi.this, LoginTabBar.class));
            finish();
        }

        // A balance of exactly 0 falls into the red branch; only a positive balance gives a green
        // pay button.
        if (Globals.signInInfo.Balance > 0) {
            pay.setBackground(getDrawable(R.drawable.big_rounded_corners_green));
        } else {
            pay.setBackground(getDrawable(R.drawable.big_rounded_corners_red));
        }
    }

    /**
     * Colours the status icon and text from PanelState; "armed" and "partiallyArmed" use the
     * theme's dark blue, and any other value, including "disarmed", is shown as disarmed in dark
     * green.
     */
    void prepareArmStatus() {
        switch (currentObject.PanelState) {
            case "armed":
                statusImage.setImageResource(R.drawable.lock_fill);

                typedValue = new TypedValue();
                // With resolveRefs true, typedValue.data holds the final colour int of the theme
                // attribute.
                getTheme().resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                int correctArmStatusColor = typedValue.data;
                statusImage.setColorFilter(correctArmStatusColor);

                objectStatusText.setText("Под охраной");
                objectStatusText.setTextColor(correctArmStatusColor);
                break;

            case "partiallyArmed":
                statusImage.setImageResource(R.drawable.lock_rectangle);

                typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                correctArmStatusColor = typedValue.data;
                statusImage.setColorFilter(correctArmStatusColor);

                objectStatusText.setText("Частично под охраной");
                objectStatusText.setTextColor(correctArmStatusColor);
                break;

            default:
                statusImage.setImageResource(R.drawable.lock_open_fill);

                typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.darkGreenColor, typedValue, true);
                correctArmStatusColor = typedValue.data;
                statusImage.setColorFilter(correctArmStatusColor);

                objectStatusText.setText("Снят с охраны");
                objectStatusText.setTextColor(correctArmStatusColor);
        }
    }

    /**
     * Highlights the action that is available now. When the panel is "armed", the disarm button
     * gets a green background and white text. For any other state, including "partiallyArmed", the
     * arm button gets a blue background and white text. The other button keeps the default
     * background and the theme text colour.
     */
    void prepareMenu(){
        int currentTextColor;

        if (currentObject.PanelState.equals("armed")) {
            objectArm.setBackground(getDrawable(R.drawable.big_rounds_default));
            objectDisarm.setBackground(getDrawable(R.drawable.big_rounded_corners_green));

            typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.whiteColor, typedValue, true);
            currentTextColor = typedValue.data;
            disarmText.setTextColor(currentTextColor);
            disarmImage.setColorFilter(currentTextColor);

            typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
            currentTextColor = typedValue.data;
            armText.setTextColor(currentTextColor);
            armImage.setColorFilter(currentTextColor);
        } else {
            objectArm.setBackground(getDrawable(R.drawable.big_rounded_corners_blue));
            objectDisarm.setBackground(getDrawable(R.drawable.big_rounds_default));

            typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.whiteColor, typedValue, true);
            currentTextColor = typedValue.data;
            armText.setTextColor(currentTextColor);
            armImage.setColorFilter(currentTextColor);

            typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
            currentTextColor = typedValue.data;
            disarmText.setTextColor(currentTextColor);
            disarmImage.setColorFilter(currentTextColor);
        }

        // The alarm button is red when the object has one and gray otherwise; both states stay
        // clickable and open different screens.
        if (currentObject.HasAlarmButton) {
            alarmButton.setBackground(getDrawable(R.drawable.big_rounded_corners_red));
        } else {
            alarmButton.setBackground(getDrawable(R.drawable.big_rounded_corners_gray));
        }
    }

    /**
     * Wires every click listener; the lambdas read currentObject and lowBalance when clicked, so
     * they see values refreshed by prepareScene.
     */
    void addEvents(){

        // Calls the superclass back handling directly.
        back.setOnClickListener(v -> super.onBackPressed());

        pay.setOnClickListener(v -> {
            Intent _intent = new Intent(ObjectWithoutApi.this, PaymentScreen.class);
            startActivity(_intent);
        });

        settings.setOnClickListener(v -> {
            Intent _intent = new Intent(ObjectWithoutApi.this, SettingsActivity.class);
            startActivity(_intent);
        });

        // HasAlarmButton picks which of the two alarm screens opens.
        alarmButton.setOnClickListener(v -> {

            if (currentObject.HasAlarmButton) {
                Intent _intent = new Intent(ObjectWithoutApi.this, AlarmButtonEnabled.class);
                startActivity(_intent);
            } else {
                Intent _intent = new Intent(ObjectWithoutApi.this, AlarmButtonDisabled.class);
                startActivity(_intent);
            }
        });

        events.setOnClickListener(v -> {
            Intent _intent = new Intent(ObjectWithoutApi.this, OnlyOneObjectEventsList.class);
            startActivity(_intent);
        });

        // Opens the object's card in an external viewer, with the account number appended as the
        // account query parameter.
        objectCard.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://cards.vendor.example/PdfCard/GetClientPdf?account=" + currentObject.Account));
            startActivity(browserIntent);
        });

        objectVideos.setOnClickListener(v -> {
            Intent _intent = new Intent(ObjectWithoutApi.this, OnlyOneObjectVideosList.class);
            startActivity(_intent);
        });

        editAlias.setOnClickListener(v -> showEditAliasDialog());

        objectZones.setOnClickListener(v -> {
            Intent _intent = new Intent(ObjectWithoutApi.this, ObjectZonesActivity.class);
            startActivity(_intent);
        });

        // lowBalance is the value from the last prepareScene run; when it is true, no request is
        // sent.
        objectArm.setOnClickListener(v -> {
            if (lowBalance) {
                Toast.makeText(this, "Функции управления ограничены", Toast.LENGTH_LONG).show();
            } else {
                Manipulate(true);
            }
        });



        // Same gate as the arm button, but it asks Manipulate to disarm.
        objectDisarm.setOnClickListener(v -> {
            if (lowBalance) {
                Toast.makeText(this, "Функции управления ограничены", Toast.LENGTH_LONG).show();
            } else {
                Manipulate(false);
            }
        });
    }

    // Вывод диалогового окна для изменения названия
    void showEditAliasDialog() {
        // Builds a fresh dialog on each call; nothing keeps a reference to it after this method
        // except the listeners inside it.
        Dialog aliasDialog = new Dialog(this, R.style.my_dialog);
        aliasDialog.setContentView(R.layout.modal_edit_alias);

        aliasDialog.show();
        aliasDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Текстовое поле с названием объекта
        EditText aliasTextField = aliasDialog.findViewById(R.id.modal_change_alias);
        // The starting text is set before the watcher is attached, so it is not stored in
        // currentAlias.
        aliasTextField.setText(Globals.CURRENT_OBJECT_SELECTED.Alias);

        // Надпись с количеством введённых символов n/16
        TextView charactersCount = aliasDialog.findViewById(R.id.modal_edit_alias_chars_count);
        // Example: an alias of 10 characters shows "10/16".
        charactersCount.setText(Globals.CURRENT_OBJECT_SELECTED.Alias.length() + "/16");

        // Кнопка "Сохранить"
        Button save = aliasDialog.findViewById(R.id.modal_save_alias);

        // Массив для хранения названия для текущего объекта. Массив нужен для того,
        // чтобы иметь возможность менять его значение внутри метода addTextChangedListener для aliasTextField
        final String[] currentAlias = new String[1];

        // Установка слушателя события изменения текста в текстовом поле
        aliasTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Если длина строки больше 16 символов, не даём писать дальше
                if (s.toString().length() > 16) {
                   // Puts back the last accepted text; if no edit has been accepted yet,
                   // currentAlias[0] is still null.
                   aliasTextField.setText(currentAlias[0]);
                } else {
                    charactersCount.setText(s.toString().length() + "/16");
                    // Сохранение в массив
                    currentAlias[0] = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Если было нажато на кнопку "Сохранить"
        save.setOnClickListener(v -> {
            // Если значения изменены были
            if (currentAlias[0] != null && !currentAlias[0].equals("")) {
                // currentAlias[0] is null when the user never typed, so an untouched dialog only
                // closes; an emptied field also only closes, so an empty alias is never sent.
                saveAlias(aliasDialog, currentAlias[0]);
            } else {
                // Закрываем всплывающее окно редактирования названия
                aliasDialog.dismiss();
                Log.e("SAVE ALIAS", "NO CHANGES MADE");
            }
        });
    }

    // Обновление значение названия объекта
    void saveAlias(Dialog dialog, String alias) {

        // Posts the new alias for currentObject.Account; any successful response counts as saved,
        // because the body is not read.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "CreateAccountAlias",
                response -> {
                    // ниже изменяем значение названия в глобальных переменных
                    Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).Alias = alias;
                    // Both the list entry and the selected object are updated, so every screen
                    // that reads either copy sees the new name.
                    Globals.CURRENT_OBJECT_SELECTED.Alias = alias;

                    Intent alias_broadcast = new Intent("objectsBroadcaster");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alias_broadcast);

                    dialog.dismiss();
                    // Recreating the activity rebuilds the screen with the new alias once the
                    // dialog is closed.
                    recreate();

                }, error -> {
            // On failure the dialog stays open with the typed text, so the user can press save
            // again.
            Toast.makeText(ObjectWithoutApi.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("account", currentObject.Account);
                params.put("alias", alias);
                return params;
            }
        };

        // Timeouts and retries come from the shared Globals policy.
        postRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(postRequest);
    }

    /**
     * Applies an arm or disarm locally after the server accepted it: true becomes "armed" and
     * false becomes "disarmed".
     */
    void updateAccountStatus(boolean arm) {

        String status = arm ? "armed" : "disarmed";

        // Both panel-state fields are set to the same value on the selected object and on its list
        // entry.
        Globals.CURRENT_OBJECT_SELECTED.PanelState = status;
        Globals.CURRENT_OBJECT_SELECTED.HikvisionPanelState = status;

        Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).HikvisionPanelState = status;
        Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).PanelState = status;

        Intent updateInterfaceIntent = new Intent("objectsBroadcaster");
        // The broadcast also reaches this activity's own mMessageReceiver, which runs prepareScene
        // just before recreate.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateInterfaceIntent);

        // Recreating redraws the whole screen, including the arm and disarm button colours from
        // prepareMenu.
        recreate();
    }

    // Функция для постановки/снятия с охраны
    void Manipulate(Boolean arm){
        // Sends the arm (true) or disarm (false) command for currentObject; the refresh spinner
        // shows while it runs, and both callbacks turn it off.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        pullToRefresh.setRefreshing(true);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "ManipulateWPanel",
                response -> {
                    // The reply is parsed as ServerResponse and its Message is shown as is; only
                    // when the reply is Ok is the local state set from the requested action.
                    ServerResponse serverResponse = new Gson().fromJson(response, ServerResponse.class);
                    Toast.makeText(ObjectWithoutApi.this, serverResponse.Message, Toast.LENGTH_LONG).show();
                    pullToRefresh.setRefreshing(false);
                    if (Boolean.TRUE.equals(serverResponse.Ok)) updateAccountStatus(arm);
        }, error -> {
            Toast.makeText(this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            pullToRefresh.setRefreshing(false);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("account", currentObject.Account);
                // Boolean.toString sends the literal text "true" or "false".
                params.put("arm", arm.toString());

                return params;
            }
        };

        postRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(postRequest);
    }

    // Приёмник сигнала об остановке обновления данных
    private BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        // Only turns off the refresh spinner; it changes no data.
        @Override
        public void onReceive(Context context, Intent intent) {

            // переключение кружка для обновления данных в фоновом режиме и остановка обновления при ошибке
            if (pullToRefresh != null) {
                // The null check covers a broadcast that arrives before the spinner view has been
                // found.
                pullToRefresh.setRefreshing(false);
            }
        }
    };
    // Приёмник сигнала об обновлении данных объектов
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The selected object is refreshed only when the sign-in data is valid and at least
            // one object exists; otherwise the user is sent to the login screen.
            if (!Globals.signInInfoCorrupt(context) && !Globals.SIGNININFO_CORRUPT && Globals.signInInfo != null && Globals.signInInfo.AccountInfos.size() != 0) {
                // Clamps the index when the list shrank: with 3 objects and index 4, the index
                // becomes 2, the last object.
                if (Globals.CURRENT_OBJECT_INDEX_SELECTED > Globals.signInInfo.AccountInfos.size() - 1) {
                    Globals.CURRENT_OBJECT_INDEX_SELECTED = Globals.signInInfo.AccountInfos.size() - 1;
                }
                Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED);
                currentObject = Globals.CURRENT_OBJECT_SELECTED;
                prepareScene();
                Log.e("MESSAGE_RECEIVER", "MESSAGE RECEIVED");
            } else {
                // The login screen is started on top of this one; this activity itself is not
                // finished here.
                Intent _intent = new Intent(context, LoginTabBar.class);
                startActivity(_intent);
            }

        }
    };
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    protected void onDestroy() {
        // Must match the two registrations in onCreate; LocalBroadcastManager ignores a receiver
        // that was never registered, which covers the early return in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStopReceiver);
        super.onDestroy();
    }

    /**
     * Shows the prize-draw banner in an AlertDialog and stores it in alert, so the banner's close
     * icon can dismiss it.
     */
    private void showBannerView(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setView(getBanerView());
        alert = alertDialog.create();
        alert.show();
    }

    /**
     * Wraps text in an HTML font tag: ("призов", "#FF0000") gives <font
     * color=#FF0000>призов</font>.
     */
    private String getColoredColor(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    private View getBanerView(){

        View dialogView = getLayoutInflater().inflate(R.layout.activity_sale_banner, null);
        ImageView close = dialogView.findViewById(R.id.sale_banner_close);
        TextView header = dialogView.findViewById(R.id.sale_banner_header_text);
        MaterialButton shareButton = dialogView.findViewById(R.id.sale_banner_share_button);
        TextView conditions = dialogView.findViewById(R.id.sale_banner_conditions_text);

        String headerText = getColoredColor("Участвуйте в розыгрыше", "#000000") + " "
                + getColoredColor("призов", "#FF0000");

        // Html.fromHtml turns the tags into coloured spans, so the header shows black and red
        // words on one line.
        header.setText(Html.fromHtml(headerText));

        close.setEnabled(true);

        // Uses the alert field, which showBannerView sets before the dialog appears.
        close.setOnClickListener(view -> {
            alert.dismiss();
        });

        conditions.setEnabled(true);
        // The conditions text opens the draw's conditions page with ACTION_VIEW.
        conditions.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://t.me/example_channel/82"));
            startActivity(browserIntent);
        });

        // Shares a plain-text message with the user's referral link through the system chooser,
        // using the same title as both the subject and the chooser header.
        shareButton.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            String message = "Подключай охранную систему и участвуй в розыгрыше на " + Globals.signInInfo.ReferralLink + "!";

            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            String shareDialogTitle = "Участвуй в розыгрыше!";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareDialogTitle);
            startActivity(Intent.createChooser(sendIntent, shareDialogTitle));

        });


        return dialogView;
    }

}
