/*
 * Shows the event archive for the account of Globals.CURRENT_OBJECT_SELECTED, with a date-range
 * filter answered by the server and an event-type filter picked from a spinner. onCreate filters
 * the global event list down to that account. sortTable later rebuilds the shown list: it takes
 * the custom-date results or the global list, keeps the account's events, then applies the type
 * filter and refreshes the adapter. sortTable runs on an "objectsBroadcaster" broadcast, on each
 * spinner selection, and after a date query succeeds. Pull-to-refresh asks Globals to reload data,
 * and the spinner stops on a "stopRefreshing" broadcast.
 */
package com.example.securonapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.example.securonapp.classes.EventsArchive;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OnlyOneObjectEventsList extends AppCompatActivity {
    ListView list;
    ListViewAdapter adapter;
    int rowsCount = 0;
    View backButton;
    /**
     * The list the adapter draws. Each filter step assigns a new list here and does not modify the
     * previous one.
     */
    List<EventsArchive> events;
    String account;

    ImageView sortByType;
    ImageView sortByDate;

    /**
     * 0 means all types. An index i above 0 keeps events whose EventType equals i - 1.
     */
    int spinnerSelectedIndex;
    /**
     * Kept across dialog openings, so a reopened date dialog shows the last range picked. Both
     * start as null until the first opening fills them.
     */
    Date modalDateStart;
    Date modalDateEnd;
    String modalDateStartString;
    String modalDateEndString;
    /**
     * Result of the last date-range query. When it is non-empty, sortTable uses it in place of the
     * global list; null or empty falls back to Globals.signInInfo.Events.
     */
    List<EventsArchive> customDateEvents;

    /**
     * Re-runs the account and type filters whenever an "objectsBroadcaster" broadcast arrives.
     */
    private final BroadcastReceiver tableSorter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sortTable();
        }
    };

    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_one_object_events_list);
        getSupportActionBar().hide();

        // Both receivers are registered before the sign-in check. The early finish() path still
        // reaches onDestroy, which unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(tableSorter,
                new IntentFilter("objectsBroadcaster"));

        // updateStopReceiver is declared lower down, but field initializers run before onCreate,
        // so it is already set here.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStopReceiver,
                new IntentFilter("stopRefreshing"));

        pullToRefresh = findViewById(R.id.refreshControl);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator keeps spinning until updateStopReceiver gets
                // "stopRefreshing".
                Globals.updateGlobalData(OnlyOneObjectEventsList.this);
            }
        });

        // Leaves for the login screen before anything below reads Globals.signInInfo or
        // CURRENT_OBJECT_SELECTED.
        if (Globals.signInInfoCorrupt(this)) {
            Intent intent = new Intent(this, LoginTabBar.class);
            startActivity(intent);
            finish();
            return;
        }

        account = Globals.CURRENT_OBJECT_SELECTED.Account;
        spinnerSelectedIndex = 0;

        // The stream API needs API level 24. The loop below applies the same account filter on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            events = Globals.signInInfo.Events.stream()
                    .filter(archive -> archive.Account.equals(account))
                    .collect(Collectors.toList());
        } else {
            events = new ArrayList<>();
            for (EventsArchive archive : Globals.signInInfo.Events) {
                if (archive.Account.equals(account)) {
                    events.add(archive);
                }
            }
        }

        rowsCount = events.size();

        sortByDate = findViewById(R.id.events_screen_sort_by_date);
        sortByType = findViewById(R.id.events_screen_sort_by_type);

        sortByDate.setOnClickListener(view -> configDateSorter());
        sortByType.setOnClickListener(v -> configTypeSorter());

        backButton = findViewById(R.id.only_one_object_event_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnlyOneObjectEventsList.super.onBackPressed();
            }
        });

        list = findViewById(R.id.list_view_only_one_object);
        adapter = new ListViewAdapter(this);
        list.setAdapter(adapter);

        // Lets a pull start a refresh only when the list cannot scroll further up, that is, when
        // it sits at its first row.
        pullToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return OnlyOneObjectEventsList.this.list.canScrollVertically(-1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tableSorter);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStopReceiver);
    }

    private class ListViewAdapter extends BaseAdapter {
        private final LayoutInflater mLayoutInflater;

        ListViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts the current events list, so notifyDataSetChanged after sortTable shows the
            // new size.
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is passed in. Every field of the row is set again
            // below, because it may still show an earlier event.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.only_one_object_event_list_row, null);
            }

            ImageView image = view.findViewById(R.id.only_one_object_event_image);
            TextView name = view.findViewById(R.id.only_one_object_event_name);
            TextView date = view.findViewById(R.id.only_one_object_event_date);
            TextView zone = view.findViewById(R.id.only_one_object_event_zone);

            EventsArchive event = events.get(i);

            name.setText(event.EventString);
            date.setText(event.Date + " " + event.Time);
            zone.setText(event.Zone);

            // Maps the event's Image name to a drawable.
            switch (event.Image) {
                case "video.fill":
                    image.setImageResource(R.drawable.video_fill);
                    break;
                case "lock.fill":
                    image.setImageResource(R.drawable.lock_fill);
                    break;
                case "battery.0":
                    image.setImageResource(R.drawable.battery_0);
                    break;
                case "bolt.fill":
                    image.setImageResource(R.drawable.bolt_circle_fill);
                    break;
                case "exclamationmark.circle.fill":
                    image.setImageResource(R.drawable.exclamation_mark_circle_fill);
                    break;
                case "checkmark":
                    image.setImageResource(R.drawable.checkmark_circle_fill);
                    break;
                case "lock.open.fill":
                    image.setImageResource(R.drawable.lock_open_fill);
                    break;
                case "bolt.slash.fill":
                    image.setImageResource(R.drawable.bols_slash_circle_fill);
                    break;
                case "battery.100":
                    image.setImageResource(R.drawable.battery_100);
                    break;
            }

            // resolveAttribute fills color.data from the current theme. The same color tints the
            // icon and the zone text, and any other Color string falls back to grayHintColor.
            Resources.Theme theme = OnlyOneObjectEventsList.this.getTheme();
            TypedValue color = new TypedValue();

            switch (event.Color) {
                case "System Red Color":
                    theme.resolveAttribute(R.attr.darkRedColor, color, true);
                    image.setColorFilter(color.data);
                    zone.setTextColor(color.data);
                    break;
                case "System Green Color":
                    theme.resolveAttribute(R.attr.darkGreenColor, color, true);
                    image.setColorFilter(color.data);
                    zone.setTextColor(color.data);
                    break;
                case "System Blue Color":
                    theme.resolveAttribute(R.attr.darkBlueColor, color, true);
                    image.setColorFilter(color.data);
                    zone.setTextColor(color.data);
                    break;
                default:
                    theme.resolveAttribute(R.attr.grayHintColor, color, true);
                    image.setColorFilter(color.data);
                    zone.setTextColor(color.data);
                    break;
            }

            // Only video events get a click handler, which opens ViewVideo with the URL under
            // "VIDEO_URL"; other rows drop the one a recycled row may carry.
            if (event.IsVideo) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OnlyOneObjectEventsList.this, ViewVideo.class);
                        intent.putExtra("VIDEO_URL", event.VideoUrl);
                        startActivity(intent);
                    }
                });
            } else {
                view.setOnClickListener(null);
            }

            return view;
        }
    }

    /**
     * Example: with 10 custom-date events, 4 of them for this account, and spinner index 2, the
     * table ends with those of the 4 whose EventType is 1.
     */
    void sortTable() {
        if (customDateEvents != null && customDateEvents.size() > 0) {
            events = customDateEvents;
        } else {
            events = Globals.signInInfo.Events;
        }

        // sortByAccount always builds a new list, so the global list used as the source is never
        // filtered in place.
        events = sortByAccount();

        events = sortByType();

        adapter.notifyDataSetChanged();
    }

    /**
     * Filters rather than sorts: it keeps only events whose Account equals the account read in
     * onCreate and returns them in a new list.
     */
    List<EventsArchive> sortByAccount() {
        List<EventsArchive> filtered = new ArrayList<>();
        for( EventsArchive archive : events ) {
            if (archive.Account.equals(account)) {
                filtered.add(archive);
            }
        }
        return filtered;
    }

    /**
     * Filters by type. Index 0 returns the same list unfiltered; index 3 keeps EventType 2.
     */
    List<EventsArchive> sortByType() {
        if (spinnerSelectedIndex > 0) {
            List<EventsArchive> filtered = new ArrayList<>();
            for ( EventsArchive archive : events ) {
                if (archive.EventType == (spinnerSelectedIndex - 1) ) {
                    filtered.add(archive);
                }
            }
            return filtered;
        } else {
            return events;
        }
    }

    /**
     * Builds a fresh date-range dialog on each tap. On the first opening the start defaults to one
     * month before now and the end to the end calendar's initial date. Later openings reuse the
     * stored range.
     */
    void configDateSorter() {
        Dialog modal = new Dialog(this);
        modal.setContentView(R.layout.modal_sort_by_date);

        CalendarView dateStartCalendar = modal.findViewById(R.id.modal_custom_date_date_start);
        CalendarView dateEndCalendar = modal.findViewById(R.id.modal_custom_date_end);
        Button submit = modal.findViewById(R.id.modal_custom_date_submit);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        long minDate = cal.getTimeInMillis();

        dateStartCalendar.setDate(minDate);

        if (modalDateStart == null) {
            modalDateStart = cal.getTime();
        }

        if (modalDateEnd == null) {
            modalDateEnd = new Date(dateEndCalendar.getDate());
        }

        dateStartCalendar.setDate(modalDateStart.getTime());
        dateEndCalendar.setDate(modalDateEnd.getTime());

        dateStartCalendar.setOnDateChangeListener((viewIn, year, month, dayOfMonth) -> {
            // The Date constructor counts years from 1900 and months from 0. CalendarView's month
            // is also 0-based, so it passes through unchanged.
            modalDateStart = new Date(year - 1900, month, dayOfMonth);
            modalDateStartString = new SimpleDateFormat("dd-MM-yyyy").format(modalDateStart);
        });

        dateEndCalendar.setOnDateChangeListener((viewIn, year, month, dayOfMonth) -> {
            modalDateEnd = new Date(year - 1900, month, dayOfMonth);
            modalDateEndString = new SimpleDateFormat("dd-MM-yyyy").format(modalDateEnd);
        });

        // Each submit creates its own request queue and posts the current range to MAIN_DOMAIN +
        // "GetCustomDateEvents".
        submit.setOnClickListener(view -> {
            RequestQueue queue = Volley.newRequestQueue(this);
            final String url = Globals.MAIN_DOMAIN + "GetCustomDateEvents";

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    // The response is read as a JSON array of EventsArchive. sortTable then
                    // applies the account and type filters to it. The dialog closes only on
                    // success; on error a toast is shown and the dialog stays open.
                    customDateEvents = gson.fromJson(response, new TypeToken<List<EventsArchive>>(){}.getType());
                    sortTable();
                    modal.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(OnlyOneObjectEventsList.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    Log.e("DATES", new SimpleDateFormat("dd-MM-yyyy").format(modalDateStart) + "," + new SimpleDateFormat("dd-MM-yyyy").format(modalDateEnd));

                    params.put("account", Globals.signInInfo.UserName);
                    params.put("dateFrom", new SimpleDateFormat("dd-MM-yyyy").format(modalDateStart));
                    params.put("dateTo", new SimpleDateFormat("dd-MM-yyyy").format(modalDateEnd));
                    return params;
                }
            };

            queue.add(request);
        });

        modal.show();
    }

    /**
     * The spinner opens on the current type index. Each selection stores the index and re-filters
     * at once; the submit button only closes the dialog.
     */
    void configTypeSorter() {
        Dialog modal = new Dialog(this);
        modal.setContentView(R.layout.modal_sort_by_event_type);
        Spinner spinner = modal.findViewById(R.id.sort_by_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.sort_by_type_spinner_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(spinnerSelectedIndex);
        Button submit = modal.findViewById(R.id.modal_sort_by_type_submit);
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
        submit.setOnClickListener(view -> modal.dismiss());
        modal.show();
    }

    /**
     * Stops the pull-to-refresh indicator when Globals reports the reload is done.
     */
    private final BroadcastReceiver updateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pullToRefresh != null) {
                pullToRefresh.setRefreshing(false);
            }
        }
    };
}
