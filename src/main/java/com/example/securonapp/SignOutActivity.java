/*
 * Signs the user out after a confirmation dialog by posting the device token to the server's
 * Logoff endpoint. On success, signOut clears the SECURON shared preferences and sends a local
 * logOut broadcast. logOutBroadcaster, registered in onCreate and unregistered in onDestroy,
 * receives that broadcast, and signOutIntent then opens LoginTabBar and finishes this screen. A
 * failed request only shows a toast and leaves the stored preferences as they were.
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
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;

import java.util.HashMap;
import java.util.Map;

public class SignOutActivity extends AppCompatActivity {

    Button bSignOut;
    View backButton;
    /**
     * Assigned only in the success callback of signOut.
     */
    SharedPreferences sharedPrefs;

    /**
     * Any local "logOut" broadcast sends this screen to the login screen while it is open, not
     * only one started here.
     */
    private BroadcastReceiver logOutBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            signOutIntent();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_out);

        LocalBroadcastManager.getInstance(this).registerReceiver(logOutBroadcaster,
                new IntentFilter("logOut"));

        getSupportActionBar().hide();
        bSignOut = findViewById(R.id.sign_out_button);
        bSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignOutActivity.this);

                alertDialog.setTitle("Подтвердите действие");
                alertDialog.setMessage("");

                // The positive button only closes the dialog; sign-out runs from the negative
                // button.
                alertDialog.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton("Выйти", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                });

                alertDialog.show();
            }
        });

        backButton = findViewById(R.id.log_out_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { SignOutActivity.super.onBackPressed(); }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logOutBroadcaster);
        super.onDestroy();
    }

    private void signOutIntent(){
        Intent intent = new Intent(this, LoginTabBar.class);
        // CLEAR_TOP closes the activities above an existing LoginTabBar in its task, and finish
        // removes this screen so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void signOut(){
        LoadingSpinner loadingSpinner = new LoadingSpinner(this);
        loadingSpinner.ShowDialog();
        RequestQueue requestQueue = Volley.newRequestQueue(SignOutActivity.this);
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "Logoff",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingSpinner.DismissDialog();
                        // clear removes every key in this preferences file. apply writes to disk
                        // in the background, but the in-memory values are cleared at once, before
                        // the broadcast below is sent.
                        sharedPrefs = getSharedPreferences("SECURON", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.clear();
                        editor.apply();

                        // Sending the broadcast instead of calling signOutIntent directly lets
                        // every registered logOut receiver react, including this screen's own.
                        Intent intent = new Intent("logOut");
                        LocalBroadcastManager.getInstance(SignOutActivity.this).sendBroadcast(intent);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.DismissDialog();
                Toast.makeText(SignOutActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // The only form field is the device token held in Globals.
                params.put("token", Globals.DEVICE_TOKEN);
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }
}
