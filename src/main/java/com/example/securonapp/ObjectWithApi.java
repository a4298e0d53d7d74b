/*
 * Shows one selected security account taken from Globals, draws its balance, identity and arm
 * state, and lets the user arm, disarm, night-arm, rename it or open related screens. onCreate
 * checks the session, registers two local broadcast receivers, binds views in initializeElements,
 * then draws with prepareScene and wires clicks in addEvents. The screen is redrawn whenever an
 * "objectsBroadcaster" broadcast arrives, and a "stopRefreshing" broadcast ends the
 * pull-to-refresh spinner. Control requests and alias saves go out as Volley form POSTs. On
 * success they patch the shared Globals account data, broadcast the change and recreate the
 * activity.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.PaymentScreen;
import com.example.SettingsActivity;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class ObjectWithApi extends AppCompatActivity {
    /**
     * Account drawn by every prepare* method, copied from Globals.CURRENT_OBJECT_SELECTED at
     * startup and again on each objectsBroadcaster message. prepareScene reads it outside its try
     * block, so it must be set before that call.
     */
    AccountInfo currentObject;
    /**
     * lowBalanceView is null until prepareScene first inflates the low-balance banner, so the
     * banner and its click handlers are created at most once per activity instance.
     */
    View back, pay, arm, nightMode, disarm, alarmButton, events, objectCard, objectDevices, objectZones, objectVideos, lowBalanceView, armDisarmScheduller;
    LinearLayout mainLayout;
    ImageView armImage, nightModeImage, disarmImage, alarmButtonImage;
    TextView objectAlias, objectNumber, objectAddress, objectStatusText, armText, nightModeArmText, disarmText, alarmButtonText, objectsBalance;
    ImageView statusImage, settings, editAlias;
    /**
     * Set only by prepareScene; while true the arm, disarm, night-mode and zones buttons show a
     * toast instead of acting.
     */
    Boolean lowBalance = false;
    /**
     * Scratch holder for theme attribute lookups; each resolveAttribute call overwrites its data,
     * so a color must be read right after the lookup that produced it.
     */
    TypedValue typedValue;

    /**
     * Spinner shown while a request is in flight; hidden by the Volley callbacks or by the
     * stopRefreshing receiver.
     */
    private SwipeRefreshLayout pullToRefresh;

    /**
     * Holds the banner dialog so the close button built in getBanerView can dismiss it later.
     */
    private AlertDialog alert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With a corrupt session nothing on this screen can be drawn, so the user is sent to the
        // login tabs before any view or receiver is set up.
        if(Globals.signInInfoCorrupt(this)){
            Intent intent = new Intent(this, LoginTabBar.class);
            startActivity(intent);
            finish();
            // Android requires super.onCreate on every path out of onCreate, including this early
            // return after finish.
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_with_api);

        //Регистрируем ресиверы
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("objectsBroadcaster"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStopReceiver,
                new IntentFilter("stopRefreshing"));

        pullToRefresh = findViewById(R.id.refreshControl);
        // A pull asks Globals to reload all data; that reload is expected to end with the
        // broadcasts handled by the two receivers registered above.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Globals.updateGlobalData(ObjectWithApi.this);

            }
        });

        getSupportActionBar().hide(); //Убираем топ бар


        // Views must be bound before prepareScene and addEvents, which dereference them without
        // null checks.
        initializeElements();

        prepareScene();
        addEvents();
    }

    private void initializeElements(){
        mainLayout = findViewById(R.id.main_layout);
        back = findViewById(R.id.object_back_button);
        pay = findViewById(R.id.object_pay);
        settings = findViewById(R.id.object_settings);
        objectAlias = findViewById(R.id.object_alias);
        objectNumber = findViewById(R.id.object_number);
        statusImage = findViewById(R.id.object_status_image);
        objectStatusText = findViewById(R.id.object_status_text);
        objectAddress = findViewById(R.id.object_address);
        arm = findViewById(R.id.object_arm);
        nightMode = findViewById(R.id.night_mode_arm);
        disarm = findViewById(R.id.object_disarm);
        alarmButton = findViewById(R.id.object_alarm_button);
        events = findViewById(R.id.object_events);
        objectCard = findViewById(R.id.object_card);
        objectDevices = findViewById(R.id.object_devices);
        objectZones = findViewById(R.id.object_zones);
        objectVideos = findViewById(R.id.object_videos);
        objectsBalance = findViewById(R.id.object_balance);
        armImage = findViewById(R.id.object_arm_image);
        armText = findViewById(R.id.object_arm_text);
        nightModeImage = findViewById(R.id.night_mode_image);
        nightModeArmText = findViewById(R.id.night_mode_text);
        disarmImage = findViewById(R.id.object_disarm_image);
        disarmText = findViewById(R.id.object_disarm_text);
        alarmButtonImage = findViewById(R.id.object_alarm_button_image);
        alarmButtonText = findViewById(R.id.object_alarm_button_text);
        armDisarmScheduller = findViewById(R.id.arm_disarm_scheduller);
        editAlias = findViewById(R.id.edit_alias);

        // When nothing is selected, currentObject keeps its previous value, which is null on first
        // creation.
        if(Globals.CURRENT_OBJECT_SELECTED != null){
            currentObject = Globals.CURRENT_OBJECT_SELECTED;
        }
    }

    //Ресивер для обновления объектов
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // Any invalid session or an empty account list sends the user to login; this branch
            // starts the login screen but does not finish this one.
            if(Globals.signInInfoCorrupt(ctx) || Globals.SIGNININFO_CORRUPT || Globals.signInInfo == null || Globals.signInInfo.AccountInfos.size() == 0){
                Intent newIntent = new Intent(ctx, LoginTabBar.class);
                startActivity(newIntent);
            }else{
                // Keeps the selected index inside the refreshed list, which may have shrunk: with
                // 3 accounts and index 5 the index becomes 2. The first branch has already
                // excluded an empty list, so size - 1 is never negative here.
                if(Globals.CURRENT_OBJECT_INDEX_SELECTED > Globals.signInInfo.AccountInfos.size() - 1){
                    Globals.CURRENT_OBJECT_INDEX_SELECTED = Globals.signInInfo.AccountInfos.size() - 1;
                }

                // Reselect from the fresh list, because the refresh may have replaced the account
                // objects, then redraw with them.
                Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED);

                currentObject = Globals.CURRENT_OBJECT_SELECTED;

                prepareScene();
                Log.e("MESSAGE_RECEIVER", "MESSAGE RECEIVED");
            }
        }
    };

    /**
     * Ends the pull-to-refresh animation when a global refresh reports it is done; the null check
     * covers a broadcast arriving before pullToRefresh is bound.
     */
    private BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(pullToRefresh != null){
                pullToRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Redraws everything that depends on data: low-balance banner, balance text, identity fields,
     * arm state and button colors. The account counts as low when the debt exceeds the tariff:
     * Balance -600 with Tariff 500 gives 600 > 500, so lowBalance is true; Balance -400 gives 400
     * > 500, false; any non-negative balance is never low.
     */
    void prepareScene(){
        //Устанавливаем данные объекта
        //Проверяем баланс
        if(Globals.signInInfo.Balance * -1 > Globals.signInInfo.Tariff){
            //Значит баланс ниже допустимого
            lowBalance = true;

            //Добавляем плашку о низком балансе
            if(lowBalanceView == null) {
                lowBalanceView = getLayoutInflater().inflate(R.layout.low_balance_one_object, null);
                // Index 1 places the banner directly after the first child of the main layout
                // instead of at the end.
                mainLayout.addView(lowBalanceView, 1);

                MaterialButton btn = lowBalanceView.findViewById(R.id.debt_pay_button);

                // Both the whole banner and its pay button open the payment screen, so a tap
                // anywhere on it leads to payment.
                lowBalanceView.setOnClickListener((view)->{
                    Intent payScreen = new Intent(ObjectWithApi.this, PaymentScreen.class);
                    startActivity(payScreen);
                });

                btn.setOnClickListener((view) -> {
                    Intent payScreen = new Intent(ObjectWithApi.this, PaymentScreen.class);
                    startActivity(payScreen);
                });
            }
        }else{
            // Leaving the low state removes the banner from the layout and lifts the control
            // restriction on the next tap.
            lowBalance = false;
            if(lowBalanceView != null){
                mainLayout.removeView(lowBalanceView);
            }
        }

        // Shows the raw balance followed by the ruble sign, for example "-600 ₽".
        objectsBalance.setText(Globals.signInInfo.Balance + " " + "\u20bd");

        // Alias, account number with a numero sign, and address come straight from the selected
        // account; a null currentObject fails here, outside the try block.
        objectAlias.setText(currentObject.Alias);
        objectNumber.setText("\u2116 " + currentObject.Account);
        objectAddress.setText(currentObject.Address);
        // Any exception while drawing arm state or the menu is treated as unusable data: the user
        // is sent to login and this screen is finished. This includes a null HikvisionPanelState,
        // because switching on a null String throws.
        try {
            prepareArmStatus();
            prepareMenu();
        }catch(Exception ex){
            Intent i = new Intent(ObjectWithApi.this, LoginTabBar.class);
            startActivity(i);
            finish();
        }

        // Only a strictly positive balance gets the green pay button; zero or any debt gets red.
        if(Globals.signInInfo.Balance > 0){
            pay.setBackground(getDrawable(R.drawable.big_rounded_corners_green));
        }else {
            pay.setBackground(getDrawable(R.drawable.big_rounded_corners_red));
        }

    }

    /**
     * Maps HikvisionPanelState to the status icon, label and tint. "armed" and "partiallyArmed"
     * share the blue tint but use different lock icons. Every other value, such as "disarmed",
     * falls to the open-lock green style.
     */
    void prepareArmStatus(){
        switch(currentObject.HikvisionPanelState){
            // default is written first but Java still tries both named cases first; this block
            // runs only when neither string matches.
            default: {
                statusImage.setImageResource(R.drawable.lock_open_fill);
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                // The color comes from the current theme attribute rather than a fixed resource,
                // so the tint follows the active theme.
                theme.resolveAttribute(R.attr.darkGreenColor, typedValue, true);
                int color = typedValue.data;
                statusImage.setColorFilter(color);
                objectStatusText.setText("Снят с охраны");
                objectStatusText.setTextColor(color);
                break;
            }
            case "armed": {
                statusImage.setImageResource(R.drawable.lock_fill);
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                int color = typedValue.data;
                statusImage.setColorFilter(color);
                objectStatusText.setText("Под охраной");
                objectStatusText.setTextColor(color);
                break;
            }
            case "partiallyArmed": {
                statusImage.setImageResource(R.drawable.lock_rectangle);
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                int color = typedValue.data;
                statusImage.setColorFilter(color);
                objectStatusText.setText("Частично под охраной");
                objectStatusText.setTextColor(color);
                break;
            }
        }
    }

    /**
     * Colors the three control buttons to show which actions apply in the current state, then
     * colors the alarm button. A highlighted button gets a colored background with white text and
     * icon, while an inactive one gets the default background with the theme text color.
     */
    void prepareMenu() {
        switch (currentObject.HikvisionPanelState) {
            // When armed, only disarm is highlighted, in green.
            case "armed": {
                //Устанавливаем правильные фоны для меню
                arm.setBackground(getDrawable(R.drawable.big_rounds_default));
                disarm.setBackground(getDrawable(R.drawable.big_rounded_corners_green));
                nightMode.setBackground(getDrawable(R.drawable.big_rounds_default));
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.whiteColor, typedValue, true);
                int color = typedValue.data;
                disarmText.setTextColor(color);
                disarmImage.setColorFilter(color);
                // The same TypedValue is reused; color is reread right after this second lookup
                // because it replaces the white value.
                theme.resolveAttribute(R.attr.textColor, typedValue, true);
                color = typedValue.data;
                armText.setTextColor(color);
                armImage.setColorFilter(color);
                nightModeArmText.setTextColor(color);
                nightModeImage.setColorFilter(color);
                break;
            }
            // When partially armed, all three actions stay highlighted: arm and night mode in
            // blue, disarm in green.
            case "partiallyArmed": {
                arm.setBackground(getDrawable(R.drawable.big_rounded_corners_blue));
                nightMode.setBackground(getDrawable(R.drawable.big_rounded_corners_blue));
                disarm.setBackground(getDrawable(R.drawable.big_rounded_corners_green));
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.whiteColor, typedValue, true);
                int color = typedValue.data;
                armText.setTextColor(color);
                nightModeArmText.setTextColor(color);
                disarmText.setTextColor(color);
                armImage.setColorFilter(color);
                nightModeImage.setColorFilter(color);
                disarmImage.setColorFilter(color);
                break;
            }
            // Any other state, disarmed included, highlights arm and night mode and leaves disarm
            // inactive.
            default: {
                arm.setBackground(getDrawable(R.drawable.big_rounded_corners_blue));
                nightMode.setBackground(getDrawable(R.drawable.big_rounded_corners_blue));
                disarm.setBackground(getDrawable(R.drawable.big_rounds_default));
                typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.whiteColor, typedValue, true);
                int color = typedValue.data;
                armText.setTextColor(color);
                armImage.setColorFilter(color);
                nightModeImage.setColorFilter(color);
                nightModeArmText.setTextColor(color);
                theme.resolveAttribute(R.attr.textColor, typedValue, true);
                color = typedValue.data;
                disarmText.setTextColor(color);
                disarmImage.setColorFilter(color);
            }
        }

        //Если есть тревожная кнопка то делаем красный цвет
        if(currentObject.HasAlarmButton){
            // Red signals an alarm button is available; gray that it is not. The click handler in
            // addEvents picks the matching screen from the same flag.
            alarmButton.setBackground(getDrawable(R.drawable.big_rounded_corners_red));
        }else{
            alarmButton.setBackground(getDrawable(R.drawable.big_rounded_corners_gray));
        }
    }

    /**
     * Attaches click handlers once per activity instance; they read lowBalance and currentObject
     * at tap time, so redraws by prepareScene take effect without rewiring.
     */
    void addEvents(){
        back.setOnClickListener( view -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        pay.setOnClickListener( view -> {
            Intent i = new Intent(this, PaymentScreen.class);
            startActivity(i);
        });

        settings.setOnClickListener( view -> {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        });

        //При нажатии на кнопку Поставить
        arm.setOnClickListener( view -> {
            // The three control buttons and zones check the flag on every tap, so a balance change
            // picked up by a refresh applies on the next tap.
            if(lowBalance){
                Toast.makeText(ObjectWithApi.this,"Функции управления ограничены", Toast.LENGTH_LONG).show();
            }else{
                sendApiRequest("API/ArmDevice");
            }


        });

        //При нажатии на кнопку Снять
        disarm.setOnClickListener( view -> {
            if(lowBalance){
                Toast.makeText(ObjectWithApi.this,"Функции управления ограничены", Toast.LENGTH_LONG).show();
            }else{
                sendApiRequest("API/DisarmDevice");
            }
        });

        //При нажатии на кнопку Снять в ночной режим
        nightMode.setOnClickListener( view -> {
            if(lowBalance){
                Toast.makeText(ObjectWithApi.this,"Функции управления ограничены", Toast.LENGTH_LONG).show();
            }else{
                sendApiRequest("API/NightModeArm");
            }
        });

        // Opens one of two different screens depending on whether the account has an alarm button.
        alarmButton.setOnClickListener( view -> {
            if(currentObject.HasAlarmButton){
                Intent i = new Intent(this, AlarmButtonEnabled.class);
                startActivity(i);
            }else{
                Intent i = new Intent(this, AlarmButtonDisabled.class);
                startActivity(i);
            }
        });
        events.setOnClickListener( view -> {
            Intent i = new Intent(this, OnlyOneObjectEventsList.class);
            startActivity(i);
        });
        objectCard.setOnClickListener( view -> {
            // The account number is appended to the query string and the URL is handed to whatever
            // app handles ACTION_VIEW.
            String url = "https://my.alarm-service.example/PdfCard/GetClientPdf?account=" + currentObject.Account;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        objectDevices.setOnClickListener( view -> {
            Intent i = new Intent(this, HikvisionApiDevicesList.class);
            startActivity(i);
        });

        objectZones.setOnClickListener( view -> {
            // Zones control is restricted by a low balance like the arm buttons, whereas events,
            // devices and videos are not checked.
            if(lowBalance){
                Toast.makeText(ObjectWithApi.this,"Функции управления ограничены", Toast.LENGTH_LONG).show();
            }else{
                Intent i = new Intent(this, HikvisionSubSystemControl.class);
                startActivity(i);
            }
        });

        objectVideos.setOnClickListener( view -> {
            Intent i = new Intent(this, OnlyOneObjectVideosList.class);
            startActivity(i);
        });

        editAlias.setOnClickListener( view -> {
            showEditAliasDialog();
        });

        armDisarmScheduller.setOnClickListener( view -> {
            Intent i = new Intent(this, SchedullerActivity.class);
            startActivity(i);
        });

    }

    /**
     * Turns the request path given to sendApiRequest into the panel state that command should
     * produce, used to update the screen before a server refresh.
     */
    String apiMethodToAccountStatus(String method){
        String status;
        // "API/NightModeArm" becomes "NightModeArm" and maps to "partiallyArmed"; "API/ArmDevice"
        // maps to "armed".
        method = method.replace("API/", "");
        switch (method){
            case "ArmDevice":
                status = "armed";
                break;
            case "NightModeArm":
                status = "partiallyArmed";
                break;
            // "DisarmDevice" and any unrecognised path both become "disarmed".
            default:
                status = "disarmed";
                break;
        }
        return status;
    }

    //Обновление фейкового статуса при отправке запроса
    void updateAccountStatus(String method){
        // Runs only after the server accepted a command. It writes the expected state into both
        // state fields of the selected account.
        String status = apiMethodToAccountStatus(method);
        Globals.CURRENT_OBJECT_SELECTED.PanelState = status;
        Globals.CURRENT_OBJECT_SELECTED.HikvisionPanelState = status;
        // The copy in the account list at the selected index is updated too, so screens reading
        // the list see the same state as those reading the selected object.
        Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).HikvisionPanelState = status;
        Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).PanelState = status;
        // Every registered objectsBroadcaster receiver, including this activity's, redraws from
        // the patched data.
        Intent intent = new Intent("objectsBroadcaster");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // Recreating rebuilds the whole activity, so every view is bound and drawn again from
        // Globals.
        recreate();
    }

    /**
     * Opens a modal for renaming the account with a 16-character limit and a live "n/16" counter.
     * The watcher keeps the last accepted text, and Save sends it through saveAlias.
     */
    void showEditAliasDialog(){
        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(R.layout.modal_edit_alias);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText alias = dialog.findViewById(R.id.modal_change_alias);
        alias.setText(Globals.CURRENT_OBJECT_SELECTED.Alias);
        TextView charsCount = dialog.findViewById(R.id.modal_edit_alias_chars_count);
        // The counter starts from the current alias, for example "Home" shows "4/16".
        charsCount.setText(Globals.CURRENT_OBJECT_SELECTED.Alias.length() + "/16");
        Button save = dialog.findViewById(R.id.modal_save_alias);
        // Single-element array so the anonymous watcher and the save lambda can share mutable
        // text; a plain local would have to be effectively final.
        final String[] aliasText = new String[1];
        alias.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input over 16 characters is replaced by the last accepted text. That setText
                // fires this watcher again with at most 16 characters, which takes the else branch
                // and refreshes the counter.
                if(s.toString().length() > 16){
                    alias.setText(aliasText[0]);
                }else{
                    charsCount.setText(s.toString().length() + "/16");
                    aliasText[0] = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        save.setOnClickListener( view -> {
            // aliasText stays null until the user edits, so saving an untouched or emptied field
            // just closes the dialog with no request.
            if(aliasText[0] != null && !aliasText[0].equals("")){
                saveAlias(dialog, aliasText[0]);
            }else{
                dialog.dismiss();
                Log.e("SAVE ALIAS", "NO CHANGES MADE");
            }
        });
    }

    /**
     * Posts the new alias for the current account and, on success, mirrors it into Globals and
     * rebuilds the screen. The dialog stays open on failure so the user can retry.
     */
    void saveAlias(final Dialog dialog, String newAlias){
        RequestQueue queue = Volley.newRequestQueue(this);
        pullToRefresh.setRefreshing(true);
        // A new Volley queue is built per call and the request goes to the main domain, while
        // control commands use a separate host.
        String url = Globals.MAIN_DOMAIN + "CreateAccountAlias";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not inspected; any successful response is taken as
                        // the rename being stored.
                        Globals.signInInfo.AccountInfos.get(Globals.CURRENT_OBJECT_INDEX_SELECTED).Alias = newAlias;
                        Globals.CURRENT_OBJECT_SELECTED.Alias = newAlias;
                        Intent intent = new Intent("objectsBroadcaster");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        // The dialog is dismissed before recreate, which tears down this
                        // activity's window.
                        dialog.dismiss();
                        recreate();
                        pullToRefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a toast is shown; Globals keeps the old alias.
                Toast.makeText(ObjectWithApi.this,"Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                pullToRefresh.setRefreshing(false);
            }
        }) {
            // Volley sends these entries as the form body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account", currentObject.Account);
                params.put("alias", newAlias);
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(request);
    }

    //Отправка запросов для управления объектом через API
    void sendApiRequest(String url){
        // The spinner doubles as a busy indicator; both callbacks turn it off.
        pullToRefresh.setRefreshing(true);
        RequestQueue queue = Volley.newRequestQueue(this);
        // The url argument is a relative path such as "API/ArmDevice", appended to the control
        // host and kept for updateAccountStatus on success.
        String new_url = Globals.HIKVISION_API_IP + url;
        StringRequest request = new StringRequest(Request.Method.POST, new_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(ObjectWithApi.this,"Сигнал отправлен",Toast.LENGTH_LONG).show();
                        // Any successful response, whatever its body, counts as the command taking
                        // effect, so the local state is patched and the screen recreated.
                        updateAccountStatus(url);
                        pullToRefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the shown state is left unchanged.
                Toast.makeText(ObjectWithApi.this,"Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                pullToRefresh.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the account number is sent; the command itself is chosen by the path.
                params.put("account", currentObject.Account);
                return params;
            }
        };
        // Both requests use the shared retry policy from Globals, so timeouts and retry counts
        // match the rest of the app.
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(request);
    }

    /**
     * Shows the prize-draw banner in an AlertDialog built around the view from getBanerView.
     */
    private void showBannerView(){
        AlertDialog.Builder alertBanner = new AlertDialog.Builder(this);
        View baner = getBanerView();
        alertBanner.setView(baner);
        // alert is assigned after getBanerView has attached the close handler; the handler only
        // reads alert when tapped, by which time it is set.
        alert = alertBanner.create();
        alert.show();
    }

    /**
     * Wraps text in a font tag with the given color so Html.fromHtml can render the header in two
     * colors.
     */
    private String getColoredColor(String orig, String color){
        return "<font color=" + color + ">" + orig + "</font>";
    }

    private View getBanerView() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_sale_banner, null);
        ImageView close = view.findViewById(R.id.sale_banner_close);
        TextView header = view.findViewById(R.id.sale_banner_header_text);
        MaterialButton btn = view.findViewById(R.id.sale_banner_share_button);
        TextView conditions = view.findViewById(R.id.sale_banner_conditions_text);
        String header_black = getColoredColor("Участвуйте в розыгрыше","#000000");
        String prize_red = getColoredColor("призов", "#FF0000");
        // The header is rendered as HTML: black lead text, then the prize word in red.
        header.setText(Html.fromHtml(header_black + " " + prize_red));
        close.setEnabled(true);
        // Closing dismisses the dialog stored in alert rather than anything held by this view.
        close.setOnClickListener( btn_close -> {
            alert.dismiss();
        });

        conditions.setEnabled(true);
        conditions.setOnClickListener( btn_cond -> {
            String url = "https://t.me/example_channel/82";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        btn.setOnClickListener(btn_share -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The shared message embeds the user's referral link from the sign-in data and is
            // offered through the system share chooser.
            String shareText = "Подключай охранную систему и участвуй в розыгрыше на " + Globals.signInInfo.ReferralLink + "!";
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,  "Участвуй в розыгрыше!");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(intent, "Участвуй в розыгрыше!"));
        });

        return view;
    }

    /**
     * Only delegates to the platform recreate, which destroys and rebuilds the activity, running
     * onDestroy and then onCreate.
     */
    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate, so broadcasts stop reaching this
        // destroyed instance and the manager no longer keeps it alive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStopReceiver);
        super.onDestroy();
    }
}
