/*
 * Shows the signed-in user's event archive as a scrolling list that can be filtered by account
 * text, by event type and by a custom date range. Rows come from the events field, which sortTable
 * rebuilds from either the date-range result or Globals.signInInfo.Events, narrows by account
 * substring and then by type, before notifying the adapter. Two local broadcasts drive redraws:
 * "eventsBroadcaster" after a new page arrives and "sortTable" after a date-range fetch. Drawing
 * the last row asks the server for the next page, which is appended to the sign-in events. The
 * receivers and the request queue live from onCreateView to onDestroyView.
 */
package com.example.securonapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.EventsArchive;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsScreen extends Fragment  {

    ImageView backButton;
    ImageView sortByDate;
    ImageView sortByType;
    EditText sortByAccount;

    ListView eventsList;
    Context currentContext;

    /**
     * Next page number to request; it starts at 1 and goes up by one after each successful page
     * response, empty or not.
     */
    int page = 1;
    // Set while a page request is out, and kept once a page comes back empty, so redraws of the
    // last row ask for no page twice and none past the end.
    boolean pageLoading;

    /**
     * One queue per view, made in onCreateView and stopped in onDestroyView; both the date-range
     * and the paging requests go through it.
     */
    RequestQueue queue;

    /**
     * Result of the last date-range request; once set, sortTable filters this list instead of the
     * sign-in events, and nothing in this class sets it back to null.
     */
    List<EventsArchive> customDateEvents;

    /**
     * The list the adapter shows; each sortTable call reassigns it, so with no filter active it is
     * the base list object itself, not a copy.
     */
    List<EventsArchive> events;

    private EventsViewAdapter mAdapter;

    public EventsScreen(){

    }


    /**
     * Handles "eventsBroadcaster", which is sent after a new page is appended; it starts the login
     * screen instead when Globals.signInInfoCorrupt reports the sign-in info as corrupt.
     */
    private final BroadcastReceiver  mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Globals.signInInfoCorrupt(getActivity())){
                startActivity(new Intent(requireActivity(), LoginTabBar.class));
                return;
            }


            // A refresh replaces Globals.signInInfo, so the rows are rebuilt from its events.
            sortTable();
        }
    };

    /**
     * Handles "sortTable", which the date-range request sends once customDateEvents has been set.
     */
    private BroadcastReceiver tableSorter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sortTable();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.activity_events_screen, container, false);

        // Needs a non-null container; this context is used for the dialogs, the request queue and
        // theme lookups below.
        currentContext = container.getContext();
        queue = Volley.newRequestQueue(currentContext);
        // Both receivers are registered before the sign-in check, so they are registered on the
        // early return too and are removed only in onDestroyView.
        LocalBroadcastManager.getInstance(currentContext).registerReceiver(mMessageReceiver,
                new IntentFilter("eventsBroadcaster"));
        LocalBroadcastManager.getInstance(currentContext).registerReceiver(tableSorter, new IntentFilter("sortTable"));




        // With corrupt sign-in info the login screen is started and the view is returned without
        // the list adapter or any filter listener being set up.
        if(Globals.signInInfoCorrupt(getActivity())){
            startActivity(new Intent(getActivity(), LoginTabBar.class));
            return inflatedView;
        }

        events = Globals.signInInfo.Events;
        // The type filter starts at the first spinner item, which sortByType treats as no type
        // filter.
        spinnerSelectedIndex = 0;
        eventsList = inflatedView.findViewById(R.id.events_screen_list);
        mAdapter = new EventsViewAdapter(getActivity());

        eventsList.setAdapter(mAdapter);

        sortByDate = inflatedView.findViewById(R.id.events_screen_sort_by_date);
        sortByType = inflatedView.findViewById(R.id.events_screen_sort_by_type);
        sortByAccount = inflatedView.findViewById(R.id.events_search_bar);
        // Every keystroke reapplies all filters at once, not only the account filter.
        sortByAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sortTable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });




        sortByDate.setOnClickListener(V -> {
            configDateSorter();
        });


        sortByType.setOnClickListener(V -> {
            configTypeSorter();
        });
        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same context as the registration so the receivers are removed from the same
        // LocalBroadcastManager; the queue made in onCreateView is then stopped.
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(tableSorter);
        queue.stop();
    }


    /**
     * Order matters: the base list is picked first, then the account filter narrows it and the
     * type filter narrows that result, each step reading the events field the previous step wrote.
     */
    void sortTable(){
        if(customDateEvents != null){
            events = customDateEvents;
        } else {
            events =  Globals.signInInfo.Events;
        }

       events = sortByAccount();
       events = sortByType();

       mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps events whose Account contains the search text as a case-sensitive substring; an empty
     * search returns the list unchanged. Example: the text "12" keeps accounts "1203" and "5120"
     * but not "1-2".
     */
    List<EventsArchive> sortByAccount(){
        if(sortByAccount.getText().toString().length() == 0){
            return events;
        }
        List<EventsArchive> sorted = new ArrayList<>();
        for (EventsArchive item : events) {
            if(item.Account.contains(sortByAccount.getText().toString())){
                sorted.add(item);
            }
        }
        return sorted;
    }

    /**
     * Spinner position 0 means all types; a position n above 0 keeps events whose EventType equals
     * n - 1, so position 3 keeps type 2.
     */
    List<EventsArchive> sortByType(){
        if(spinnerSelectedIndex  > 0){
            List<EventsArchive> sorted = new ArrayList<>();
            for (EventsArchive item : events) {
                if(item.EventType == spinnerSelectedIndex - 1){
                    sorted.add(item);
                }
            }
            return sorted;
        }
        return events;
    }

    /**
     * Range bounds live in fields so a reopened dialog shows the last picked range; the String
     * copies are written by the date listeners.
     */
    Date modalDateStart;
    String modalDateStartString;
    Date modalDateEnd;
    String modalDateEndString;

    /**
     * Builds and shows the range dialog; only a successful response from GetCustomDateEvents
     * closes it.
     */
    void configDateSorter(){
        final Dialog dialog = new Dialog(currentContext);
        dialog.setContentView(R.layout.modal_sort_by_date);



        CalendarView modalCustomDateDateStart = dialog.findViewById(R.id.modal_custom_date_date_start);
        CalendarView modalCustomDateDateEnd = dialog.findViewById(R.id.modal_custom_date_end);

        Button modalCustomDateSubmit = dialog.findViewById(R.id.modal_custom_date_submit);


        // The default start is one month before now; it is used only while no start has been
        // picked.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        long time = calendar.getTimeInMillis();
        modalCustomDateDateStart.setDate(time);

        if(modalDateStart == null){
            modalDateStart = calendar.getTime();
        }

        if(modalDateEnd == null){
            // The default end is whatever date the end calendar shows when the dialog is first
            // built.
            modalDateEnd = new Date(modalCustomDateDateEnd.getDate());
        }

        modalCustomDateDateStart.setDate(modalDateStart.getTime());
        modalCustomDateDateEnd.setDate(modalDateEnd.getTime());



        modalCustomDateDateStart.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            // The Date constructor counts years from 1900, hence year - 1900, and takes the
            // zero-based month the listener already supplies; the time of day is midnight in the
            // device time zone.
            modalDateStart = new Date(year - 1900, month, dayOfMonth);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            modalDateStartString = simpleDateFormat.format(modalDateStart);
        });

        modalCustomDateDateEnd.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            modalDateEnd = new Date(year - 1900, month, dayOfMonth);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            modalDateEndString = simpleDateFormat.format(modalDateEnd);
        });




        modalCustomDateSubmit.setOnClickListener(v -> {

            // On success the parsed list is stored in customDateEvents and a "sortTable" broadcast
            // lets tableSorter redraw through sortTable; on failure only a long toast is shown and
            // the dialog stays open.
            StringRequest modalCustomDateRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN +
                    "GetCustomDateEvents",

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<EventsArchive>>(){}.getType();
                            customDateEvents = gson.fromJson(response, type);
                            Intent intent = new Intent("sortTable");
                            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    Log.e("DATES", new SimpleDateFormat("dd-MM-yyyy").format(modalDateStart) + "," + new SimpleDateFormat("dd-MM-yyyy").format(modalDateEnd));
                    params.put("account", Globals.signInInfo.UserName);
                    params.put("dateFrom", new SimpleDateFormat("dd-MM-yyyy").format(modalDateStart));
                    params.put("dateTo", new SimpleDateFormat("dd-MM-yyyy").format(modalDateEnd));
                    return params;
                }

            };
            queue.add(modalCustomDateRequest);
        });
        dialog.show();
    }

    int spinnerSelectedIndex ;
    /**
     * Opens the type dialog with the spinner preset to the current choice.
     */
    void configTypeSorter(){
        final Dialog dialog = new Dialog(currentContext);
        dialog.setContentView(R.layout.modal_sort_by_event_type);
        Spinner spinner = dialog.findViewById(R.id.sort_by_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(currentContext, R.array.sort_by_type_spinner_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(spinnerSelectedIndex);
        Button button = dialog.findViewById(R.id.modal_sort_by_type_submit);

        // The filter is applied as soon as an item is picked, so the button below only closes the
        // dialog.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerSelectedIndex = i;
                sortTable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        button.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Asks the server for page number page of the user's events. An empty page keeps pageLoading
     * set, so scrolling never asks again, while an error clears it, so the next draw of the last
     * row retries the same page.
     */
    void loadMoreEvents(){
        pageLoading = true;
        StringRequest scrollRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN +
                "GetNewPageEvents",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<EventsArchive>>(){}.getType();
                        List<EventsArchive> newPage = gson.fromJson(response, type);
                        // Appends to the sign-in event list; the filters are reapplied to it.
                        Globals.signInInfo.Events.addAll(newPage);
                        // Handled by mMessageReceiver, which rebuilds the rows with sortTable.
                        Intent intent = new Intent("eventsBroadcaster");
                        LocalBroadcastManager.getInstance(currentContext).sendBroadcast(intent);
                        page++;
                        pageLoading = newPage.isEmpty();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageLoading = false;
                Toast.makeText(getActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                params.put("userName", Globals.signInInfo.UserName);
                params.put("page", String.valueOf(page));
                return params;
            }

        };
        queue.add(scrollRequest);
    }

    /**
     * Rows read the events field directly, so reassigning it and calling notifyDataSetChanged
     * changes what is drawn.
     */
    private class EventsViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        EventsViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the event at that position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View currentView;

            // Recycled rows are reused, so each view below is set again for the row being drawn.
            if (convertView == null) {
                currentView = mLayoutInflater.inflate(R.layout.events_list_fragment_row, null);
            } else {
                currentView = convertView;
            }

            ImageView eventImage = currentView.findViewById(R.id.event_image);

            switch (events.get(i).Image) {
                case "bolt.fill":
                    eventImage.setImageResource(R.drawable.bolt_circle_fill);
                    break;
                case "bolt.slash.fill":
                    eventImage.setImageResource(R.drawable.bols_slash_circle_fill);
                    break;
                case "lock.fill":
                    eventImage.setImageResource(R.drawable.lock_fill);
                    break;
                case "lock.open.fill":
                    eventImage.setImageResource(R.drawable.lock_open_fill);
                    break;
                case "battery.100":
                    eventImage.setImageResource(R.drawable.battery_100);
                    break;
                case "battery.0":
                    eventImage.setImageResource(R.drawable.battery_0);
                    break;
                case "checkmark":
                    eventImage.setImageResource(R.drawable.checkmark_circle_fill);
                    break;
                case "exclamationmark.circle.fill":
                    eventImage.setImageResource(R.drawable.exclamation_mark_circle_fill);
                    break;
                case "video.fill":
                    eventImage.setImageResource(R.drawable.video_fill);
                    break;

            }


            TextView description = currentView.findViewById(R.id.event_description);
            TextView eventType = currentView.findViewById(R.id.event_type);
            TextView zone = currentView.findViewById(R.id.event_zone);
            TextView address = currentView.findViewById(R.id.event_address);
            String account = events.get(i).Account;

            // One TypedValue is reused for the four theme lookups; each colour is copied out of
            // tv.data before the next lookup overwrites it.
            TypedValue tv = new TypedValue();
            Resources.Theme theme = currentContext.getTheme();
            theme.resolveAttribute(R.attr.darkBlueColor, tv, true);
            int blue = tv.data;
            theme.resolveAttribute(R.attr.darkGreenColor, tv, true);
            int green = tv.data;
            theme.resolveAttribute(R.attr.darkRedColor, tv, true);
            int red = tv.data;
            theme.resolveAttribute(R.attr.grayHintColor, tv, true);
            int gray = tv.data;

            // Any Color string other than the three named ones gets the gray hint tint.
            switch (events.get(i).Color) {
                case "System Blue Color":
                    eventImage.setColorFilter(blue);
                    break;
                case "System Green Color":
                    eventImage.setColorFilter(green);
                    break;
                case "System Red Color":
                    eventImage.setColorFilter(red);
                    break;
                default:
                    eventImage.setColorFilter(gray);
            }

            eventType.setText(events.get(i).EventString);


            description.setText(events.get(i).Date + " " + events.get(i).Time + " | " + account);
            zone.setText(events.get(i).Zone);
            address.setText(events.get(i).Address);

            // Reaching the last shown row requests the next page
            if(!pageLoading && i + 1 == events.size()) {
                loadMoreEvents();
            }

            return currentView;
        }
    }

}
