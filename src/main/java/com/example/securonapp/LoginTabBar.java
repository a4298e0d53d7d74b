/*
 * Hosts the sign-in screens behind a bottom navigation bar and applies the saved theme choice.
 * onCreate registers for the local "goToHomeScreen" broadcast and sets night mode from the
 * SECURON_THEME preference; onStart binds the bottom menu to the navigation controller. When the
 * broadcast arrives, goToHomeScreen opens the alarm screen or the object list depending on the
 * signed-in account and finishes this activity.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.example.securonapp.helpers.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class LoginTabBar extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_tab_bar);
        getSupportActionBar().hide();

        LocalBroadcastManager.getInstance(this).registerReceiver(goToHomeScreenReceiver,
                new IntentFilter("goToHomeScreen"));

        // Keeps a reference to this activity's theme in Globals.
        Globals.GLOBAL_THEME = getTheme();

        SharedPreferences prfs = getApplicationContext().getSharedPreferences("SECURON",
                Context.MODE_PRIVATE);
        // "null" is the default returned when no choice is stored, so a missing value and any
        // unknown value both follow the system setting.
        String theme = prfs.getString("SECURON_THEME", "null");
        if ("null".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            switch (theme) {
                case "dark":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "light":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        NavController navController = Navigation.findNavController(this,
                R.id.login_navigation_fragment);

        BottomNavigationView bottomNav = findViewById(R.id.login_bottom_menu);
        // Ties menu selections to the controller's destinations, so each tap navigates and the
        // highlighted item follows the current destination.
        NavigationUI.setupWithNavController(bottomNav, navController);
    }

    /**
     * Receives the local goToHomeScreen broadcast registered in onCreate and leaves the sign-in
     * screens.
     */
    private BroadcastReceiver goToHomeScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            goToHomeScreen();

        }
    };

    private void goToHomeScreen() {

        // AlarmAccount picks the destination: true opens AlarmUserActivity, false opens
        // AllObjectsActivity.
        if (Globals.signInInfo.AlarmAccount) {

            Intent intent = new Intent(LoginTabBar.this, AlarmUserActivity.class);
            // CLEAR_TOP with NEW_TASK, followed by finish(), leaves this screen off the back stack
            // so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            LoginTabBar.this.finish();

        } else {

            Intent intent = new Intent(LoginTabBar.this, AllObjectsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            LoginTabBar.this.finish();

        }
    }
}
