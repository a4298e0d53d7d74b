/*
 * Lists the arm/disarm schedule rules of the selected object, one row per rule with a description
 * and an on/off switch, and sends each change to the server. Toggling a switch calls
 * ChangeArmDisarmRuleState. Tapping a description opens a time picker dialog whose save and delete
 * buttons call ChangeArmDisarmRuleTime and RemoveArmDisarmRule. Successful edits are written back
 * into Globals.signInInfo and into the row on screen without a full redraw, while a local
 * "redrawRules" broadcast rebuilds the whole list. The add button opens NewRuleActivity.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.ArmDisarmScheduller;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class SchedullerActivity extends AppCompatActivity {

    View back;
    LinearLayout rulesList;
    MaterialButton addRuleButton;
    // Set while a failed switch is put back, so that reverting sends no request of its own.
    boolean revertingSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduller);
        getSupportActionBar().hide();

        // Registered before the first draw and removed in onDestroy, so a redraw can be triggered
        // from elsewhere for as long as the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("redrawRules"));

        back = findViewById(R.id.back_view);
        rulesList = findViewById(R.id.all_rules_view);
        addRuleButton = findViewById(R.id.add_new_rule_button);

        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        drawRules();

        addRuleButton.setOnClickListener(v -> {
            startActivity(new Intent(this, NewRuleActivity.class));
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Clears the container first, so repeated calls rebuild the rows from
     * Globals.CURRENT_OBJECT_SELECTED.SchedullerRules without duplicating them.
     */
    private void drawRules(){
        rulesList.removeAllViews();
        // With no rules, a single placeholder row is shown; its switch is made fully transparent
        // and gets no listener.
        if (Globals.CURRENT_OBJECT_SELECTED.SchedullerRules.size() == 0){
            View ruleView = getLayoutInflater().inflate(R.layout.saved_rule_row, null);
            TextView descrText = ruleView.findViewById(R.id.rule_descr);
            SwitchCompat ruleSwitch = ruleView.findViewById(R.id.rule_switch);
            descrText.setText("Пока что ничего нет");
            ruleSwitch.setAlpha(0f);
            rulesList.addView(ruleView);
        } else {
            for (ArmDisarmScheduller item : Globals.CURRENT_OBJECT_SELECTED.SchedullerRules) {
                View ruleView = getLayoutInflater().inflate(R.layout.saved_rule_row, null);
                TextView descrText = ruleView.findViewById(R.id.rule_descr);
                SwitchCompat ruleSwitch = ruleView.findViewById(R.id.rule_switch);
                descrText.setText(item.Rule);
                // The saved state is set before the listener is attached, so filling it in sends
                // no request.
                ruleSwitch.setChecked(item.Enabled);
                ruleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The revertingSwitch check stops the revert after a failed request from
                        // sending another request.
                        if (!revertingSwitch) changeRuleState(item.Id, compoundButton);
                    }
                });
                descrText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index is looked up at tap time, which gives the rule's current
                        // position in CURRENT_OBJECT_SELECTED.SchedullerRules; saveNewTime uses it
                        // to update the stored text.
                        showChangeRuleView(item, descrText, Globals.CURRENT_OBJECT_SELECTED.SchedullerRules.indexOf(item), ruleView);
                    }
                });
                rulesList.addView(ruleView);
            }
        }
    }
    /**
     * Opens the edit dialog for one row, with the picker in 24-hour view at the rule's Hour and
     * Minute. The row's text view, index and view are passed on, so save and delete can update
     * just that row.
     */
    private void showChangeRuleView(ArmDisarmScheduller rule, TextView ruleText, int ruleIndex, View ruleView){
        Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(R.layout.edit_arm_disarm_rule_view);
        dialog.show();
        // Makes the window background transparent, so only the layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TimePicker timePicker = dialog.findViewById(R.id.current_time_picker);
        MaterialButton saveBtn = dialog.findViewById(R.id.save_rule);
        MaterialButton deleteBtn = dialog.findViewById(R.id.delete_rule);
        timePicker.setIs24HourView(true);
        timePicker.setHour(rule.Hour);
        timePicker.setMinute(rule.Minute);

        saveBtn.setOnClickListener(v -> {
            saveNewTime(rule, timePicker.getHour(), timePicker.getMinute(), dialog, ruleText, ruleIndex);
        });

        deleteBtn.setOnClickListener(v -> {
            // Deletion asks for confirmation first; cancelling closes only the confirmation and
            // leaves the edit dialog open.
            new AlertDialog.Builder(SchedullerActivity.this)
                    .setMessage("Подтвердите действие")
                    .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                        removeRule(ruleIndex, rule, dialog, ruleView);
                }
            })
            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        });
    }

    /**
     * Posts ruleId, hour and minute and shows the server's message. When the user presses OK, the
     * stored rule text and the row text take Payload.Rule if a payload came back, and the edit
     * dialog closes either way. A network failure shows a toast and closes the dialog with nothing
     * changed.
     */
    private void saveNewTime(ArmDisarmScheduller rule, int hour, int minute, Dialog dialog, TextView ruleText, int ruleIndex){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                Globals.MAIN_DOMAIN + "ChangeArmDisarmRuleTime",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new GsonBuilder().create();
                        NewArmDisarmRuleResult result = gson.fromJson(response, NewArmDisarmRuleResult.class);
                        new AlertDialog.Builder(SchedullerActivity.this)
                                .setMessage(result.Message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (result.Payload != null){
                                            // Writes into the rule list of AccountInfos at
                                            // CURRENT_OBJECT_INDEX_SELECTED, at the ruleIndex
                                            // taken from the list that drawRules reads.
                                            Globals.signInInfo.AccountInfos
                                                    .get(Globals.CURRENT_OBJECT_INDEX_SELECTED).SchedullerRules
                                                    .get(ruleIndex).Rule = result.Payload.Rule;
                                            ruleText.setText(result.Payload.Rule);
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SchedullerActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ruleId", String.valueOf(rule.Id));
                params.put("hour", String.valueOf(hour));
                params.put("minute", String.valueOf(minute));
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    /**
     * Posts only ruleId. The rule and its row are removed only when the reply has Ok set and the
     * user presses OK; the edit dialog closes in every case.
     */
    private void removeRule(int ruleIndex, ArmDisarmScheduller rule, Dialog dialog, View ruleView){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                Globals.MAIN_DOMAIN + "RemoveArmDisarmRule",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new GsonBuilder().create();
                        NewArmDisarmRuleResult result = gson.fromJson(response, NewArmDisarmRuleResult.class);
                        new AlertDialog.Builder(SchedullerActivity.this)
                                .setMessage(result.Message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (result.Ok){

                                            // List.remove(Object) drops the first element equal to
                                            // rule, so the captured index is not needed here.
                                            Globals.signInInfo.AccountInfos
                                                    .get(Globals.CURRENT_OBJECT_INDEX_SELECTED).SchedullerRules
                                                    .remove(rule);
                                            rulesList.removeView(ruleView);
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SchedullerActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ruleId", String.valueOf(rule.Id));
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    /**
     * Rebuilds every row on a "redrawRules" broadcast; the intent's contents are not read.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawRules();
        }
    };

    /**
     * Sends the rule id and the switch's state. If the server answers with Ok false or the request
     * fails, the switch is flipped back to the state it had before the tap, and the message or a
     * toast is shown.
     */
    private void changeRuleState(int ruleId, CompoundButton sender){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                Globals.MAIN_DOMAIN + "ChangeArmDisarmRuleState",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new GsonBuilder().create();
                        NewArmDisarmRuleResult result = gson.fromJson(response, NewArmDisarmRuleResult.class);
                        if (!result.Ok) revertSwitch(sender);
                        new AlertDialog.Builder(SchedullerActivity.this)
                                .setMessage(result.Message).setPositiveButton("OK", null).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                revertSwitch(sender);
                Toast.makeText(SchedullerActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ruleId", String.valueOf(ruleId));
                // Read from the switch when Volley builds the body, e.g. turning a rule on sends
                // "true".
                params.put("newState", String.valueOf(sender.isChecked()));
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    /**
     * setChecked calls the change listener before it returns, so the flag is raised for exactly
     * that call and the listener skips changeRuleState.
     */
    private void revertSwitch(CompoundButton sender){
        revertingSwitch = true;
        sender.setChecked(!sender.isChecked());
        revertingSwitch = false;
    }

}
