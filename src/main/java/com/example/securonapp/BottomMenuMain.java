/*
 * Hosts the main screen with bottom navigation. The NavController of nav_host_fragment drives both
 * the action bar title and the BottomNavigationView, and each time the activity is created it
 * cancels the notification posted with id 1.
 */
package com.example.securonapp;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomMenuMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_menu_main);


        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_info, R.id.navigation_gallery, R.id.navigation_events, R.id.navigation_settings)
                .build();
        // The controller must be found before both setup calls; the four destinations in the
        // configuration show no up arrow in the action bar.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        NotificationManager nManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification this app posted with id 1 as soon as the main screen opens; if
        // none is showing, cancel does nothing.
        nManager.cancel(1);
    }
}
