/*
 * Shows the alarm-panel zones of the currently selected account as a list, fetched as JSON from
 * the API server and cached per account in shared preferences so the last known list appears
 * before the network answers. onCreate loads the cache, wires the list, the pull-to-refresh
 * gesture and the back button, then calls sendCommand, whose SendCommand task posts to
 * GetAllDevices and, on success, replaces info, the cache and rowsCount before asking
 * DeviceTableAdapter to redraw. Each row's switch, edit icon and rename dialog send their own
 * Volley POSTs and patch the in-memory zone or rebuild the activity when the server answers.
 */
package com.example.securonapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.hikvisionapi.AllInfo;
import com.example.securonapp.classes.hikvisionapi.Zone;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class HikvisionApiDevicesList extends AppCompatActivity {
    View backButton;
    ListView devicesList;
    LoadingSpinner spinner;
    String account;
    AllInfo info;
    /**
     * Row count the adapter reports; set to the zone list size each time info is assigned, and
     * left at 0 while info is still null so getView is never asked for a row.
     */
    public int rowsCount = 0;
    private SwipeRefreshLayout pullToRefresh;
    DeviceTableAdapter adapter;


    /**
     * Cache key unique per account, e.g. account "123" gives "HIK_API_DEVICES_123", so switching
     * accounts never shows another account's zones.
     */
    String sharedPreferencesKey = "";
    SharedPreferences sharedPref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikvision_api_devices_list);

        getSupportActionBar().hide();

        boolean isFirstRun = false;
        // Globals.CURRENT_OBJECT_SELECTED must already be set by the screen that opened this one;
        // its account drives both the cache key and every request below.
        this.account = Globals.CURRENT_OBJECT_SELECTED.Account;

        sharedPreferencesKey = "HIK_API_DEVICES_" + this.account;

        spinner = new LoadingSpinner(this);

        sharedPref = getSharedPreferences("SECURON", Context.MODE_PRIVATE);
        String localObjectListString = sharedPref.getString(sharedPreferencesKey, "");

        // An empty string is the getString default, so it means nothing was ever cached for this
        // account; otherwise the stored text is the raw server response saved by onPostExecute and
        // parses into the same AllInfo shape.
        if(!localObjectListString.equals("")) {
            Gson gson = new GsonBuilder().create();

            this.info = gson.fromJson(localObjectListString, AllInfo.class);
            rowsCount = info.Zones.ZoneList.size();
        }
        else {
            // Nothing cached, so the list starts empty (rowsCount stays 0) and the first fetch
            // shows the blocking spinner.
            isFirstRun = true;
        }

        this.devicesList = findViewById(R.id.hikvision_api_list_view);
        this.adapter = new DeviceTableAdapter(this);
        this.devicesList.setAdapter(adapter);

        this.pullToRefresh = findViewById(R.id.refreshControl);

        // A pull always calls sendCommand(true), so the spinner dialog appears on top of the
        // refresh indicator for manual refreshes as well.
        this.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendCommand(true);
            }
        });

        this.backButton = findViewById(R.id.hikvisionapideviceslist_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the base back handling directly, giving the same result as the system back
                // key.
                HikvisionApiDevicesList.super.onBackPressed();
            }
        });

        // The pull gesture starts only when the list cannot scroll further up (direction -1 means
        // up), so a pull mid-list scrolls the list instead of triggering a refresh.
        this.pullToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return devicesList.canScrollVertically(-1);
            }
        });

        // Always refreshes on open; the flag only decides whether the spinner is shown.
        sendCommand(isFirstRun);

    }

    /**
     * Builds the GetAllDevices URL with the account as a query parameter and hands it to a new
     * SendCommand task; the task starts only when the URL parses.
     */
    private void sendCommand(boolean isFirstRun) {
        if(isFirstRun) spinner.ShowDialog();

        String methodUrl = "API/GetAllDevices";

        // With a base address ending in "/" and account "123" this yields base +
        // "API/GetAllDevices?account=123"; appendQueryParameter percent-encodes the account.
        Uri uri = Uri.parse(Globals.HIKVISION_API_IP + methodUrl).buildUpon()
                .appendQueryParameter("account", this.account)
                .build();

        URL url = null;
        try {
            url = new URL(uri.toString());
            // An AsyncTask instance can run once, so every refresh creates a new one;
            // doInBackground runs off the main thread and onPostExecute back on it.
            new SendCommand().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates to the base class; saveNewName calls it to rebuild the screen, which reruns
     * onCreate and so reloads the cache and refetches.
     */
    @Override
    public void recreate() {
        super.recreate();
    }

    /**
     * Performs the list request in the background and returns either the response body, the
     * request URL (empty body) or a fixed error text; onPostExecute tells these apart by content.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {

            // Starts as the request URL so that an empty response body returns the URL unchanged,
            // which onPostExecute recognises by its "GetAllDevices" part.
            String stringUrl = urls[0].toString();
            InputStream inputStream;
            HttpURLConnection urlConnection;
            try {
                urlConnection  = (HttpURLConnection) urls[0].openConnection();
                // The request is a POST with no body; the account travels only in the query
                // string.
                urlConnection.setRequestMethod("POST");

                // Stream setup
                inputStream = urlConnection.getInputStream();

                // Scanner setup
                Scanner scanner = new Scanner(inputStream);
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token.
                scanner.useDelimiter("\\A");

                if (scanner.hasNext()) {
                    stringUrl = scanner.next();
                }

                urlConnection.disconnect();
            }
            catch (IOException e) {
                // Error setup
                e.printStackTrace();
                // Any IOException, including the one getInputStream throws for an HTTP error
                // status, turns into this fixed message, which contains "ошибка" and is therefore
                // rejected by onPostExecute.
                stringUrl = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }

            return stringUrl;
        }
        @Override
        protected void onPostExecute(String result) {
            // Dismissed on every result, including refreshes where the spinner was not shown.
            if (spinner != null) {
                spinner.DismissDialog();
            }

            AllInfo parsed = null;
            try {
                // A non-JSON result such as the error text or an HTML page makes Gson throw a
                // subclass of JsonParseException, leaving parsed null so the failure branch below
                // is taken.
                parsed = new GsonBuilder().create().fromJson(result, AllInfo.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // A result holding "ошибка" or "GetAllDevices" (the request URL left by an empty body),
            // or one that is not the JSON list (such as an HTML page), is treated as failure. The
            // previous list, rowsCount and the cached copy stay as they were, and only a toast is
            // shown.
            if(!result.contains("ошибка") && !result.contains("GetAllDevices") && parsed != null) {
                info = parsed;

                SharedPreferences.Editor editor = sharedPref.edit();
                // Stores the raw response text rather than re-serialising, so the next onCreate
                // parses exactly what the server sent.
                editor.putString(sharedPreferencesKey, result);
                editor.apply();

                // rowsCount has to be updated before notifyDataSetChanged because getCount reads
                // it, not the list size, when the list redraws.
                rowsCount = info.Zones.ZoneList.size();
                adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(HikvisionApiDevicesList.this, "Произошла ошибка при запросе. Повторите попытку позже", Toast.LENGTH_LONG).show();
            }

            // Stops the pull indicator in both branches; otherwise it would keep spinning after a
            // failed refresh.
            pullToRefresh.setRefreshing(false);
        }
    }

    /**
     * Stops the pull-to-refresh indicator when any intent reaches it; the null check covers
     * delivery before the layout has been bound.
     */
    private BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(pullToRefresh != null) pullToRefresh.setRefreshing(false);
        }
    };

    /**
     * Draws each zone from info by position; rows are recycled, so every view property set for one
     * case is also reset in the other cases below.
     */
    private class DeviceTableAdapter extends BaseAdapter { // List view customization
        private LayoutInflater mLayoutInflater;
        DeviceTableAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the shared counter, which is kept equal to info.Zones.ZoneList.size() whenever
            // info changes.
            return rowsCount;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not a zone; getView reads zones from info directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                // Inflated without a parent, so layout parameters from the row's root element are
                // not applied.
                rowView = mLayoutInflater.inflate(R.layout.hikvision_api_device_list_row, null);
            }

            ImageView deviceImage = rowView.findViewById(R.id.devices_list_device_image);

            ImageView batteryImage = rowView.findViewById(R.id.devices_list_battery_image);
            ImageView signalLevelImage = rowView.findViewById(R.id.devices_list_signal_image);
            ImageView tamperEvidentImage = rowView.findViewById(R.id.devices_list_tamperEvident_image);

            ImageView editDeviceName = rowView.findViewById(R.id.editDeviceName);

            TextView deviceName = rowView.findViewById(R.id.devices_list_device_name);
            TextView deviceType = rowView.findViewById(R.id.devices_list_device_type);
            TextView temperature = rowView.findViewById(R.id.devices_list_temperature);
            TextView zoneType = rowView.findViewById(R.id.devices_list_zone_type);
            TextView tamperEvidentText = rowView.findViewById(R.id.devices_list_tamper_evident);
            TextView deviceBypassed = rowView.findViewById(R.id.devices_list_device_active);
            ImageView temperatureImage = rowView.findViewById(R.id.temperature_image);

            SwitchCompat switchView = rowView.findViewById(R.id.device_switch);

            // Each list entry wraps its zone in a Zone field; the lambdas below capture this zone
            // and position.
            Zone zone = info.Zones.ZoneList.get(position).Zone;

            deviceName.setText(zone.name);

            // The edit icon is hidden with alpha 0 but keeps its space, and its listener is
            // cleared so a recycled row cannot open the dialog for a zone that may not be renamed.
            if(zone.CanBeEdited) {
                editDeviceName.setAlpha(1f);
                editDeviceName.setOnClickListener(view -> {
                    showEditNameModal(zone.name, zone.id);
                });
            }
            else {
                editDeviceName.setAlpha(0f);
                editDeviceName.setOnClickListener(null);
            }

            String detectorType = zone.detectorType;

            // Remaps raw detector types before both lookups: a tri-tech detector with a connected
            // camera gets the camera variant of image and name, and the two hexadecimal codes are
            // turned into type names the lookup tables know.
            if(detectorType.equals("wirelesTriTechDetector") && zone.pirCamConnected) {
                detectorType = "wirelesTriTechDetectorCam";
            }

            if(detectorType.equals("0x71021")) {
                detectorType = "smartSocket";
            }

            if(detectorType.equals("0x71001")) {
                detectorType = "controlSwitch";
            }

            deviceImage.setImageDrawable(getDrawable(GetDrawableDetectorType(detectorType)));
            deviceType.setText(GetDetectorTypeRussianName(detectorType));


            if(!detectorType.equals("remote")) {
                // Remote fobs get no case-state text; all other types show open or closed from
                // tamperEvident.
                tamperEvidentText.setText(zone.tamperEvident == true ? "Корпус датчика открыт" : "Корпус датчика закрыт");
            }
            else {
                tamperEvidentText.setText("");
            }

            String currentZoneType = GetRussianZoneName(zone.zoneType);

            // An unknown zone type yields "", and the label is then collapsed to zero height
            // instead of showing a bare prefix.
            if(currentZoneType != "") {
                currentZoneType = "Тип зоны: " + currentZoneType;

                zoneType.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else {
                zoneType.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            }

            zoneType.setText(currentZoneType);
            temperature.setText(zone.temperature + " °С");

            Resources.Theme theme = getTheme();
            TypedValue typedValue = new TypedValue();

            // Wired zones hide battery and temperature with alpha 0, which keeps their space; the
            // temperature text is still set above, just invisible.
            if(!zone.zoneAttrib.equals("wired")) {
                batteryImage.setAlpha(1f);
                temperature.setAlpha(1);
                temperatureImage.setAlpha(1f);

                if(!zone.charge.equals("normal")) {
                    batteryImage.setImageDrawable(getDrawable(R.drawable.ic_battery_alert_black_24dp));
                    // resolveAttribute copies the theme's colour into typedValue, whose data field
                    // holds the ARGB int used by the colour filter; any charge other than "normal"
                    // shows the alert icon in the red theme colour.
                    theme.resolveAttribute(R.attr.darkRedColor, typedValue, true);

                    batteryImage.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(HikvisionApiDevicesList.this, R.drawable.ic_baseline_battery_full_24));
                    theme.resolveAttribute(R.attr.darkBlueColor, typedValue, true);

                    batteryImage.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
                }
            }
            else {
                batteryImage.setAlpha(0f);
                temperature.setAlpha(0);
                temperatureImage.setAlpha(0f);
            }

            // The drawable is cleared for online zones because a recycled row could still carry
            // another zone's offline icon; the same applies to the tamper icon below.
            if(zone.status.equals("offline")) {
                signalLevelImage.setImageDrawable(getDrawable(R.drawable.ic_baseline_sensors_off_24));
                signalLevelImage.setImageTintList(getColorStateList(R.color.new_red));
            }
            else {
                signalLevelImage.setImageDrawable(null);
            }

            if(zone.tamperEvident) {
                tamperEvidentImage.setImageDrawable(getDrawable(R.drawable.ic_baseline_gpp_maybe_24));
                tamperEvidentImage.setImageTintList(getColorStateList(R.color.red));
            }
            else {
                tamperEvidentImage.setImageDrawable(null);
            }

            // Stays empty for zones that are neither bypassable nor output modules.
            String deviceBypassedText = "";

            if(zone.CanBeBypassed) {
                // The listener is detached before setChecked so that restoring the state of a
                // recycled row does not fire a request for the wrong zone.
                switchView.setOnCheckedChangeListener(null);

                switchView.setChecked(!zone.bypassed); // bypassed means turned off

                deviceBypassedText = zone.bypassed ? "Датчик не активен" : "Датчик активен";
                switchView.setAlpha(1);

                switchView.setEnabled(true);

                // Switching on sends BypassRecoverDevice and switching off sends BypassDevice, the
                // zone id identifying the device.
                switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    String methodName = isChecked ? "BypassRecoverDevice" : "BypassDevice";

                    sendDeviceAction(methodName, zone.id, isChecked, position);
                });
            }

            // Checked after the bypass branch, so a zone that is both bypassable and of type
            // "OutputMod" ends up with the relay text and relay listener; the comparison is
            // case-sensitive, unlike the "outputMod" detector type used for images.
            if(zone.zoneType.equals("OutputMod")) {

                deviceBypassedText = zone.status.equals("on") ? "Реле включено" : "Реле отключено";

                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(zone.status.equals("on"));
                switchView.setEnabled(true);
                switchView.setAlpha(1);

                switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    String methodName = isChecked ? "open" : "close";

                    // Switch on sends "open" and off sends "close" as the relay command.
                    sendRelayAction(methodName, zone.id, position, isChecked);
                });
            }

            // Neither case applies: the switch is made invisible and disabled, and given a no-op
            // listener so no earlier listener from a recycled row can fire.
            if(!zone.CanBeBypassed && !zone.zoneType.equals("OutputMod")) {
                switchView.setAlpha(0);
                switchView.setEnabled(false);

                switchView.setOnCheckedChangeListener((compoundButton, b) -> {});
            }

            deviceBypassed.setText(deviceBypassedText);

            return rowView;
        }
    }


    /**
     * Maps a detector type to its image resource; any type not listed, including the empty string,
     * falls back to the settings icon. Several types share one image, e.g. smoke and CO detectors.
     */
    public int GetDrawableDetectorType(String type) {
        int drawableId = R.drawable.ic_baseline_settings_24;

        switch (type) {
            case "transmitter":
            case "extensionModule":
                drawableId = R.drawable.extensionmodule;
                break;
            case "controlSwitch":
                drawableId = R.drawable.controlswitch;
                break;
            case "smartSocket":
                drawableId = R.drawable.smartsocket;
                break;
            case "cardreader":
                drawableId = R.drawable.cardreader;
                break;
            case "wirelessPIRCurtainDetector":
                drawableId = R.drawable.wirelesspircurtaindetector;
                break;
            case "passiveInfraredDetector":
            case "curtainInfraredDetector":
                drawableId = R.drawable.curtaininfrareddetector;
                break;
            case "humidityDetector":
            case "wirelessTemperatureHumidityDetector":
                drawableId = R.drawable.wirelesstemperaturehumiditydetector;
                break;
            case "wirelessSmokeDetector":
                drawableId = R.drawable.wirelesscodetector;
                break;
            case "smokeDetector":
                drawableId = R.drawable.smokedetector;
                break;
            case "repeater":
                drawableId = R.drawable.repeater;
                break;
            case "keypad":
                drawableId = R.drawable.keypad;
                break;
            case "wirelessCODetector":
                drawableId = R.drawable.wirelesscodetector;
                break;
            case "combustibleGasDetector":
                drawableId = R.drawable.combustiblegasdetector;
                break;
            case "wirelesTriTechDetector":
                drawableId = R.drawable.wirelestritechdetector;
                break;
            case "dualTechnologyPirDetector":
                drawableId = R.drawable.dualtechnologypirdetector;
                break;
            case "indoorDualTechnologyDetector":
                drawableId = R.drawable.indoordualtechnologydetector;
                break;
            case "slimMagneticContact":
                drawableId = R.drawable.slimmagneticcontact;
                break;
            case "magneticContact":
                drawableId = R.drawable.magneticcontact;
                break;
            case "magnetShockDetector":
                drawableId = R.drawable.magnetshockdetector;
                break;
            case "vibrationDetector":
                drawableId = R.drawable.vibrationdetector;
                break;
            case "siren":
                drawableId = R.drawable.siren;
                break;
            case "tripleTechnologyPirDetector":
                drawableId = R.drawable.tripletechnologypirdetector;
                break;
            case "remote":
                drawableId = R.drawable.remote;
                break;
            case "panicButton":
                drawableId = R.drawable.panicbutton;
                break;
            case "wirelessPIRCeilingDetector":
                drawableId = R.drawable.wirelesspirceilingdetector;
                break;
            case "waterLeakDetector":
                drawableId = R.drawable.waterleakdetector;
                break;
            case "waterDetector":
                drawableId = R.drawable.waterdetector;
                break;
            case "wirelesTriTechDetectorCam":
                drawableId = R.drawable.wirelestritechdetectorcam;
                break;
            case "pircam":
                drawableId = R.drawable.pircam;
                break;
            case "wirelessGlassBreakDetector":
                drawableId = R.drawable.wirelessglassbreakdetector;
                break;
            case "glassBreakDetector":
                drawableId = R.drawable.glassbreakdetector;
                break;
            case "output":
            case "outputMod":
                drawableId = R.drawable.output;
                break;
            case "singleZoneModule":
            case "singleInfraredDetector":
                drawableId = R.drawable.singlezonemodule;
                break;
            case "wirelessExternalMagnetDetector":
                drawableId = R.drawable.wirelessexternalmagnetdetector;
                break;
            case "temperatureDetector":
                drawableId = R.drawable.temperaturedetector;
                break;
            case "wirelessHeatDetector":
                drawableId = R.drawable.wirelessheatdetector;
                break;
            case "wirelessDTAMCurtainDetector":
                drawableId = R.drawable.wirelessdtamcurtaindetector;
                break;
            case "activeInfraredDetector":
                drawableId = R.drawable.activeinfrareddetector;
                break;
            case "dynamicSwitch":
                drawableId = R.drawable.dynamicswitch;
                break;
        }

        return drawableId;
    }

    /**
     * Maps a detector type to the label shown under the zone name, returning a generic fallback
     * label for unlisted types; some types have a label here but no image case above, and the
     * reverse.
     */
    public String GetDetectorTypeRussianName(String type) {
        String russianName = "Устройство Hikvision";

        switch (type) {
            case "transmitter":
                russianName = "Мульти трансмиттер";
                break;
            case "extensionModule":
                russianName = "Модуль расширения";
                break;
            case "controlSwitch":
                russianName = "Беспроводное слаботочное реле";
                break;
            case "smartSocket":
                russianName = "Умная розетка";
                break;
            case "cardreader":
                russianName = "Считыватель магнитных карт";
                break;
            case "wirelessPIRCurtainDetector":
                russianName = "Датчик движения (штора)";
                break;
            case "passiveInfraredDetector":
            case "singleInfraredDetector":
                russianName = "Датчик движения";
                break;
            case "curtainInfraredDetector":
                russianName = "Датчик движения (штора)";
                break;
            case "humidityDetector":
                russianName = "Датчик влажности";
                break;
            case "wirelessTemperatureHumidityDetector":
                russianName = "Датчик разлития";
                break;
            case "wirelessSmokeDetector":
            case "smokeDetector":
                russianName = "Датчик дыма";
                break;
            case "repeater":
                russianName = "Повторитель";
                break;
            case "keypad":
                russianName = "Клавиатура";
                break;
            case "displacementDetector":
                russianName = "Датчик смещения";
                break;
            case "wirelessCODetector":
                russianName = "Датчик угарного газа";
                break;
            case "wirelesTriTechDetector":
                russianName = "Уличный датчик движения";
                break;
            case "indoorDualTechnologyDetector":
            case "dualTechnologyPirDetector":
                russianName = "ИК + СВЧ датчик движения";
                break;
            case "slimMagneticContact":
            case "magneticContact":
                russianName = "Датчик открытия";
                break;
            case "magnetShockDetector":
                russianName = "Датчик удара";
                break;
            case "vibrationDetector":
                russianName = "Датчик вибрации";
                break;
            case "siren":
                russianName = "Сирена";
                break;
            case "smartLock":
                russianName = "Умный замок";
                break;
            case "tripleTechnologyPirDetector":
                russianName = "Датчик движения";
                break;
            case "remote":
                russianName = "Брелок";
                break;
            case "wirelesTriTechDetectorCam":
                russianName = "Уличный датчик движения (с камерой)";
                break;
            case "panicButton":
                russianName = "Тревожная кнопка";
                break;
            case "wirelessPIRCeilingDetector":
                russianName = "Датчик движения (потолочный)";
                break;
            case "combustibleGasDetector":
                russianName = "Датчик газа";
                break;
            case "waterDetector":
            case "waterLeakDetector":
                russianName = "Датчик протечки";
                break;
            case "pircam":
                russianName = "Датчик с фотофиксацией";
                break;
            case "wirelessGlassBreakDetector":
            case "glassBreakDetector":
                russianName = "Датчик разбития стекла";
                break;
            case "output":
                russianName = "Модуль проводных зон";
                break;
            case "outputMod":
                russianName = "Проводная зона";
                break;
            case "singleZoneModule":
                russianName = "Модуль расширения";
                break;
            case "wirelessExternalMagnetDetector":
                russianName = "Уличный датчик движения";
                break;
            case "temperatureDetector":
            case "wirelessHeatDetector":
                russianName = "Датчик температуры";
                break;
            case "wirelessDTAMCurtainDetector":
                russianName = "Датчик движения (штора)";
                break;
            case "activeInfraredDetector":
                russianName = "Датчик движения";
                break;
            case "dynamicSwitch":
                russianName = "Беспроводное силовое реле";
                break;
        }

        return russianName;
    }

    /**
     * Maps a zone type to its display text; unknown types return "", which getView uses to
     * collapse the zone type line.
     */
    public String GetRussianZoneName(String zone) {
        switch (zone) {
            case "Non-Alarm":
                return "Отключена";
            case "Delay":
                return "С задержкой";
            case "Instant":
                return "Мгновенная";
            case "24hSound":
                return "Круглосуточное слежение";
            case "24hNoSound":
                return "Круглосуточное слежение (без звука)";
            case "Medical":
                return "Медицинская";
            case "Emergency":
                return "Тревожная";
            case "Fire":
                return "Огонь";
            case "Gas":
                return "Газ";
            case "Perimeter":
                return "Периметр";
            case "OutputMod":
                return "Модуль расширения";
            default:
                return "";
        }
    }

    /**
     * Posts a bypass or recover command for one zone and, on success, updates that zone's bypassed
     * flag in info so a later rebind of the row shows the new state without a refetch.
     */
    void sendDeviceAction(String methodName, int zoneId, boolean isChecked, int position) {
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, Globals.HIKVISION_API_IP + "API/" + methodName, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Toast.makeText(HikvisionApiDevicesList.this, "Сигнал отправлен", Toast.LENGTH_LONG).show();

                // Switching on (isChecked true) recovers the device, so bypassed becomes false;
                // switching off makes it true. The change lives only in memory until the next
                // refresh rewrites info and the cache.
                info.Zones.ZoneList.get(position).Zone.bypassed = !isChecked;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HikvisionApiDevicesList.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account", Globals.CURRENT_OBJECT_SELECTED.Account);
                params.put("deviceId", String.valueOf(zoneId));

                return params;
            }
        };

        queue.add(sr);
    }

    /**
     * Posts an open or close command for an output zone; the method name becomes the switchType
     * parameter, while the URL is fixed.
     */
    void sendRelayAction(String methodName, int zoneId, int position, boolean isChecked) {
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, Globals.HIKVISION_API_IP + "API/SendOutputCtrlCommand", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Toast.makeText(HikvisionApiDevicesList.this, "Сигнал отправлен", Toast.LENGTH_LONG).show();

                // Flips the stored status instead of using isChecked: "on" becomes "off" and any
                // other value becomes "on".
                info.Zones.ZoneList.get(position).Zone.status =
                        info.Zones.ZoneList.get(position).Zone.status.equals("on") ? "off" : "on";
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HikvisionApiDevicesList.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account", Globals.CURRENT_OBJECT_SELECTED.Account);
                params.put("switchType", methodName);
                params.put("id", String.valueOf(zoneId));

                return params;
            }
        };

        queue.add(sr);
    }

    /**
     * Opens a dialog prefilled with the current name, limited to 24 characters with a live
     * counter; saving sends the new name only when it is non-empty and differs from the old one.
     */
    private void showEditNameModal(String name, int zoneId) {
        Dialog modalEditDeviceName = new Dialog(this, R.style.my_dialog);
        modalEditDeviceName.setContentView(R.layout.modal_edit_device_name);
        modalEditDeviceName.show();
        // The window exists once the dialog is shown; the transparent background lets the layout's
        // own shape show instead of the default frame.
        modalEditDeviceName.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText changeDeviceNameText = modalEditDeviceName.findViewById(R.id.change_device_name_text);
        TextView changeDeviceNameTextCharsCount = modalEditDeviceName.findViewById(R.id.change_device_name_text_chars_count);
        Button changeDeviceNameSaveButton = modalEditDeviceName.findViewById(R.id.change_device_name_save);

        changeDeviceNameText.setText(name);
        // Counter starts from the existing name, e.g. "Kitchen" gives "7/24"; the watcher is added
        // after setText, so this first change does not go through it.
        changeDeviceNameTextCharsCount.setText(name.length() + "/" + "24");

        // A one-element array serves as a mutable holder the anonymous watcher can update, since
        // captured locals must be effectively final.
        String[] oldValue = new String[1];

        changeDeviceNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text longer than 24 characters is replaced by the last accepted value; that
                // setText triggers the watcher again with the shorter text, which takes the else
                // branch. E.g. typing a 25th character restores the 24-character text.
                if(s.toString().length() > 24) changeDeviceNameText.setText(oldValue[0]);
                else {
                    changeDeviceNameTextCharsCount.setText(s.toString().length() + "/" + "24");
                    oldValue[0] = s.toString();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        changeDeviceNameSaveButton.setOnClickListener(view -> {
            // Empty or unchanged names just close the dialog without a request.
            if(changeDeviceNameText.getText().toString().equals("") || changeDeviceNameText.getText().toString().equals(name)) {
                modalEditDeviceName.dismiss();

                Log.i("SAVE DEVICE NEW NAME", "NO CHANGES MADE");
            }
            else {
                saveNewName(modalEditDeviceName, changeDeviceNameText.getText().toString(), zoneId);
            }

        });
    }

    /**
     * On success, closes the dialog and rebuilds the activity so the list reloads with the new
     * name; on failure the dialog stays open for another try.
     */
    private void saveNewName(Dialog modal, String newName, int zoneId) {
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, Globals.HIKVISION_API_IP + "API/RenameZone", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                modal.dismiss();
                HikvisionApiDevicesList.this.recreate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HikvisionApiDevicesList.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account", Globals.CURRENT_OBJECT_SELECTED.Account);
                params.put("deviceId", String.valueOf(zoneId));
                params.put("zoneName", newName);

                return params;
            }
        };

        queue.add(sr);

    }
}
