/*
 * Shows the arming state of each partition for the selected account and lets the user arm or
 * disarm one partition with a switch. onCreate wires the views and calls sendCommand, which shows
 * a loading dialog and runs GetSubSystems in the background. Its onPostExecute parses the JSON
 * array into subSystems, sets rowsCount and refreshes the adapter. ListAdapter draws one row per
 * element, and a toggle starts SendCommand with the account and a 1-based partition number,
 * recording the action and index in the shared currentAction and currentIndex fields. When
 * SendCommand gets the reply "1" it updates the matching element and redraws the list.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.securonapp.classes.UriParameterClass;
import com.example.securonapp.classes.hikvisionapi.SubSystemRootClass;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HikvisionSubSystemControl extends AppCompatActivity {

    View backButton;
    /**
     * Starts empty and is replaced as a whole by each successful fetch; rows read it by position
     * and SendCommand writes its arming field.
     */
    List<SubSystemRootClass> subSystems;
    ListView subSystemsList;
    ListAdapter adapter;

    /**
     * The adapter's row count, kept apart from subSystems and set only after a successful parse,
     * so the list shows 0 rows until the first reply arrives.
     */
    int rowsCount;
    /**
     * Copied once in onCreate from the selected object and sent as the account parameter with
     * every request.
     */
    String account;

    /**
     * Replaced on each sendCommand call; GetSubSystems dismisses whichever dialog the field holds
     * when it finishes.
     */
    LoadingSpinner spinner;
    private SwipeRefreshLayout pullToRefresh;

    /**
     * Stops the pull-to-refresh indicator when a local "stopRefreshing" broadcast arrives; the
     * null check skips the call if the view has not been assigned.
     */
    private BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pullToRefresh != null) {
                pullToRefresh.setRefreshing(false);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikvision_sub_system_control);
        getSupportActionBar().hide();

        subSystems = new ArrayList<>();

        backButton = findViewById(R.id.only_one_object_event_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikvisionSubSystemControl.super.onBackPressed();
            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStopReceiver,
                new IntentFilter("stopRefreshing"));

        pullToRefresh = findViewById(R.id.refreshControl);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-fetches the whole list; GetSubSystems.onPostExecute clears the
                // indicator on success and on error alike.
                sendCommand();
            }
        });

        rowsCount = 0;

        account = Globals.CURRENT_OBJECT_SELECTED.Account;
        subSystemsList = findViewById(R.id.hikvision_sub_systems_list);
        adapter = new ListAdapter(this);
        subSystemsList.setAdapter(adapter);

        // Lets the pull gesture start only when the list is at its top; canScrollVertically(-1) is
        // true while rows remain above.
        pullToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View view) {
                return subSystemsList.canScrollVertically(-1);
            }
        });

        sendCommand();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStopReceiver);
        super.onDestroy();
    }

    private void sendCommand() {

        spinner = new LoadingSpinner(this);
        spinner.ShowDialog();

        List<UriParameterClass> parameters = new ArrayList<>();
        parameters.add(new UriParameterClass("account",account));

        Globals g = new Globals();
        URL url = g.CreateUrl(Globals.HIKVISION_API_IP + "Api/GetSubSystems", parameters);
        new GetSubSystems().execute(url);

    }

    /**
     * Fetches the partition list off the main thread and returns either the raw body or a string
     * that onPostExecute recognises as an error.
     */
    class GetSubSystems extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {

            // The URL text is the default result: with an empty body it survives, and because it
            // contains "GetSubSystems" onPostExecute treats it as a failure.
            String response = urls[0].toString();

            try {
                HttpURLConnection urlConnection = (HttpURLConnection)
                        urls[0].openConnection();

                urlConnection.setRequestMethod("POST");

                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                // The \A delimiter (start of input) makes next() return the whole stream as one
                // token, so the full body is read in a single call.
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }
                urlConnection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                // This fallback message contains the word "ошибка" that onPostExecute tests for.
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {

            // Dismissed before the outcome is checked, so the dialog closes on success and failure
            // alike.
            spinner.DismissDialog();

            // Two failure signals are recognised here: the message set in the catch block and the
            // unchanged URL left by an empty body.
            if (s.contains("ошибка") || s.contains("GetSubSystems")){
                Toast.makeText(HikvisionSubSystemControl.this,"Произошла ошибка при запросе. Повторите попытку позже",
                        Toast.LENGTH_LONG).show();
            }
            else {
                Gson gson = new GsonBuilder().create();
                // TypeToken keeps the generic element type, so Gson builds SubSystemRootClass
                // objects rather than untyped maps.
                Type listSubSystemsType = new TypeToken<ArrayList<SubSystemRootClass>>() {
                }.getType();
                subSystems = gson.fromJson(s, listSubSystemsType);
                Log.i("JSON", s);
                // rowsCount follows the new list size; a reply with 3 partitions yields rows at
                // positions 0 to 2.
                rowsCount = subSystems.size();
                adapter.notifyDataSetChanged();
            }
            pullToRefresh.setRefreshing(false);
        }
    }

    /**
     * Shared between the switch listener and SendCommand.onPostExecute: the listener records the
     * requested action and 1-based partition, and the reply handler applies it to element
     * currentIndex-1. Only the most recent toggle is held.
     */
    String currentAction;
    int currentIndex;

    /**
     * Serves rowsCount rows backed by subSystems; getItem and getItemId both return the position
     * itself, not the element.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        ListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rowsCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position,View convertView, ViewGroup parent) {

            View row = convertView;

            // Reuses the recycled row when one is passed in and inflates a new one otherwise.
            if(row == null){
                row = mLayoutInflater.inflate(R.layout.hikvision_sub_system_row, null);
            }

            TextView rowName = row.findViewById(R.id.sub_system_row_name);
            TextView rowState = row.findViewById(R.id.sub_system_state);
            ImageView stateImage = row.findViewById(R.id.sub_system_state_image);
            SwitchCompat switchCompat = row.findViewById(R.id.sub_system_switch);

            // The listener is cleared while the row is bound, so setChecked below sends nothing;
            // it is attached again once the row shows its partition's state.
            switchCompat.setOnCheckedChangeListener(null);

            SubSystemRootClass subSystemRootClass = subSystems.get(position);

            rowName.setText(subSystemRootClass.SubSys.name);

            // Any value other than "disarm" is shown as armed, with the switch on.
            if (subSystemRootClass.SubSys.arming.equals("disarm")){
                rowState.setText("Снят с охраны");
                switchCompat.setChecked(false);
                stateImage.setImageDrawable(ContextCompat.getDrawable(HikvisionSubSystemControl.this,
                        R.drawable.lock_open_fill));
                TypedValue typedValue = new TypedValue();
                HikvisionSubSystemControl.this.getTheme().resolveAttribute(R.attr.darkGreenColor,
                        typedValue, true);
                stateImage.setColorFilter(typedValue.data);
            }
            else {
                rowState.setText("Под охраной");
                switchCompat.setChecked(true);
                stateImage.setImageDrawable(ContextCompat.getDrawable(HikvisionSubSystemControl.this,
                        R.drawable.lock_fill));
                TypedValue typedValue = new TypedValue();
                HikvisionSubSystemControl.this.getTheme().resolveAttribute(R.attr.darkBlueColor,
                        typedValue, true);
                stateImage.setColorFilter(typedValue.data);
            }

            // The lambda captures this row's position, so a toggle on row 0 sends partition 1 and
            // one on row 4 sends partition 5.
            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Built per toggle, so each request carries the account and this one partition.
                List<UriParameterClass> parameters = new ArrayList<>();
                parameters.add(new UriParameterClass("account",account));

                if (isChecked) {
                    currentAction = "arm";
                    // Partitions are numbered from 1 while list positions start at 0, hence the
                    // +1; SendCommand subtracts it again.
                    currentIndex = position+1;
                    parameters.add(new UriParameterClass("partition", String.valueOf(currentIndex)));

                    Globals g = new Globals();
                    URL url = g.CreateUrl(Globals.HIKVISION_API_IP + "Api/ArmPartition", parameters);
                    new SendCommand().execute(url);
                    // The toggle is enabled
                }
                else {
                    currentAction = "disarm";
                    currentIndex = position+1;
                    parameters.add(new UriParameterClass("partition", String.valueOf(currentIndex)));

                    Globals g = new Globals();
                    URL url = g.CreateUrl(Globals.HIKVISION_API_IP + "Api/DisarmPartition", parameters);
                    new SendCommand().execute(url);
                    // The toggle is disabled
                }
            });

            return row;
        }
    }

    /**
     * Sends one arm or disarm request and then either updates the recorded partition or shows a
     * toast.
     */
    class SendCommand extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... url) {

            // As in GetSubSystems, an empty body leaves the URL text, which contains
            // "ArmPartition" or "DisarmPartition" and so is reported as an error.
            String response = url[0].toString();

            try {
                HttpURLConnection urlConnection = (HttpURLConnection)
                        url[0].openConnection();

                urlConnection.setRequestMethod("POST");

                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }
                urlConnection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                response = "Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i("SENDCOMMAND", s);
            if (s.contains("ошибка") || s.contains("ArmPartition") || s.contains("DisarmPartition")){
                Toast.makeText(HikvisionSubSystemControl.this, "Произошла ошибка при отправке команды. Проверьте подключение к интернету и подвторите попытку позже", Toast.LENGTH_LONG).show();
            }
            else if (s.equals("1")){
                if (currentAction.equals("arm")){
                    subSystems.get(currentIndex-1).SubSys.arming = "arm";
                }
                else {
                    subSystems.get(currentIndex-1).SubSys.arming = "disarm";
                }
                // Redrawing rebinds the switch from the new arming value with its listener
                // detached, so no further request is sent.
                adapter.notifyDataSetChanged();
            }
            else {
                // The list data stays unchanged here, so the switch keeps the position the user
                // gave it until the row is next rebound.
                Toast.makeText(HikvisionSubSystemControl.this,"Не удалось изменить состояние раздела. Повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }
    }
}
