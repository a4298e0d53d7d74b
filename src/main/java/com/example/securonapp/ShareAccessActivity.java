/*
 * Collects a full name, a phone number and a choice of the user's accounts, then, after a
 * one-time-code dialog, posts them as JSON to the server's CreateSharingAccount endpoint.
 * initializeElements builds objectsToCheck in the same order as Globals.signInInfo.AccountInfos;
 * the list adapter shows and toggles those flags by position, and prepareData later reads them.
 * The continue button checks the inputs and opens the code dialog. The request is sent only when a
 * local sendDataBroadcaster broadcast arrives while that dialog, kept in alert, is still showing;
 * the receiver is registered in initializeElements and unregistered in onDestroy.
 */
package com.example.securonapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.classes.ServerResponse;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.example.securonapp.helpers.customViews.OtpView;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareAccessActivity extends AppCompatActivity {

    LinearLayout backButton;
    ListView objects;
    MaterialButton continueButton;
    ListViewAdapter adapter;
    EditText fullName;
    EditText phoneNumber;
    /**
     * Set each time showOtpView runs; the broadcast receiver checks and dismisses it.
     */
    private AlertDialog alert;

    /**
     * One flag per account, index-aligned with AccountInfos. The user's choices live here because
     * row views are recycled and cannot hold them.
     */
    List<ObjectsToCheck> objectsToCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_access);
        getSupportActionBar().hide();
        initializeElements();
        setActions();
    }

    private void initializeElements(){
        backButton = findViewById(R.id.share_access_back);
        fullName = findViewById(R.id.fullName_textEdit);
        phoneNumber = findViewById(R.id.phoneNumber_textEdit);
        objects = findViewById(R.id.shareObjects_listView);
        continueButton = findViewById(R.id.continue_button);
        objectsToCheck = new ArrayList<>();
        adapter = new ListViewAdapter(this);
        objects.setAdapter(adapter);
        List<AccountInfo> accountInfos = Globals.signInInfo.AccountInfos;
        // Every account starts unchecked; the adapter reads these flags by the same positions as
        // the account list.
        for(int i =0; i < accountInfos.size(); i++){
            objectsToCheck.add(new ObjectsToCheck(accountInfos.get(i).Account, false));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(sendDataBroadcaster,
                new IntentFilter("sendDataBroadcaster"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendDataBroadcaster);
        super.onDestroy();
    }

    private void setActions(){
        backButton.setOnClickListener(v -> super.onBackPressed());
        continueButton.setOnClickListener(v -> {
            // Checks run in order (name, phone, selection), and each failure shows its own dialog
            // and returns, so only the first problem is reported. A name or phone made only of
            // whitespace counts as empty.
            if(fullName.getText().toString().trim().length() == 0){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareAccessActivity.this);
                alertDialog.setTitle("Поле ФИО не может быть пустым");
                alertDialog.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
            if(phoneNumber.getText().toString().trim().length() == 0){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareAccessActivity.this);
                alertDialog.setTitle("Поле Номер телефона не может быть пустым");
                alertDialog.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
            if(!atLeastOneChecked()){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareAccessActivity.this);
                alertDialog.setTitle("Выберите хотя бы один объект для передачи");
                alertDialog.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
           // Passing all three checks sends nothing yet; it only opens the code dialog.
           showOtpView();
        });
    }

    private BroadcastReceiver sendDataBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast that arrives while the code dialog is open triggers sending.
            // Dismissing the dialog first means a second broadcast finds it closed and sends
            // nothing more.
            if(alert.isShowing()) {
                alert.dismiss();
                sendDataToServer();
            }
        }
    };

    /**
     * Stops at the first checked flag. With no accounts at all it returns false, so continue
     * cannot pass.
     */
    private Boolean atLeastOneChecked(){
        Boolean atLeastOne = false;
        for(ObjectsToCheck objectToCheck: objectsToCheck){
            if(objectToCheck.checked) { atLeastOne = true; break; }
        }
        return atLeastOne;
    }

    /**
     * The spinner is dismissed in both callbacks. The form field data holds the JSON of
     * prepareData, which Volley asks for through getParams when it builds the body, so the text
     * fields and flags are read at that point.
     */
    private void sendDataToServer(){
        LoadingSpinner loadingSpinner = new LoadingSpinner(this);
        loadingSpinner.ShowDialog();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        Gson gson = new Gson();
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "CreateSharingAccount",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingSpinner.DismissDialog();
                        // The body is parsed as JSON: Ok picks the dialog title and Message
                        // becomes its text. Pressing the button opens SettingsActivity whether Ok
                        // is true or false.
                        ServerResponse serverResponse = gson.fromJson(response, ServerResponse.class);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareAccessActivity.this);
                        alertDialog.setTitle(serverResponse.Ok ? "Успех" : "Ошибка").setMessage(serverResponse.Message);
                        alertDialog.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ShareAccessActivity.this, SettingsActivity.class));
                            }
                        });
                        alertDialog.show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.DismissDialog();
                // On failure the inputs and selections stay, so the user can press continue and go
                // through the code dialog again.
                Toast.makeText(ShareAccessActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("data", gson.toJson(prepareData()));
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    /**
     * Pairs an account name with whether the user chose it.
     */
    private class ObjectsToCheck{
        String account;
        Boolean checked;
        ObjectsToCheck(String account, Boolean checked){
            this.checked = checked;
            this.account = account;
        }
    }

    /**
     * Collects the checked accounts in list order: with accounts A, B and C and only B and C
     * checked, accounts is [B, C]. Phone and name are sent as typed, untrimmed, together with the
     * signed-in user name.
     */
    private DataToSend prepareData(){
        List<String> accounts = new ArrayList<>();
        for(ObjectsToCheck objectToCheck: objectsToCheck){
            if(objectToCheck.checked){
                accounts.add(objectToCheck.account);
            }
        }
        DataToSend dataToSend = new DataToSend(Globals.signInInfo.UserName, phoneNumber.getText().toString(),
                fullName.getText().toString(), accounts);
        return dataToSend;
    }

    /**
     * Count and rows come from the global account list, and getItem returns the position, matching
     * the adapter in ShakeAlarmButtonActivity.
     */
    private class ListViewAdapter extends BaseAdapter {

        private final LayoutInflater mLayoutInflater;
        ListViewAdapter(Context context){ mLayoutInflater = LayoutInflater.from(context); }
        public int getCount() { return Globals.signInInfo.AccountInfos.size(); }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so the checkbox state, its alpha and the row click
            // listener are all reset on every bind.
            View v = convertView;
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.share_object_row, null);
            }
            final AccountInfo accountInfo = Globals.signInInfo.AccountInfos.get(position);
            TextView account = v.findViewById(R.id.share_object_row_account);
            TextView address = v.findViewById(R.id.share_object_row_address);
            CheckBox checkBox = v.findViewById(R.id.share_object_row_checked);
            // Every bind shows the row's own choice from objectsToCheck.
            checkBox.setChecked(objectsToCheck.get(position).checked);
            // Alpha 0 hides an unchecked box while it keeps its space. Because the checkbox is not
            // clickable, a tap anywhere on the row goes to the row listener below.
            checkBox.setAlpha(checkBox.isChecked() ? 1f : 0f);
            checkBox.setClickable(false);

            account.setText(accountInfo.Account);
            address.setText(accountInfo.Address);
            v.setOnClickListener(v1 -> {
                checkBox.setChecked(!checkBox.isChecked());
                if(checkBox.isChecked()) {
                    checkBox.setAlpha(1f);
                } else{
                    checkBox.setAlpha(0f);
                }
                // objectsToCheck, not the checkbox, decides what prepareData sends. It is toggled
                // here together with the checkbox, which each bind sets from it.
                objectsToCheck.get(position).checked = !objectsToCheck.get(position).checked;
            });
            return v;
        }
    }

    /**
     * Builds a fresh dialog around a new OtpView each time and stores it in alert for the
     * receiver; requestOtp runs only after the dialog is shown.
     */
    private void showOtpView(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareAccessActivity.this);
        OtpView otpView = new OtpView(ShareAccessActivity.this);
        View otpPopupView = otpView.createView();
        dialogBuilder.setView(otpPopupView);

        alert = dialogBuilder.create();
        alert.show();
        otpView.requestOtp();
    }

    /**
     * Gson turns the field names into the JSON keys userName, phoneNumber, fullName and accounts,
     * so renaming a field changes what the server receives.
     */
    private class DataToSend{
        String userName;
        String phoneNumber;
        String fullName;
        List<String> accounts;
        DataToSend(String userName, String phoneNumber, String fullName, List<String> accounts){
            this.accounts = accounts;
            this.phoneNumber = phoneNumber;
            this.fullName = fullName;
            this.userName = userName;
        }
    }
}
