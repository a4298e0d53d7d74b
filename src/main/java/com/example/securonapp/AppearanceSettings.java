/*
 * Lets the user choose a system, light or dark appearance. onCreate reads the saved choice from
 * "SECURON_THEME" in the "SECURON" preferences. prepareImage shows that choice's icon and then
 * calls prepareButtons, which puts a check mark on the matching button. Each button applies its
 * night mode through AppCompatDelegate, saves its name and closes the screen.
 */
package com.example.securonapp;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

public class AppearanceSettings extends AppCompatActivity{

    View back;
    ImageView currentAppearance;

    SharedPreferences sharedPrefs;

    //current mode values: [system, light, dark]
    String savedAppearance;

    Button system;
    Button light;
    Button dark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appearance_settings);
        getSupportActionBar().hide();

        back = findViewById(R.id.settings_back_button);
        sharedPrefs = getApplicationContext().getSharedPreferences("SECURON",MODE_PRIVATE);

        currentAppearance = findViewById(R.id.current_appearance_image);
        savedAppearance = sharedPrefs.getString("SECURON_THEME","null");


        system = findViewById(R.id.appearance_system);
        light = findViewById(R.id.appearance_light);
        dark = findViewById(R.id.appearance_dark);

        prepareImage();

        // Going back saves nothing, so the current mode stays as it was.
        back.setOnClickListener(view -> super.onBackPressed());

        //listeners
        system.setOnClickListener((view) -> {
            // setDefaultNightMode applies to the whole app at once. The stored string is read back
            // when this screen next opens.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            sharedPrefs.edit().putString("SECURON_THEME","system").apply();
            super.onBackPressed();
        });

        light.setOnClickListener((view) -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            sharedPrefs.edit().putString("SECURON_THEME","light").apply();
            super.onBackPressed();
        });

        dark.setOnClickListener((view) -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            sharedPrefs.edit().putString("SECURON_THEME","dark").apply();
            super.onBackPressed();
        });

    }


    /**
     * Any value other than "light" or "dark", including "system" and the "null" default, shows the
     * half-filled icon.
     */
    void prepareImage(){

        switch (savedAppearance) {
            default:
                currentAppearance.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.circle_half_fill));
                break;

            case "light":
                currentAppearance.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.circle_sun_fill));
                break;

            case "dark":
                currentAppearance.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.circle_moon_fill));
                break;
        }

        prepareButtons();
    }

    /**
     * All three buttons are first reset to just their icon, then the matching one is given the
     * check mark at its end, so exactly one button is checked.
     */
    void prepareButtons(){

        Drawable sysImage = ContextCompat.getDrawable(this,R.drawable.circle_half_fill);
        Drawable lightImage = ContextCompat.getDrawable(this,R.drawable.circle_sun_fill);
        Drawable darkImage = ContextCompat.getDrawable(this,R.drawable.circle_moon_fill);
        Drawable check = ContextCompat.getDrawable(this,R.drawable.ic_baseline_check_24);

        light.setCompoundDrawablesWithIntrinsicBounds(lightImage,null,null,null);
        dark.setCompoundDrawablesWithIntrinsicBounds(darkImage,null,null,null);
        system.setCompoundDrawablesWithIntrinsicBounds(sysImage,null,null,null);


        switch (savedAppearance) {
            default:
                system.setCompoundDrawablesWithIntrinsicBounds(sysImage,null,check,null);
                break;

            case "light":
                light.setCompoundDrawablesWithIntrinsicBounds(lightImage,null,check,null);
                break;

            case "dark":
                dark.setCompoundDrawablesWithIntrinsicBounds(darkImage,null,check,null);
                break;
        }
    }

}
