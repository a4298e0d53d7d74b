/*
 * Settings screen that, once sign-in data is confirmed, looks up its buttons and links, attaches
 * an action to each and shows the user's full name. Most entries open another screen of the app.
 * The social and help links open web addresses, some read from Globals.signInInfo.Socials and some
 * fixed, and the phone link calls the operator number. Detalization, documents and shared access
 * are gated by one flag computed in addEvents from Globals.USERNAME, and they show a toast instead
 * of opening when it is off. initializeElements must run after setContentView and before
 * addEvents, because the listeners are attached to the fields it fills.
 */
package com.example;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.securonapp.AlarmMapActivity;
import com.example.securonapp.AppearanceSettings;
import com.example.securonapp.ChangePasswordActivity;
import com.example.securonapp.DetalizationFragment;
import com.example.securonapp.LoginTabBar;
import com.example.securonapp.NewAlarmUser;
import com.example.securonapp.PersonalAccountSettings;
import com.example.securonapp.PodpislonDocuments;
import com.example.securonapp.R;
import com.example.securonapp.ReportAProblemActivity;
import com.example.securonapp.ShareAccessActivity;
import com.example.securonapp.SignOutActivity;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.oldViews.NotificationSettings;

import java.text.MessageFormat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Each view field stays null until initializeElements looks it up, and addEvents calls
     * setOnClickListener on every one of them.
     */
    Button ChangePasswordButton;
    Button DetalizationButton;
    Button SignOutButton;
    Button ReportAProblem;
    Button notificationSettings;
    Button knowledgeBase;
    Button appearanceSettings;
    Button documentsButton;
    Button shareObjects;
    Button alarmUsers;
    View personalAccountSettings;
    Button mapbtn;
    TextView fullName;
    View BackButton;
    View VkLink;
    View WhatsAppLink;
    View TelegramLink;
    View TelephoneLink;
    View telegramSocialLink;
    View dzenSocialLink;

    /**
     * Looks up every view by id in the layout passed to setContentView; calling it before that
     * would leave the fields null.
     */
    private void initializeElements(){
        ChangePasswordButton = findViewById(R.id.settings_change_password);
        DetalizationButton = findViewById(R.id.settings_detalization);
        SignOutButton = findViewById(R.id.settings_sign_out);
        ReportAProblem = findViewById(R.id.b_settings_send_problem);
        BackButton = findViewById(R.id.settings_back_button);
        notificationSettings = findViewById(R.id.settings_notification_settings);
        knowledgeBase = findViewById(R.id.b_settings_knowledge_base);
        appearanceSettings = findViewById(R.id.b_settings_appearance);
        documentsButton = findViewById(R.id.settings_documents);
        shareObjects = findViewById(R.id.settings_share_object);
        alarmUsers = findViewById(R.id.settings_alarm_user);
        VkLink = findViewById(R.id.vk_link);
        WhatsAppLink = findViewById(R.id.whtasapp_link);
        TelegramLink = findViewById(R.id.telegram_link);
        TelephoneLink = findViewById(R.id.telephone_call_link);
        telegramSocialLink = findViewById(R.id.telegram_social_link);
        dzenSocialLink = findViewById(R.id.dzen_link);
        personalAccountSettings = findViewById(R.id.personal_account_settings);
        mapbtn = findViewById(R.id.mapbtn);
        fullName = findViewById(R.id.settings_full_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without sign-in data the login screen opens instead, and the setup below, which reads
        // Globals.signInInfo, does not run.
        super.onCreate(savedInstanceState);
        if(Globals.signInInfoCorrupt(this)){
            Intent intent = new Intent(this, LoginTabBar.class);

            startActivity(intent);
            // finish removes this screen, so Back from the login screen does not return to it.
            finish();
            return;
        }
        setContentView(R.layout.fragment_settings);
        getSupportActionBar().hide();

        // Order matters: the lookups fill the fields that addEvents attaches listeners to.
        initializeElements();
        addEvents();

        // Needs initializeElements first so fullName is set, and needs the sign-in check above so
        // signInInfo is present.
        fullName.setText(Globals.signInInfo.FullName);
    }

    private void addEvents(){
        // Computed once when the listeners are attached, so a later change to Globals.USERNAME
        // does not affect this screen; for example "a123" gives false and "b123" gives true.
        boolean have_access = !Globals.USERNAME.startsWith("a");

        mapbtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, AlarmMapActivity.class);
            startActivity(intent);
        });

        notificationSettings.setOnClickListener(view -> {
            Intent intent = new Intent(this, NotificationSettings.class);
            startActivity(intent);
        });

        // Closes this screen the same way the system Back key does.
        BackButton.setOnClickListener(v-> super.onBackPressed());

        // Opens DetalizationFragment only when have_access is true; otherwise shows a long toast
        // and stays on this screen.
        DetalizationButton.setOnClickListener(v -> {
            if(have_access) {
                Intent intent = new Intent(this, DetalizationFragment.class);
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), "Недоступно", Toast.LENGTH_LONG).show();
            }
        });

        ChangePasswordButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        });

        SignOutButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SignOutActivity.class);
            startActivity(intent);
        });
        ReportAProblem.setOnClickListener(v -> {
            Intent intent = new Intent(this, ReportAProblemActivity.class);
            startActivity(intent);
        });
        // The address is read from Globals.signInInfo at click time, so it reflects whatever
        // sign-in data is current when tapped.
        VkLink.setOnClickListener(v ->{
            Intent vk_intent = new Intent(Intent.ACTION_VIEW);
            vk_intent.setData(Uri.parse(Globals.signInInfo.Socials.VkHref));
            startActivity(vk_intent);
        });
        telegramSocialLink.setOnClickListener(v ->{
            Intent telegram_intent = new Intent(Intent.ACTION_VIEW);
            telegram_intent.setData(Uri.parse(Globals.signInInfo.Socials.TelegramHref));
            startActivity(telegram_intent);
        });
        dzenSocialLink.setOnClickListener(v ->{
            Intent dzen_intent = new Intent(Intent.ACTION_VIEW);
            dzen_intent.setData(Uri.parse(Globals.signInInfo.Socials.YandexZenHref));
            startActivity(dzen_intent);
        });
        WhatsAppLink.setOnClickListener(v ->{
            Intent whatsapp_intent = new Intent(Intent.ACTION_VIEW);
            whatsapp_intent.setData(Uri.parse(Globals.signInInfo.Socials.WhatsAppHref));
            startActivity(whatsapp_intent);
        });
        TelegramLink.setOnClickListener(v ->{
            Intent telegram_link = new Intent(Intent.ACTION_VIEW);
            // A fixed address that does not depend on sign-in data, unlike the social links above.
            telegram_link.setData(Uri.parse("https://t.me/example_channel"));
            startActivity(telegram_link);
        });
        TelephoneLink.setOnClickListener(v ->{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // MessageFormat fills {0} with OperatorsNumber to build the tel: URI that ACTION_CALL
            // dials.
            callIntent.setData(Uri.parse(MessageFormat.format("tel:{0}", Globals.signInInfo.Socials.OperatorsNumber)));

            // ACTION_CALL needs CALL_PHONE; without it the click only requests the permission with
            // request code 1 and places no call, and this class has no result handler that starts
            // the call later, so the user taps again after granting.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 1);
            } else {
                startActivity(callIntent);
            }

        });
        knowledgeBase.setOnClickListener(v ->{
            Intent kb = new Intent(Intent.ACTION_VIEW);
            // Fixed help address, opened in whatever app handles ACTION_VIEW for it.
            kb.setData(Uri.parse("https://help.example/Knowledgebase/Index"));
            startActivity(kb);
        });
        appearanceSettings.setOnClickListener(v ->{
            Intent as = new Intent(this, AppearanceSettings.class);
            startActivity(as);
        });

        personalAccountSettings.setOnClickListener(v ->{
            Intent pas = new Intent(this, PersonalAccountSettings.class);
            startActivity(pas);
        });

        // Same gate as detalization: PodpislonDocuments opens only when have_access is true.
        documentsButton.setOnClickListener(v ->{
            if(have_access) {
                Intent i = new Intent(this, PodpislonDocuments.class);
                startActivity(i);
            }else {
                Toast.makeText(getApplicationContext(), "Недоступно", Toast.LENGTH_LONG).show();
            }
        });

        // Same gate again, for ShareAccessActivity.
        shareObjects.setOnClickListener(v ->{
            if(have_access) {
                Intent i = new Intent(this, ShareAccessActivity.class);
                startActivity(i);
            }else {
                Toast.makeText(getApplicationContext(), "Недоступно", Toast.LENGTH_LONG).show();
            }
        });
        // Unlike the three gated entries, NewAlarmUser opens for every user.
        alarmUsers.setOnClickListener(v ->{
                Intent i = new Intent(this, NewAlarmUser.class);
                startActivity(i);
        });
    }
}
