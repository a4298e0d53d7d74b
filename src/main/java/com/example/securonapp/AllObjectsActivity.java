/*
 * Hosts the main signed-in screen: a bottom navigation bar bound to a navigation host,
 * pull-to-refresh, an update button, and a shake detector that opens an alarm screen. Refreshes go
 * through updateData. It posts the stored credentials to the server, replaces Globals.signInInfo
 * with the parsed reply, saves the raw reply in shared preferences and sends three local
 * broadcasts so the tab screens can reload. manipulateUpdateLabel is called once when a refresh
 * starts and once when it ends, opening and then closing a 30 dp banner. onCreate may also show a
 * popup whose next show time is kept in shared preferences under NEXT_FAMILY_ALARM_POPUP_KEY.
 */
package com.example.securonapp;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.SettingsActivity;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.ShakeListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AllObjectsActivity extends AppCompatActivity {

    ImageView settingsButton;
    ImageView updateButton;

    View updateLabel;

    /**
     * True while the banner is expanded. manipulateUpdateLabel reads it to choose the animation
     * direction and then flips it, so calls must come in start/end pairs to leave the banner
     * closed.
     */
    Boolean updateLabelShown = false;
    /**
     * Set from the "isNeedToUpdate" extra and cleared straight away; only onCreate reads it.
     */
    Boolean isNeedToRefreshData = false;

    ViewGroup.LayoutParams params;

    /**
     * Preference key for the epoch-millisecond time after which the popup may show again. A
     * missing key reads as 0, so on a first check the date condition always passes.
     */
    String NEXT_FAMILY_ALARM_POPUP_KEY = "next_family_alarm_popup_date";

    SharedPreferences sharedPrefs;

    /**
     * Created in onCreate and paused or resumed with the activity, so onResume and onPause depend
     * on onCreate having set it.
     */
    private ShakeListener mShaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_objects);
        getSupportActionBar().hide();

        //get shared prefs
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON",MODE_PRIVATE);

        //get passed values
        Bundle bundle = getIntent().getExtras();

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.refreshControl);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared as soon as the request is queued; the update banner shows
                // progress from then on.
                updateData();
                pullToRefresh.setRefreshing(false);
            }
        });

        //view gets MotionEvent when scroll view cant scroll
        pullToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                ListView viewEventsList = findViewById(R.id.events_screen_list);
                ListView viewGalleryList = findViewById(R.id.video_gallery_screen_list);
                ListView objectList = findViewById(R.id.object_view_list);
                ScrollView scrollView = findViewById(R.id.payment_scroll_view);
                if(objectList != null) {
                    return objectList.canScrollVertically(-1);
                }else if (viewEventsList != null) {
                    return viewEventsList.canScrollVertically(-1);
                }else if (viewGalleryList != null) {
                    return viewGalleryList.canScrollVertically(-1);
                }
                else if(scrollView != null){
                    return scrollView.canScrollVertically(-1);
                }
                return false;
            }

        });

        // When the stored sign-in info is unusable, the login screen is started, but the rest of
        // onCreate still runs.
        if(Globals.signInInfoCorrupt(this))
        {
            startActivity(new Intent(AllObjectsActivity.this, LoginTabBar.class));
        }

        //family alarm button checks
        Date currentDate = new Date();
        Date savedFamilyAlarmDate = new Date(sharedPrefs.getLong(NEXT_FAMILY_ALARM_POPUP_KEY, 0));

        printLogDate(savedFamilyAlarmDate,"CURRENT SAVED ALARM FAMILY SHOW DATE");

        // The popup shows only when all of these hold: the saved time has passed, the open count
        // (default 1) is above 1, the signed-in user name does not start with "aa", and
        // Globals.USERNAME is non-empty. Example: if a saved time of tomorrow is found today, the
        // popup is skipped.
        if(currentDate.getTime() > savedFamilyAlarmDate.getTime() && sharedPrefs.getInt("app_opened_count",1) > 1 && !Globals.signInInfo.UserName.startsWith("aa") && !"".equals(Globals.USERNAME))
        {
           showFamilyAlarmPopUp(savedFamilyAlarmDate.getTime());
        }

        //get controls
        settingsButton = findViewById(R.id.all_objects_settings_button);
        updateButton = findViewById(R.id.all_objects_update_button);
        updateLabel = findViewById(R.id.all_objects_update_label); //label is used for collapse animation
        params = updateLabel.getLayoutParams();

        // Only a true "isNeedToUpdate" extra triggers a refresh. The extra is removed from the
        // intent so a later read of getIntent() does not repeat it.
        if (bundle != null) {
            isNeedToRefreshData = bundle.getBoolean("isNeedToUpdate",false);

            if (isNeedToRefreshData) {
                //refresh data and stop bundle reading
                isNeedToRefreshData = false;
                getIntent().removeExtra("isNeedToUpdate");
                Log.e("UPDATE_DATA_STATUS", "UPDATE STARTED");
                updateData();
            }else
            {
                Log.e("UPDATE_DATA_STATUS", "NO UPDATE");
            }
        }

        //set button actions
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllObjectsActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData();
            }
        });

        //configure shake detector
        mShaker = new ShakeListener(this);
        // Each detected shake opens the alarm screen on top of this one.
        mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                //start alarm activity
                startActivity(new Intent(AllObjectsActivity.this,ShakeAlarmButtonActivity.class));
            }
        });

    }

    //controls initialization
    NavController navigation;
    @Override
    protected void onStart() {
        // The same sign-in check runs on every start, not only on creation.
        if(Globals.signInInfoCorrupt(this))
        {
            startActivity(new Intent(AllObjectsActivity.this, LoginTabBar.class));
        }

        super.onStart();
        // The controller is looked up again and the bottom menu re-bound on each start.
        navigation = Navigation.findNavController(this, R.id.all_objects_navigation_fragment);

        BottomNavigationView bottomMenu = findViewById(R.id.all_objects_bottom_menu);
        NavigationUI.setupWithNavController(bottomMenu, navigation);

        //remove payment page for these users
        String [] removePaymentPageUsers = {"a"};

        // Any user name beginning with a listed prefix gets the payment tab unchecked, disabled
        // and hidden. With the single "a" entry, that covers every name starting with "a".
        for (String prefix: removePaymentPageUsers) {
            if(Globals.USERNAME.startsWith(prefix))
            {
                MenuItem tabItem = bottomMenu.getMenu().findItem(R.id.payment_page);
                tabItem.setCheckable(false);
                tabItem.setEnabled(false);
                tabItem.setVisible(false);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    void showFamilyAlarmPopUp(long alertStartDate)
    {

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.custom_alert_view, null);

        ImageView imageView = alertLayout.findViewById(R.id.custom_alarm_image_view);
        TextView alertTitle = alertLayout.findViewById(R.id.custom_alarm_title);
        TextView alertSubtitle = alertLayout.findViewById(R.id.custom_alarm_text);
        LinearLayout optionsStackView = alertLayout.findViewById(R.id.buttons_container);

        AlertDialog.Builder builder = new AlertDialog.Builder(AllObjectsActivity.this);
        builder.setView(alertLayout);
        AlertDialog dialog = builder.create();

        dialog.show();

        imageView.setImageResource(R.drawable.figure_and_child_holdinghands);
        imageView.setColorFilter(getResources().getColor(R.color.dark_green_color, null));


        //dismiss alarm listener
        dialog.setOnDismissListener(dialogInterface ->
        {
            //get current date
            Date currentDate = new Date();
            //set a future date for popup show later (+ 1 day)
            if(currentDate.getTime() > alertStartDate){

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DATE, 1);

                //save in a storage
                sharedPrefs.edit().putLong(NEXT_FAMILY_ALARM_POPUP_KEY,c.getTime().getTime()).apply();

                printLogDate(c.getTime(), "ALERT DISMISSED, NEW SHOW TIME IS");
            }

        });

        alertTitle.setText("А у нас новая функция!");

        String alertText = "Вы можете подключить семейную тревожную кнопку и получать тревожные извещения, " +
                "если ваш близкий человек попал в беду или у него возникли трудности";
        alertSubtitle.setText(alertText);

        // The four rows are inflated separately from one row layout, so each has its own
        // option_text view to style.
        View view1 = inflater.inflate(R.layout.custom_alert_view_button, null);
        TextView textView1 = view1.findViewById(R.id.option_text);

        View view2 = inflater.inflate(R.layout.custom_alert_view_button, null);
        TextView textView2 = view2.findViewById(R.id.option_text);

        View view3 = inflater.inflate(R.layout.custom_alert_view_button, null);
        TextView textView3 = view3.findViewById(R.id.option_text);

        View view4 = inflater.inflate(R.layout.custom_alert_view_button, null);
        TextView textView4 = view4.findViewById(R.id.option_text);

        optionsStackView.addView(view1);
        optionsStackView.addView(view2);
        optionsStackView.addView(view3);
        optionsStackView.addView(view4);

        // The first row is drawn larger and bold, and the last row in red.
        textView1.setText("Подключить");
        textView1.setTextSize(16);
        textView1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        textView2.setText("Напомнить завтра");
        textView3.setText("Напомнить через месяц");
        textView4.setTextColor(getResources().getColor(R.color.dark_red, null));
        textView4.setText("Не напоминать");

        //set listeners
        view1.setOnClickListener(view ->
        {
            // Stores no new date, so the popup can appear again on the next onCreate that meets
            // the conditions.
            dialog.hide();
            startActivity(new Intent(AllObjectsActivity.this, NewAlarmUser.class));
        });

        view2.setOnClickListener(view ->
        {
            //set a future date for popup show later (+ 1 day)
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Example: a tap at 14:00 on the 10th stores 14:00 on the 11th as the next show time.
            c.add(Calendar.DATE, 1);

            dialog.hide();
            sharedPrefs.edit().putLong(NEXT_FAMILY_ALARM_POPUP_KEY, c.getTime().getTime()).apply();

            printLogDate(c.getTime(), "USER PICK IS REMIND TOMORROW, NEXT SHOW IS");
        });

        view3.setOnClickListener(view ->
        {
            //set a future date for popup show later (+ 1 month)
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Adds a fixed 30 days, not one calendar month.
            c.add(Calendar.DATE, 30);

            dialog.hide();
            sharedPrefs.edit().putLong(NEXT_FAMILY_ALARM_POPUP_KEY, c.getTime().getTime()).apply();

            printLogDate(c.getTime(), "USER PICK IS REMIND IN MONTH, NEXT SHOW TIME IS");

        });

        view4.setOnClickListener(view ->
        {

            //set a future date for popup show later (+ 10 years)
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Adds 3650 days, roughly ten years, which in practice stops the popup from showing
            // again.
            c.add(Calendar.DATE, 3650);

            dialog.hide();
            sharedPrefs.edit().putLong(NEXT_FAMILY_ALARM_POPUP_KEY, c.getTime().getTime()).apply();

            printLogDate(c.getTime(), "USER PICK IS NO REMIND, NEXT SHOW TIME IS");

        });

    }

    @SuppressLint("SimpleDateFormat")
    void printLogDate(Date date, String preString) {

        String format = "dd.MM.yyyy";
        DateFormat dateFormat = new SimpleDateFormat(format);
        String formattedDate = dateFormat.format(date);
        Log.e(preString, formattedDate);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection runs only between onResume and onPause, that is, while this screen is in
        // the foreground.
        mShaker.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShaker.pause();
    }

    /**
     * Animates the banner height between 0 and dpToPx(30) over 200 ms. The direction comes from
     * updateLabelShown, which is flipped right away rather than when the animation ends.
     */
    void manipulateUpdateLabel(){
        ValueAnimator valueAnimator = ValueAnimator.ofInt(updateLabelShown ? dpToPx(30) : 0,
                !updateLabelShown ? dpToPx(30) : 0).setDuration(200);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                // Each frame writes the animated height into the banner's layout params, and
                // requestLayout then makes the new size take effect.
                updateLabel.getLayoutParams().height = value;
                updateButton.requestLayout();
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(valueAnimator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        updateLabelShown = !updateLabelShown;
    }

    //reloads user data from the server
    void updateData(){

        //Show update label (animation start)
        manipulateUpdateLabel();

        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "checkuser", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Gson gson = new Gson();
                // The parsed reply replaces Globals.signInInfo before it is checked.
                Globals.signInInfo = gson.fromJson(response,SignInInfo.class);

                // Success requires sign-in info that passes the check and an ErrorCode of 0. The
                // raw JSON is then saved under SECURON_APP_DATA.
                if (!Globals.signInInfoCorrupt(AllObjectsActivity.this) && Globals.signInInfo.ErrorCode == 0) {

                    //Put success result into storage
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("SECURON_APP_DATA", response);
                    editor.apply();

                    // One broadcast is sent per action name, so the events, gallery and objects
                    // screens are each notified separately.
                    Intent intentEvents = new Intent("eventsBroadcaster");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentEvents);
                    //FOR GALLERY FRAGMENT
                    Intent intentVideo = new Intent("galleryBroadcaster");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentVideo);
                    //FOR Objects
                    Intent intentObjects = new Intent("objectsBroadcaster");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentObjects);

                    //hide update label (end)
                    manipulateUpdateLabel();


                } else {

                    // A rejected reply marks the sign-in info as corrupt and sends the user to the
                    // login screen.
                    Globals.SIGNININFO_CORRUPT = true;
                    Intent intent = new Intent(AllObjectsActivity.this,LoginTabBar.class);
                    startActivity(intent);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //Show a alert with fail message
                Toast.makeText(AllObjectsActivity.this, "Не удалось обновить данные, повторите попытку позже", Toast.LENGTH_LONG).show();

                //hide update label (end)
                manipulateUpdateLabel();
            }
        }){

            @Override
            protected Map<String, String> getParams(){

                Map<String, String> params = new HashMap<String, String>();
                params.put("userName", sharedPrefs.getString("SECURON_APP_USERNAME", ""));
                params.put("password", sharedPrefs.getString("SECURON_APP_PASSWORD","null"));
                params.put("platform", "android");
                params.put("deviceToken", sharedPrefs.getString("SECURON_APP_TOKEN", ""));

                return params;
            }
        };

        // The retry policy comes from Globals rather than Volley's default.
        request.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(request);
    }

    /**
     * Converts dp to pixels as dp × xdpi ÷ 160 (DENSITY_DEFAULT), rounded. Example: 30 dp at an
     * xdpi of 320 gives 60 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

}
