/*
 * Lists the family alarm button alarms for the object in Globals.CURRENT_OBJECT_SELECTED, fetched
 * from the server as JSON and shown with their date, seen state and an address. getAlarmsData
 * shows a loading dialog, posts the request and, on success, replaces alarms and rowsCount before
 * notifying the adapter. A "someAlarmSeen" local broadcast reloads the list, and tapping a row
 * opens AlarmMapActivity at that alarm's coordinates.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.example.securonapp.classes.FamilyAlarmItem;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FamilyAlarmsListActivity extends AppCompatActivity {

    View back;

    ListView alarmsList;
    FamilyAlarmsAdapter adapter;
    LoadingSpinner spinner;
    /**
     * Row count the adapter reports; it is set together with alarms in the response so the two
     * agree.
     */
    int rowsCount = 0;
    /**
     * Starts empty so getCount and getView have a list before the first response arrives.
     */
    List<FamilyAlarmItem> alarms = new LinkedList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_alarms_list);


        getSupportActionBar().hide();
        back = findViewById(R.id.back);

        back.setOnClickListener(v -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        spinner = new LoadingSpinner(this);

        alarmsList = findViewById(R.id.alarms_list);
        adapter = new FamilyAlarmsAdapter(this);
        alarmsList.setAdapter(adapter);

        // Registered for the activity's whole life and removed in onDestroy.
        LocalBroadcastManager.getInstance(FamilyAlarmsListActivity.this).registerReceiver(someAlarmSeenBroadcast,
                new IntentFilter("someAlarmSeen"));

        getAlarmsData();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(someAlarmSeenBroadcast);
        super.onDestroy();
    }

    private BroadcastReceiver someAlarmSeenBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAlarmsData();
        }
    };

    /**
     * Makes a new request queue on each call; the loading dialog is dismissed in both the success
     * and the error callback.
     */
    void getAlarmsData(){
        spinner.ShowDialog();
        RequestQueue queue = Volley.newRequestQueue(this);
        final Gson gson = new Gson();
        StringRequest getAlarmsListRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN +
                "GetFamilyAlarmButtonAlarmsList", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                spinner.DismissDialog();
                Type type = new TypeToken<ArrayList<FamilyAlarmItem>>() {}.getType();
                // The whole list is replaced, not merged, so a reload after "someAlarmSeen" shows
                // the server's current Seen states.
                alarms = gson.fromJson(response, type);
                rowsCount = alarms.size();
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                spinner.DismissDialog();
                Toast.makeText(FamilyAlarmsListActivity.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The server parameter alarmUserId is filled from the selected object's FullName.
                params.put("alarmUserId", Globals.CURRENT_OBJECT_SELECTED.FullName);
                return params;
            }
        };

        getAlarmsListRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(getAlarmsListRequest);
    }

    class FamilyAlarmsAdapter extends BaseAdapter {

        LayoutInflater layoutInflater;

        FamilyAlarmsAdapter(Context context){
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return rowsCount;
        }

        @Override
        public Object getItem(int position) {
            return alarms.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = layoutInflater.inflate(R.layout.family_alarms_list_item_row, null);
            }

            TextView alarmDate = convertView.findViewById(R.id.alarm_date);
            TextView statusLabel = convertView.findViewById(R.id.status_label);
            TextView locationLabel = convertView.findViewById(R.id.localtion_label);
            ImageView statusImage = convertView.findViewById(R.id.status_image);

            FamilyAlarmItem alarm = alarms.get(position);

            alarmDate.setText(alarm.Date);

            // Seen alarms are shown in gray and unseen ones in dark red, for both the label and
            // the icon.
            if(alarm.Seen){
                statusLabel.setText("Просмотрено");
                statusLabel.setTextColor(getResources().getColor(R.color.gray_hint, null));
                statusImage.setColorFilter(getResources().getColor(R.color.gray_hint, null));
            } else {
                statusLabel.setText("Не просмотрено");
                statusLabel.setTextColor(getResources().getColor(R.color.dark_red, null));
                statusImage.setColorFilter(getResources().getColor(R.color.dark_red, null));
            }
            // Coordinates arrive as strings; Double.parseDouble throws NumberFormatException on
            // text that is not a number and NullPointerException on null, so such a row cannot be
            // drawn. The label text comes from AlarmMapActivity.getAddress called with the parsed
            // values.
            double longitude = Double.parseDouble(alarm.Longitute);
            locationLabel.setText(AlarmMapActivity.getAddress(Double.parseDouble(alarm.Latitute), longitude,
                    FamilyAlarmsListActivity.this));


            // The map screen gets the coordinates and the selected object's Account as name;
            // alarmId is added only for an unseen alarm, so a seen one opens without an id.
            convertView.setOnClickListener(click -> {
                Intent intent = new Intent(FamilyAlarmsListActivity.this, AlarmMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("latitute", Double.parseDouble(alarm.Latitute));
                bundle.putDouble("longitute", Double.parseDouble(alarm.Longitute));
                bundle.putString("name", Globals.CURRENT_OBJECT_SELECTED.Account);
                if(!alarm.Seen){
                    bundle.putInt("alarmId", alarm.Id);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            });
            return convertView;
        }
    }
}
