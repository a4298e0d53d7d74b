/*
 * Fragment listing the signed-in user's objects from Globals.signInInfo.AccountInfos, with a text
 * filter and a final row that opens the add-object flow. onCreateView returns no view and opens
 * the login screen when sign-in data is unusable, adds a debt banner leading to the payment screen
 * when the balance is negative, and registers a local broadcast receiver that recreates the host
 * activity on each objectsBroadcaster message. The adapter reads the shared accounts list, which
 * the search watcher swaps for a filtered copy. Tapping a regular or alarm row first stores the
 * chosen account and its index in Globals and SharedPreferences, then opens that row kind's
 * screen.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.PaymentScreen;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ObjectsActivity extends Fragment {

    private HomeViewAdapter mAdapter;
    /**
     * Rows the adapter shows: the full AccountInfos list when the search is empty, otherwise a new
     * filtered list. getCount and getView read it on each call, so each replacement must be
     * followed by notifyDataSetChanged.
     */
    List<AccountInfo> accounts;
    Context currentContext;
    EditText searchBar;
    ImageView backButton;
    ListView listView;
    SharedPreferences sharedPrefs;
    LinearLayout mainLayout;
    /**
     * Kept so the broadcast receiver can recreate the activity through a stored reference.
     */
    FragmentActivity hostActivity;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Without usable sign-in data the login screen is started and no view is made, since the
        // code below reads Globals.signInInfo.
        if (Globals.signInInfoCorrupt(getActivity())) {
            // Returns before inflating, so none of the fields below are set and no receiver is
            // registered.
            startActivity(new Intent(getActivity(), LoginTabBar.class));
            return null;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_objects, container, false);
        // Taken from the container and used later for SharedPreferences and for the theme colour
        // lookups in getView.
        currentContext = container.getContext();
        this.hostActivity = getActivity();


        mainLayout = view.findViewById(R.id.objects_activity_main_layout);

        // A balance below zero adds the debt banner as the first child of the main layout, above
        // the list; a zero or positive balance shows none.
        if (Globals.signInInfo.Balance < 0) {
            View payDebtView =
                    inflater.inflate(
                            R.layout.low_balance_all_objects_list,
                            null);

            mainLayout.addView(payDebtView, 0);

            MaterialButton payDebtButton =
                    payDebtView
                            .findViewById(R.id.debt_pay_button);

            payDebtButton.setOnClickListener((event) -> {
                        startActivity(
                                new Intent(
                                        getActivity(),
                                        PaymentScreen.class));
                    }
            );

            // The banner and its button both open the payment screen, so a tap anywhere on the
            // banner leads there.
            payDebtView.setOnClickListener((event) -> {
                        startActivity(
                                new Intent(
                                        getActivity(),
                                        PaymentScreen.class));
                    }
            );
        }

        // Registered on each onCreateView and removed in onDestroy; messages are received until
        // then.
        LocalBroadcastManager.getInstance(currentContext).registerReceiver
                (
                        mMessageReceiver,

                        // for receiving local broadcast messages
                        new IntentFilter ("objectsBroadcaster")
                );

        sharedPrefs = currentContext.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
        int selectedIndex = sharedPrefs.getInt("LAST_INDEX_SELECTED", -1);

        // The assignment shares the list held by Globals.signInInfo rather than copying it, so
        // changes to that list show here until a search replaces it.
        accounts = Globals.signInInfo.AccountInfos;

        //Search Bar
        searchBar = view.findViewById(R.id.objects_search_bar);
        searchBar.addTextChangedListener(new TextWatcher() {



            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the search restores the full list.
                if (s.length() == 0) {
                    accounts = Globals.signInInfo.AccountInfos;
                }
                else {
                    // Both branches keep the accounts whose Account string contains the typed text
                    // anywhere, case-sensitively: typing 12 keeps 5123 and 1200. Streams need API
                    // level 24 (N), so older devices use the loop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        accounts = Globals.signInInfo.AccountInfos.stream()
                                .filter(account -> account.Account.contains(s))
                                .collect(Collectors.toList());
                    }
                    else {
                        accounts = new ArrayList<>();
                        for (AccountInfo account : Globals.signInInfo.AccountInfos) {
                            if (account.Account.contains(s)) {
                                accounts.add(account);
                            }
                        }
                    }

                }

                // Runs after every keystroke; when nothing matches, only the add row remains.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Create the adapter to convert the array to views
        listView = view.findViewById(R.id.object_view_list);
        mAdapter = new HomeViewAdapter(getActivity());
        listView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Adapter over accounts plus one trailing add row. getView never reuses the convertView; each
     * call inflates a fresh row of the layout its account needs.
     */
    private class HomeViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        HomeViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One more than the list size: with 3 matching accounts it reports 4, and position 3
            // becomes the add row.
            return accounts.size() + 1;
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

            //add button
            if (i >= accounts.size()) {
                View addNewView = mLayoutInflater.inflate(R.layout.new_object_add_cell, null);
                addNewView.setOnClickListener((event) -> {

                    startActivity(new Intent(getActivity(), AddNewObjectSelectionActivity.class));

                });
                return addNewView;
            }

            // final so the click listeners below capture this row's account.
            final AccountInfo account = accounts.get(i);
            // ConnectingStage is checked before AlarmUser, so an account with both flags gets the
            // connecting row.
            if (account.ConnectingStage) {

                View newLineReturnedView = mLayoutInflater.inflate(R.layout.new_object_cell, null);
                ImageView iconImageView = newLineReturnedView.findViewById(R.id.new_object_cell_image_view);

                // ObjectType must not be null, since a switch on a null String throws
                // NullPointerException; any value other than the two listed gets the house icon.
                switch (account.ObjectType) {

                    case "appartment":
                        iconImageView.setImageResource(R.drawable.building_2_crop_circle_fill);
                        break;
                    case "office":
                        iconImageView.setImageResource(R.drawable.factory_circle_fill);
                        break;
                    default:
                        iconImageView.setImageResource(R.drawable.house_circle_fill);
                }

                TextView title = newLineReturnedView.findViewById(R.id.new_object_cell_title_text_view);
                TextView address = newLineReturnedView.findViewById(R.id.new_object_cell_address_text_view);
                TextView status = newLineReturnedView.findViewById(R.id.new_object_cell_status);
                TextView accountNumber = newLineReturnedView.findViewById(R.id.new_object_cell_account);
                title.setText(account.Alias);
                address.setText(account.Address);
                status.setText(account.Status);
                // An empty account, or the unassigned marker, shows a not-yet-assigned message
                // instead of the raw value.
                accountNumber.setText(("".equals(account.Account) || "Не присвоен".equals(account.Account)) ? "Номер аккаунта еще не присвоен" : account.Account);

                // A connecting object opens no screen; the tap only shows a dialog saying the
                // service is coming soon, and its image and texts are filled in after show.
                newLineReturnedView.setOnClickListener(v -> {
                    // getActivity is null once the fragment is detached, and the dialog needs an
                    // activity to build on.
                    if (getActivity() != null) {

                        View customView = getLayoutInflater().inflate(R.layout.custom_alert_view, null);
                        ImageView imageView = customView.findViewById(R.id.custom_alarm_image_view);
                        TextView alertTitle = customView.findViewById(R.id.custom_alarm_title);
                        TextView text = customView.findViewById(R.id.custom_alarm_text);

                        LinearLayout buttonsContainer = customView.findViewById(R.id.buttons_container);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setView(customView);

                        final AlertDialog createDialog = dialogBuilder.create();
                        createDialog.show();

                        imageView.setImageResource(R.drawable.gearshape_2_fill);
                        imageView.setColorFilter(getResources().getColor(R.color.dark_green_color, null));
                        alertTitle.setText("Работаем над этим");
                        text.setText("Совсем скоро вы сможете пользоваться этой услугой");
                    }
                });

                return newLineReturnedView;






            }
            else if (account.AlarmUser) {



                View alarmView = mLayoutInflater.inflate(R.layout.alarm_user_object_row, null);

                TextView alarmAccountName = alarmView.findViewById(R.id.alarm_user_name_label);
                try{
                    alarmAccountName.setText(account.Account);
                }
                catch (Exception e) {
                    alarmView = mLayoutInflater.inflate(R.layout.alarm_user_object_row, null);
                    alarmAccountName = alarmView.findViewById(R.id.alarm_user_name_label);
                }
                TextView alarmStatus = alarmView.findViewById(R.id.alarm_user_status_label);
                ImageView imView = alarmView.findViewById(R.id.status_image);
                alarmAccountName.setText(account.Account);
                // For alarm rows, HikvisionApiAvailable chooses between the new-alarms text in
                // dark red and the no-new-alarms text in gray.
                if (account.HikvisionApiAvailable) {
                    alarmStatus.setText("Есть новые тревоги");
                    alarmStatus.setTextColor(getResources().getColor(R.color.dark_red, null));
                    imView.setColorFilter(getResources().getColor(R.color.dark_red, null));
                }
                else {
                    alarmStatus.setText("Новых тревог нет");
                    alarmStatus.setTextColor(getResources().getColor(R.color.gray_hint, null));
                    imView.setColorFilter(getResources().getColor(R.color.gray_hint, null));
                }

                alarmView.setOnClickListener(v -> {

                    // The list may be filtered, so select by the account itself
                    int index = Globals.signInInfo.AccountInfos.indexOf(account);
                    // Globals and the saved LAST_INDEX_SELECTED are set before the next screen
                    // starts, so the selection is in place when it opens.
                    Globals.CURRENT_OBJECT_SELECTED = account;
                    Globals.CURRENT_OBJECT_INDEX_SELECTED = index;
                    sharedPrefs.edit().putInt("LAST_INDEX_SELECTED", index).apply();

                    Intent familyActivityIntent = new Intent(getActivity(), FamilyAlarmsListActivity.class);
                    startActivity(familyActivityIntent);

                });

                return alarmView;

            }
            else {

                View newView = mLayoutInflater.inflate(R.layout.home_list_fragment_row, null);
                TextView accountNumber = newView.findViewById(R.id.object_account);
                try{
                    accountNumber.setText(account.Account);
                }
                catch (Exception e) {
                    newView = mLayoutInflater.inflate(R.layout.home_list_fragment_row, null);
                    accountNumber = newView.findViewById(R.id.object_account);
                    accountNumber.setText(account.Account);
                }
                ImageView stateImage = newView.findViewById(R.id.object_panel_state_image);
                TextView statusText = newView.findViewById(R.id.object_list_item_status);
                ImageView iconImage = newView.findViewById(R.id.object_type_image);
                // Same icon choice as the connecting row, with the house icon as the default.
                switch (account.ObjectType) {

                    case "appartment":
                        iconImage.setImageResource(R.drawable.building_2_crop_circle_fill);
                        break;
                    case "office":
                        iconImage.setImageResource(R.drawable.factory_circle_fill);
                        break;
                    default:
                        iconImage.setImageResource(R.drawable.house_circle_fill);
                }



                //Change color based on the panel state

                TypedValue typedValue = new TypedValue();
                // Objects with the API take their state from HikvisionPanelState with three
                // outcomes; the others take it from PanelState with only armed versus everything
                // else.
                if (account.HikvisionApiAvailable) {

                    //Set up the status text
                    statusText.setText(getPanelStateText(account.HikvisionPanelState));

                    //Set up the color
                    switch (account.HikvisionPanelState) {

                        // armed gives a closed lock in dark blue, partiallyArmed a lock rectangle
                        // in the same blue, and any other value an open lock in dark green.
                        case "armed":

                            stateImage.setImageResource(R.drawable.lock_fill);

                            //Get the color attribute
                            currentContext.getTheme().resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                            int darkBlue = typedValue.data;

                            statusText.setTextColor(darkBlue);
                            stateImage.setColorFilter(darkBlue);
                            iconImage.setColorFilter(darkBlue);
                            break;
                        case "partiallyArmed":

                            //Get the color attribute
                            currentContext.getTheme().resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                            int darkBlue1 = typedValue.data;

                            stateImage.setImageResource(R.drawable.lock_rectangle);
                            statusText.setTextColor(darkBlue1);
                            stateImage.setColorFilter(darkBlue1);
                            iconImage.setColorFilter(darkBlue1);
                            break;
                        default:

                            //Get the color attribute
                            currentContext.getTheme().resolveAttribute(R.attr.darkGreenColor, typedValue, true);
                            int dark_green = typedValue.data;

                            stateImage.setImageResource(R.drawable.lock_open_fill);
                            statusText.setTextColor(dark_green);
                            stateImage.setColorFilter(dark_green);
                            iconImage.setColorFilter(dark_green);
                    }

                }
                else {

                    //Set up the status
                    statusText.setText(getPanelStateText(account.PanelState));

                    // PanelState must be non-null here. Any value but armed, including
                    // partiallyArmed, gets the open green lock, though its text still comes from
                    // getPanelStateText.
                    if (account.PanelState.equals("armed")) {

                        stateImage.setImageResource(R.drawable.lock_fill);

                        //Get the color attribute
                        currentContext.getTheme().resolveAttribute(R.attr.darkBlueColor, typedValue, true);
                        int darkBlue = typedValue.data;

                        statusText.setTextColor(darkBlue);
                        stateImage.setColorFilter(darkBlue);
                        iconImage.setColorFilter(darkBlue);
                    }
                    else {

                        //Get the color attribute
                        currentContext.getTheme().resolveAttribute(R.attr.darkGreenColor, typedValue, true);
                        int dark_green = typedValue.data;

                        stateImage.setImageResource(R.drawable.lock_open_fill);
                        statusText.setTextColor(dark_green);
                        stateImage.setColorFilter(dark_green);
                        iconImage.setColorFilter(dark_green);
                    }
                }


                TextView address = newView.findViewById(R.id.object_list_item_address);
                address.setText(account.Address);

                TextView objectName = newView.findViewById(R.id.object_alias);
                objectName.setText(account.Alias);

                TextView agreementStatus = newView.findViewById(R.id.object_agreement_status);
                agreementStatus.setText("Статус объекта: " + account.Status);

                newView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The list may be filtered, so select by the account itself
                        int index = Globals.signInInfo.AccountInfos.indexOf(account);
                        Globals.CURRENT_OBJECT_SELECTED = account;
                        Globals.CURRENT_OBJECT_INDEX_SELECTED = index;
                        sharedPrefs.edit().putInt("LAST_INDEX_SELECTED", index).apply();

                        // The flag that chose the row's state source also chooses the object
                        // screen: the one with API or the one without.
                        if (account.HikvisionApiAvailable) {

                            Intent apiObjectActivity = new Intent(getActivity(), ObjectWithApi.class);
                            startActivity(apiObjectActivity);

                        }
                        else {

                            Intent nonApiObjectActivity = new Intent(getActivity(), ObjectWithoutApi.class);
                            startActivity(nonApiObjectActivity);

                        }
                    }
                });

                return newView;

            }

        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreateView so broadcasts stop reaching a destroyed
        // fragment.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "objectsBroadcaster" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // With valid sign-in data and a known host activity, the activity is rebuilt, so this
            // fragment and its list are created again from the current Globals data; otherwise the
            // login screen is opened.
            if (!Globals.signInInfoCorrupt(context) && hostActivity != null) {
                hostActivity.recreate();
                Log.e("OBJECT_SCREEN_RECEIVED_NOTIFICATION", "ADAPTER NOTIFIED");
            }
            else {
                Intent signInActivity = new Intent(context, LoginTabBar.class);
                startActivity(signInActivity);
            }
        }
    };

    /**
     * Maps a panel state to the label shown in a row: armed and partiallyArmed get their own
     * labels, and every other value, unknown ones included, gets the disarmed label. A null state
     * throws NullPointerException from the switch.
     */
    String getPanelStateText(String state) {

        switch (state) {

            case "armed":
                return "Под охраной";
            case "partiallyArmed":
                return "Частично под охраной";
            default:
                return "Снят с охраны";
        }
    }



}
