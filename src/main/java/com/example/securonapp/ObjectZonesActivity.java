/*
 * Shows the zones of the object held in Globals.CURRENT_OBJECT_SELECTED as a list, each row with a
 * name, product, manufacturer and an image fetched by url. At start the last server reply, cached
 * in SharedPreferences under a per-account key, fills the list at once. getZones then posts the
 * account to the GetObjectZones endpoint, and a reply replaces the array, overwrites the cache and
 * refreshes the adapter. The adapter reads the shared fields info and rowsCount, which each update
 * sets together. Pull-to-refresh repeats the request, and images load through one queue that is
 * stopped when the screen is destroyed.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.ObjectZone;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class ObjectZonesActivity extends AppCompatActivity {
    /**
     * Parsed zone array, read by position in getView; it stays null until the cache or a server
     * reply fills it.
     */
    ObjectZone[] info;
    DeviceTableAdapter adapter;
    ListView devicesList;
    View backButton;
    SharedPreferences sharedPref;
    String account;

    LoadingSpinner spinner;
    RequestQueue imageRequestQueue;

    /**
     * Row count the adapter reports, kept apart from info so that with no cache it stays 0 and
     * getView never reads the null array; it must be set after info each time info changes.
     */
    public int rowsCount = 0;
    /**
     * Built in onCreate from the account, so each object keeps its own cached reply: account 1234
     * gives OBJECT_ZONES_1234.
     */
    String sharedPreferencesKey = "";
    private SwipeRefreshLayout pullToRefresh;

    // Stops the refresh indicator when an update finishes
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
        setContentView(R.layout.activity_object_zones);
        getSupportActionBar().hide();

        account = Globals.CURRENT_OBJECT_SELECTED.Account;
        sharedPreferencesKey = "OBJECT_ZONES_" + account;

        spinner = new LoadingSpinner(this);
        imageRequestQueue = Volley.newRequestQueue(this);

        boolean showSpinner = false;
        sharedPref = getSharedPreferences("SECURON", Context.MODE_PRIVATE);
        // With no cached reply the default empty string comes back; the list then starts with zero
        // rows and the first request shows the spinner.
        String sharedPrefsZones = sharedPref.getString(sharedPreferencesKey, "");
        if (!sharedPrefsZones.equals("")) {
            Gson gson = new GsonBuilder().create();
            // The cached JSON has the same shape as a server reply, because onResponse stores the
            // raw response text.
            info = gson.fromJson(sharedPrefsZones, ObjectZone[].class);
            rowsCount = info.length;
        }
        else {
            showSpinner = true;
        }

        devicesList = findViewById(R.id.object_zones_list_view);

        adapter = new DeviceTableAdapter(this);
        devicesList.setAdapter(adapter);


        this.pullToRefresh = findViewById(R.id.refreshControl);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always passes true, so the spinner dialog appears along with the refresh
                // indicator.
                getZones(true);
            }
        });


        backButton = findViewById(R.id.hikvisionapideviceslist_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectZonesActivity.super.onBackPressed();
            }
        });

        // Allow pull-to-refresh only when the list is scrolled to the top
        pullToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                return devicesList.canScrollVertically(-1);
            }
        });

        // Runs even when the cache filled the list, so cached rows show first and are then
        // replaced by the reply.
        getZones(showSpinner);



    }

    /**
     * Adapter over the shared info array; getItem and getItemId return the position itself, not
     * the zone.
     */
    private class DeviceTableAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        DeviceTableAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rowsCount;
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

            // A recycled row is reused as it is; only a missing one is inflated.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.object_zone_list_row, null);
            }

            ImageView image = view.findViewById(R.id.devices_list_device_image);
            ImageView editButton = view.findViewById(R.id.editDeviceName);
            TextView deviceName = view.findViewById(R.id.devices_list_device_name);
            TextView product = view.findViewById(R.id.device_product_name);
            TextView manufacturer = view.findViewById(R.id.device_manufaturer);

            ObjectZone zone = info[i];

            // The edit icon stays in the layout but is made fully transparent.
            editButton.setAlpha(0);
            deviceName.setText(zone.ZoneName);
            // Every getView call, including for a recycled row, starts a new image download for
            // that row; the row is cleared first, so a recycled row does not show the previous
            // zone's image while it loads.
            drawable_from_url(zone.PathToImage, image);
            product.setText(zone.ProductName);
            manufacturer.setText(zone.Manufacturer);

            return view;
        }
    }

    /**
     * All calls share the screen's image request queue. The bitmap is decoded to at most 1000x1000
     * in RGB_565 and shown only if the view still waits for that url; on error the view stays
     * empty.
     */
    void drawable_from_url(String url, ImageView im) {

        im.setImageDrawable(null);
        // The tag marks the url this view now waits for; a row recycled from zone A to zone B gets
        // B's url, so A's bitmap arriving later fails the check in onResponse and is dropped.
        im.setTag(url);
        ImageRequest imageRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (url.equals(im.getTag()))
                            im.setImageBitmap(bitmap);
                    }
                }, 1000, 1000, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY IMAGE DOWNLOAD", error.toString());
                    }
                });
        imageRequestQueue.add(imageRequest);
    }

    private  void getZones(Boolean showSpinner) {

        if (showSpinner)
            spinner.ShowDialog();

        // request the zones of the selected object
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest objectInfoRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "GetObjectZones", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (spinner != null)
                    spinner.DismissDialog();

                Gson gson = new GsonBuilder().create();
                // The reply must be a JSON array of zones; a parse failure throws here, before the
                // cache or the list is touched.
                info = gson.fromJson(response, ObjectZone[].class);

                //Saving this response in local storage for future use
                SharedPreferences.Editor editor = sharedPref.edit();
                // The raw text is stored rather than re-serialized, so the next onCreate parses
                // exactly what the server sent.
                editor.putString(sharedPreferencesKey, response);
                editor.apply();

                //Showing the list to user
                rowsCount = info.length;
                adapter.notifyDataSetChanged();

                pullToRefresh.setRefreshing(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (spinner != null)
                    spinner.DismissDialog();

                // On failure the rows already shown stay on screen; only the indicators stop and a
                // long toast asks the user to retry later.
                pullToRefresh.setRefreshing(false);

                Context context = ObjectZonesActivity.this;
                CharSequence text = "Не удалось отправить запрос, повторите попытку позже";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Reads the selection at send time, not the account field captured in onCreate.
                params.put("account", Globals.CURRENT_OBJECT_SELECTED.Account);

                return params;
            }
        };
        requestQueue.add(objectInfoRequest);
    }


    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    protected void onDestroy() {
        // Stops the image queue so queued downloads are no longer dispatched once the screen is
        // gone.
        imageRequestQueue.stop();
        super.onDestroy();
    }
}
