/*
 * Lists the signed-in user's accounts in a grid and lets a long press on a row whose account has
 * an alarm button POST that account to the server's SendAlarmButton endpoint. onCreate binds the
 * grid to the inner adapter, which reads Globals.signInInfo.AccountInfos on every bind. getView
 * wires the long-press listener to sendAlarm, and the success callback of sendAlarm updates the
 * pressed row's hint and turns off its long press.
 */
package com.example.securonapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.helpers.Globals;

import java.util.HashMap;
import java.util.Map;

public class ShakeAlarmButtonActivity extends AppCompatActivity {

    Adapter adapter;
    View back;
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_alarm_button);
        getSupportActionBar().hide();

        this.gridView = findViewById(R.id.shake_alarm_grid_view);
        this.back = findViewById(R.id.shake_alarm_back_button);

        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the dispatcher so this button is handled the same way as the
                // system back button.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        this.adapter = new Adapter(this);
        gridView.setAdapter(this.adapter);
    }

    /**
     * Each call builds its own request queue and sends one form field, account. The response body
     * is not read, so any successful response counts as sent. textView and currentView are the
     * hint and row of the pressed cell and change only on success; on failure only a toast appears
     * and the row stays long-clickable for another try.
     */
    private void sendAlarm(String account, TextView textView, View currentView) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "SendAlarmButton",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(ShakeAlarmButtonActivity.this, "Сигнал отправлен! Мы скоро приедем", Toast.LENGTH_LONG).show();
                        textView.setText("Сигнал отправлен");
                        // The long press stays off only until the grid binds this row again, since
                        // getView resets it from HasAlarmButton.
                        currentView.setLongClickable(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ShakeAlarmButtonActivity.this, "Не удалось отправить запрос", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("account", account);
                return params;
            }
        };
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        requestQueue.add(request);
    }

    /**
     * Row count and contents both come straight from the global account list, so positions here
     * index that list directly; getItem returns the position itself, not an AccountInfo.
     */
    private class Adapter extends BaseAdapter{
        private LayoutInflater layoutInflater;

        Adapter(Context context){ layoutInflater = LayoutInflater.from(context); }

        @Override
        public int getCount() { return Globals.signInInfo.AccountInfos.size(); }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Addresses of at most 50 characters are kept as they are; longer ones become the first 22
         * characters, "..." and the last 25, which is exactly 50. A 70-character address keeps
         * characters 0-21 and 45-69.
         */
        private String shortenAddress(String address){
            if(address.length() > 50){ address = address.substring(0, 22) + "..." + address.substring(address.length() - 25);}
            return address;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view may come in here, so every property below is set in both
            // branches to overwrite the previous row's state.
            if (v == null) {
                v = layoutInflater.inflate(R.layout.shake_alarm_button_item, null);
            }
            LinearLayout linearLayout = v.findViewById(R.id.shake_alarm_item_layout);
            TextView account = v.findViewById(R.id.shake_alarm_item_account);
            TextView address = v.findViewById(R.id.shake_alarm_item_address);
            TextView hint = v.findViewById(R.id.shake_alarm_item_hint);

            AccountInfo accountInfo = Globals.signInInfo.AccountInfos.get(position);

            account.setText(accountInfo.Account);
            address.setText(shortenAddress(accountInfo.Address));
            if(accountInfo.HasAlarmButton){
                linearLayout.setBackground(ContextCompat.getDrawable(ShakeAlarmButtonActivity.this, R.drawable.round_corners_red));
                hint.setText("Зажмите ячейку на несколько секунд");
                v.setLongClickable(true);
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View currentView) {
                        sendAlarm(accountInfo.Account, hint, currentView);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            } else{
                linearLayout.setBackground(ContextCompat.getDrawable(ShakeAlarmButtonActivity.this, R.drawable.round_corners_gray));
                hint.setText("Тревожная кнопка не подключена");
                v.setLongClickable(false);
                // Clearing the listener keeps a recycled view from sending an alarm for an account
                // that was bound to it earlier.
                v.setOnLongClickListener(null);
            }
            return v;
        }
    }
}
