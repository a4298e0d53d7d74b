/*
 * Lets the user create a scheduled arm or disarm rule for the object held in
 * Globals.CURRENT_OBJECT_SELECTED. onCreate fills the action picker with two fixed labels, then
 * shows the spinner and fetches the object's areas to fill the area picker. Save shows the spinner
 * again and posts the chosen action, area and time. On a successful result, the returned rule is
 * appended to the object's SchedullerRules and a local "redrawRules" broadcast is sent. Every
 * request listener dismisses the spinner, and the result dialog leaves the screen only when the
 * server reported Ok.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AreasApi;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.material.button.MaterialButton;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewRuleActivity extends AppCompatActivity {

    NumberPicker actionPicker;
    NumberPicker areaPicker;
    TimePicker timePicker;
    View back;
    LoadingSpinner spinner;

    /**
     * Labels for actionPicker; index 0 means arm and index 1 disarm, which saveNewRule relies on
     * when it sends arm as (value == 0).
     */
    List<String> actionValues = new ArrayList<>();

    /**
     * Filled from the GetPartitionData response; the area picker's index selects an element here,
     * and saveNewRule reads its AreaId and AreaName.
     */
    List<AreasApi> areaValues = new ArrayList<>();

    MaterialButton save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_rule);

        getSupportActionBar().hide();

        spinner = new LoadingSpinner(NewRuleActivity.this);

        back = findViewById(R.id.back);

        actionPicker = findViewById(R.id.action_picker);
        areaPicker = findViewById(R.id.area_picker);
        timePicker = findViewById(R.id.time_picker);
        save = findViewById(R.id.save_rule);

        back.setOnClickListener(v -> {
            super.getOnBackPressedDispatcher().onBackPressed();
        });

        // Shows hours in 24-hour form; getHour in saveNewRule returns 0–23 either way.
        timePicker.setIs24HourView(true);

        actionPicker.setClickable(false);
        areaPicker.setClickable(false);

        actionValues.add("Поставить на охрану");
        actionValues.add("Cнять с охраны");

        actionPicker.setMinValue(0);
        // The range 0..1 covers the two labels, and the formatter maps each index to its label, so
        // index 1 shows the disarm text.
        actionPicker.setMaxValue(actionValues.size() - 1);
        actionPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return actionValues.get(i);
            }
        });

        save.setOnClickListener(click -> {
            // The spinner stays up until one of saveNewRule's listeners dismisses it.
            spinner.ShowDialog();
            saveNewRule();
        });

        // The spinner covers the screen until the area list or an error arrives.
        spinner.ShowDialog();
        getAvailableAreas();
    }

    private void saveNewRule()
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, Globals.MAIN_DOMAIN + "AddNewArmDisarmRule",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server replies with JSON carrying Ok, Payload and Message, which
                        // drive the steps below.
                        NewArmDisarmRuleResult result = new GsonBuilder().create().fromJson(response, NewArmDisarmRuleResult.class);
                        if (result.Ok && result.Payload != null) {
                            // The rule is added to the in-memory object so that screens listening
                            // for "redrawRules" can redraw without fetching again; the broadcast
                            // stays inside the app.
                            Globals.CURRENT_OBJECT_SELECTED.SchedullerRules.add(result.Payload);
                            Intent intent = new Intent("redrawRules");
                            LocalBroadcastManager.getInstance(NewRuleActivity.this.getApplicationContext()).sendBroadcast(intent);
                        }

                        if (spinner.showing)
                            spinner.DismissDialog();

                        // The server's message is shown whether or not the rule was saved.
                        new AlertDialog.Builder(NewRuleActivity.this)
                                .setMessage(result.Message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Only success leaves the screen; after a failure the user
                                        // stays with the pickers as they were.
                                        if (result.Ok)
                                            NewRuleActivity.super.getOnBackPressedDispatcher().onBackPressed();
                                    }
                                })
                                .show();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Toast.makeText(NewRuleActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();

                        if (spinner.showing)
                            spinner.DismissDialog();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramDict = new HashMap<String, String>();
                paramDict.put("account", Globals.CURRENT_OBJECT_SELECTED.Account);
                paramDict.put("apiType", String.valueOf(Globals.CURRENT_OBJECT_SELECTED.PanelApiType));
                // The picker on 0 sends "true" (arm) and on 1 sends "false" (disarm).
                paramDict.put("arm", String.valueOf(actionPicker.getValue() == 0));
                paramDict.put("area", areaValues.get(areaPicker.getValue()).AreaId);
                paramDict.put("areaName", areaValues.get(areaPicker.getValue()).AreaName);
                // Hour and minute are sent as plain numbers without padding, so 07:05 becomes "7"
                // and "5".
                paramDict.put("hour", String.valueOf(timePicker.getHour()));
                paramDict.put("minute", String.valueOf(timePicker.getMinute()));
                return paramDict;
            }
        };

        stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(stringRequest);
    }

    private void getAvailableAreas(){
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, Globals.MAIN_DOMAIN + "GetPartitionData",
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Gson gson = new GsonBuilder().create();
                    // The anonymous TypeToken subclass keeps the generic type ArrayList<AreasApi>
                    // at runtime, so Gson builds AreasApi elements and not untyped maps.
                    Type listType = new TypeToken<ArrayList<AreasApi>>(){}.getType();

                    areaValues = gson.fromJson(response, listType);
                    // An object without areas leaves the picker as it is: there is nothing to pick.
                    if (!areaValues.isEmpty()) {
                        areaPicker.setMinValue(0);
                        areaPicker.setMaxValue(areaValues.size() - 1);
                        areaPicker.setFormatter(new NumberPicker.Formatter() {
                            @Override
                            public String format(int i) {
                                // Each picker index displays the area's name, while its AreaId is
                                // what saveNewRule sends.
                                return areaValues.get(i).AreaName;
                            }
                        });
                    }

                    if(spinner.showing)
                        spinner.DismissDialog();
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // On error the area picker keeps its layout defaults.
                    Toast.makeText(NewRuleActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();

                    if(spinner.showing)
                        spinner.DismissDialog();
                }
            }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramDict = new HashMap<String, String>();
                // The same account and apiType pair identifies the object here as in saveNewRule.
                paramDict.put( "account", Globals.CURRENT_OBJECT_SELECTED.Account);
                paramDict.put("apiType", String.valueOf(Globals.CURRENT_OBJECT_SELECTED.PanelApiType));
                return paramDict;
            }
        };

        stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(stringRequest);
    }
}
