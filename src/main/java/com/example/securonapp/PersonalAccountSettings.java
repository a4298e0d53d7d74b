/*
 * Shows the signed-in user's profile from the shared Globals.signInInfo and lets the user edit the
 * email, edit, delete or add phone contacts, and view tariffs grouped by object. onCreate binds
 * views, fills them from Globals.signInInfo, then attaches click handlers. Each row's edit icon
 * opens a dialog that posts a form to the server with Volley. Only on a successful response is the
 * matching field in Globals.signInInfo changed, after which the activity is recreated. Recreating
 * rebuilds every row from the updated shared data, so the screen and the row indexes stay
 * consistent with the lists.
 */
package com.example.securonapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.ContainerViewData;
import com.example.securonapp.helpers.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalAccountSettings extends AppCompatActivity {

    //INITS
    View back;
    /**
     * Bound once in initItems; every method below assumes these are non-null, so initItems must
     * run before anything reads them.
     */
    TextView fullName, accountNumber;
    LinearLayout contactsContainer, tariffContainer;
    TextView tariffAmount;
    View addNewContact;
    /**
     * When true, the account number is blanked and the tariff line shows the no-agreement text
     * instead of the monthly tariff.
     */
    boolean noAgreement = false;

    void initItems(){
        this.back = findViewById(R.id.personal_account_settings_back);
        this.fullName = findViewById(R.id.full_name);
        this.accountNumber = findViewById(R.id.personal_account_number);
        this.contactsContainer = findViewById(R.id.personal_account_settings_contacts_container);
        this.addNewContact = findViewById(R.id.add_new_contact);
        this.tariffAmount = findViewById(R.id.personal_account_settings_tarif_amount);
        this.tariffContainer = findViewById(R.id.personal_account_settings_tarif_container);

        // Derived only from the first letter of Globals.USERNAME, which must already be set
        // (non-null) when the activity starts.
        this.noAgreement = Globals.USERNAME.startsWith("a");
    }



    //START PROCESSES
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_account_settings);

        getSupportActionBar().hide();

        // Order matters: prepareElements and setEvents dereference the fields that initItems
        // binds, so swapping these calls would throw a NullPointerException.
        this.initItems();
        this.prepareElements();
        this.setEvents();
    }

    void prepareElements(){
        this.fullName.setText(Globals.signInInfo.FullName);
        // For example, with noAgreement false and UserName "12345" the text becomes "Лицевой счет
        // № 12345".
        this.accountNumber.setText(this.noAgreement ? "" : "Лицевой счет № " + Globals.signInInfo.UserName);
        this.addItemsToContactsContainer();
        this.tariffAmount.setText(this.noAgreement ? "Договор не заключен" : "Тариф " + Globals.signInInfo.Tariff + " ₽ / месяц");
        // Tariff blocks are still built when noAgreement is true; only the summary line above
        // changes.
        insertRowsIntoTariffContainer();
    }

    void setEvents(){
        this.back.setOnClickListener(v -> {
            // Delegates to the default back handling, which finishes this activity.
            super.onBackPressed();
        });

        this.addNewContact.setOnClickListener(v -> {
            this.showAddNewPhoneNumberDialog();
        });
    }



    //METHODS
    void addItemsToContactsContainer(){

        // The email is shown as the first row, built by hand because it is not part of either
        // contact list. The empty ValueText leaves the value column blank.
        ContainerViewData data = new ContainerViewData();
        data.ValueText = "";
        data.HeaderText = Globals.signInInfo.Email;
        data.DescriptionText = "Электронная почта";
        // The email row gets main=false and index 0, but its click is routed by description text,
        // so those arguments are never used for it.
        this.insertRowIntoContainer(this.contactsContainer, data, false, 0);

        // Main contacts are added before other contacts, so the on-screen order is email, main,
        // then others. Each list is indexed from 0 separately.
        this.insertRowsIntoContainer(this.contactsContainer, Globals.signInInfo.MainContacts, true);
        this.insertRowsIntoContainer(this.contactsContainer, Globals.signInInfo.OtherContacts, false);
    }
    void insertRowsIntoContainer(LinearLayout container, List<ContainerViewData> data, boolean main){
        // The index i is the item's position in its own list. The edit dialog and the requests
        // later use it with the main flag to pick MainContacts or OtherContacts.
        int i = 0;
        for(ContainerViewData item : data){
            this.insertRowIntoContainer(container, item, main, i);
            ++i;
        }
    }
    void insertRowIntoContainer(LinearLayout container, ContainerViewData data, boolean main, int i){
        // Inflated without a parent, so the row gets default layout params from the container when
        // addView runs.
        View view = LayoutInflater.from(this).inflate(R.layout.reuse_contact_view, null);

        //inits
        TextView header = view.findViewById(R.id.contact_header),
                description = view.findViewById(R.id.contact_description),
                value = view.findViewById(R.id.contact_value);

        ImageView edit = view.findViewById(R.id.contact_edit);

        //prepare elements
        header.setText(data.HeaderText);
        description.setText(data.DescriptionText);
        value.setText(data.ValueText);

        //events
        edit.setOnClickListener(v -> {
            // Any row whose description equals the email label opens the email dialog. All other
            // rows open the phone dialog for their list and position.
            if (data.DescriptionText.equals("Электронная почта")){
                this.showEditEmailDialog();
            }
            else {
                // main and i are captured when the row is built. They stay valid only until the
                // list changes, which is why every successful change recreates the activity.
                this.showEditPhoneNumberDialog(main, i);
            }
        });

        container.addView(view);
    }

    void insertRowsIntoTariffContainer(){
        LayoutInflater inflater = LayoutInflater.from(this);

        // One block is built per distinct object number, in the order each number first appears in
        // TarifOptions.
        for (String account : this.getUnique()){
            LinearLayout tariffView = (LinearLayout) inflater.inflate(R.layout.reuse_tariff_layout, null);
            TextView accountNumber = tariffView.findViewById(R.id.reuse_tarif_account_number);
            TextView value = tariffView.findViewById(R.id.reuse_tarif_amount_text);
            LinearLayout tarifItemsContainer = tariffView.findViewById(R.id.tarif_layout);

            accountNumber.setText("Объект № " + account);
            // The header shows the sum of all options for this object, and the rows below show
            // each option separately.
            value.setText(this.getTarifAmount(account) + "₽ / месяц");

            for(ContainerViewData item : this.getTarifListByAccount(account)){

                View itemView = inflater.inflate(R.layout.reuse_ratif_item, null);

                TextView itemHeader = itemView.findViewById(R.id.tarif_item_header);
                TextView itemValue = itemView.findViewById(R.id.tarif_item_value);

                itemHeader.setText(item.HeaderText);
                itemValue.setText(item.ValueText + "₽ / месяц");

                tarifItemsContainer.addView(itemView);
            }

            // Must come before getLayoutParams: a view inflated with a null root has no layout
            // params until it is added, so reading them earlier would return null.
            this.tariffContainer.addView(tariffView);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tariffView.getLayoutParams();
            // A bottom margin of 20 raw pixels separates consecutive tariff blocks. The cast holds
            // because tariffContainer is a LinearLayout.
            params.setMargins(0,0,0,20);
        }
    }

    /**
     * Collects the distinct DescriptionText values of TarifOptions, which are treated as object
     * numbers. Each lookup scans the list built so far, and the first occurrence decides the
     * order. For example, descriptions "7","9","7" give ["7","9"].
     */
    List<String> getUnique(){
        List<String> t = new ArrayList<>();
        for(ContainerViewData data : Globals.signInInfo.TarifOptions){
            if (t.contains(data.DescriptionText) == false){
                t.add(data.DescriptionText);
            }
        }
        return t;
    }
    /**
     * Sums ValueText over every option whose DescriptionText equals account. For example, options
     * ("7","300") and ("7","200") give 500. Each ValueText must parse as an int, or
     * Integer.parseInt throws NumberFormatException. An account with no options gives 0.
     */
    int getTarifAmount(String account){
        int summary = 0;
        for(ContainerViewData data : Globals.signInInfo.TarifOptions){
            if (data.DescriptionText.equals(account)){
                summary += Integer.parseInt(data.ValueText);
            }
        }
        return summary;
    }
    /**
     * Returns the options for one object in their TarifOptions order, and an empty list when none
     * match.
     */
    List<ContainerViewData> getTarifListByAccount(String account){
        List<ContainerViewData> t = new ArrayList<>();
        for(ContainerViewData data : Globals.signInInfo.TarifOptions){
            if (data.DescriptionText.equals(account)){
                t.add(data);
            }
        }
        return t;
    }

    @Override
    public void recreate() {
        super.recreate();
    }



    //POPUPS
    void showEditEmailDialog(){
        Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(R.layout.modal_edit_email);
        dialog.show();
        // getWindow is used after show. The transparent background lets the layout's own shape
        // show instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText newEmail = dialog.findViewById(R.id.modal_change_email_edit);
        // Pre-filled with the current email, so pressing save without editing counts as no change.
        newEmail.setText(Globals.signInInfo.Email);
        Button save = dialog.findViewById(R.id.modal_change_email_button);

        save.setOnClickListener(view -> {
            String result = newEmail.getText().toString();
            // A request is sent only when the text differs from the stored email. Otherwise the
            // dialog just closes. An empty text still counts as a change.
            if (this.checkChanges(Globals.signInInfo.Email, result)){
                this.changeEmail(dialog, result);
            }
            else {
                dialog.dismiss();
                Log.i("CHANGE EMAIL", "NO CHANGES MADE");
            }
        });
    }
    void showEditPhoneNumberDialog(boolean main, int index){
        Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(R.layout.modal_edit_phone_number);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText name = dialog.findViewById(R.id.modal_change_phone_name),
                 phoneNumber = dialog.findViewById(R.id.modal_change_phone_number);

        Button saveButton = dialog.findViewById(R.id.modal_change_phone_save_button),
               deleteButton = dialog.findViewById(R.id.modal_change_phone_delete_button);

        // The old values are captured once, when the dialog opens. The save and delete handlers
        // send these to the server to identify the contact being changed.
        String oldPhone, oldName;
        if (main){
            oldName = Globals.signInInfo.MainContacts.get(index).HeaderText;
            oldPhone = Globals.signInInfo.MainContacts.get(index).ValueText;

            name.setText(oldName);
            phoneNumber.setText(oldPhone);
        }
        else {
            oldName = Globals.signInInfo.OtherContacts.get(index).HeaderText;
            oldPhone = Globals.signInInfo.OtherContacts.get(index).ValueText;

            name.setText(oldName);
            phoneNumber.setText(oldPhone);
        }

        saveButton.setOnClickListener(view -> {
            String newName = name.getText().toString(),
                   newPhone = phoneNumber.getText().toString();

            // One request is sent if either field changed, and it always carries both the old and
            // the new name and number.
            if (this.checkChanges(oldName, newName) || this.checkChanges(oldPhone, newPhone)){
                this.changePhoneNumber(oldName, oldPhone, newName, newPhone, main, index, dialog);
            }
            else {
                Log.i("CHANGE PHONE NUMBER", "NO CHANGES MADE");
                dialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(view -> {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                        .setTitle("Внимание")
                        .setMessage("Вы действительно хотите удалить контактный номер?")
                        .setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Runs only on the positive button. The negative button has no
                                // listener, so it just closes the confirmation and leaves the edit
                                // dialog open.
                                removePhoneNumber(dialog, main, index, oldPhone);
                            }
                        })
                        .setNegativeButton("Отменить", null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            // The button colours are taken from the theme's textColor attribute, so they match the
            // rest of the text.
            TypedValue typedValue = new TypedValue();

            this.getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
            int color = typedValue.data;

            // getButton returns the buttons only after show has been called, which is why the
            // colours are applied after show.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        });
    }
    void showAddNewPhoneNumberDialog(){
        Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(R.layout.modal_add_new_contact);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText name = dialog.findViewById(R.id.modal_add_phone_name),
                 phoneNumber = dialog.findViewById(R.id.modal_add_phone_number);

        Button saveButton = dialog.findViewById(R.id.modal_add_phone_save_button);

        saveButton.setOnClickListener(view -> {
            // Both fields must be non-empty before any request is sent. The name is checked first,
            // so only one toast appears per press. Whitespace-only input passes.
            if (name.getText().toString().equals("")){
                Toast.makeText(this, "Укажите имя контакта", Toast.LENGTH_LONG).show();
            }
            else if (phoneNumber.getText().toString().equals("")){
                Toast.makeText(this, "Укажите номер телефона", Toast.LENGTH_LONG).show();
            }
            else {
                this.addNewContact(dialog, name.getText().toString(), phoneNumber.getText().toString());
            }
        });
    }



    //CHANGES
    boolean checkChanges(String old, String changed){
        // Returns true when the values differ. old must be non-null, or equals throws a
        // NullPointerException. A null changed simply counts as different.
        return old.equals(changed) == false;
    }


    //REQUESTS
    void changeEmail(Dialog dialog, String newEmail) {
        // Each request creates its own Volley queue. Responses are delivered on the main thread,
        // so the listeners can touch views and Globals directly.
        RequestQueue queue = Volley.newRequestQueue(this);

        String url = Globals.MAIN_DOMAIN + "ChangeEmail";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The response body is ignored, so any successful HTTP response counts as
                        // accepted. Globals is updated only here, never before the server replies.
                        Globals.signInInfo.Email = newEmail;

                        dialog.dismiss();
                        // Recreating rebuilds the screen from Globals, so the email row shows the
                        // new value.
                        PersonalAccountSettings.this.recreate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog stays open with the user's input, so pressing save again
                // retries the same change.
                Toast.makeText(PersonalAccountSettings.this,
                        "Не удалось отправить запрос, повторите попытку позже",
                        Toast.LENGTH_LONG)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("account", Globals.signInInfo.UserName);
                MyData.put("newEmail", newEmail);

                return MyData;
            }
        };
        queue.add(stringRequest);
    }
    void changePhoneNumber(String oldName, String oldNumber,
                           String newName, String newNumber,
                           boolean main, int index,
                           Dialog dialog) {

        RequestQueue queue = Volley.newRequestQueue(this);

        String url = Globals.MAIN_DOMAIN + "ChangePhoneNumber";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The main flag and index captured when the row was built choose which
                        // stored contact to overwrite. The list must not have changed since then,
                        // or a different entry is updated.
                        if (main) {
                            Globals.signInInfo.MainContacts.get(index).HeaderText = newName;
                            Globals.signInInfo.MainContacts.get(index).ValueText = newNumber;
                        }
                        else {
                            Globals.signInInfo.OtherContacts.get(index).HeaderText = newName;
                            Globals.signInInfo.OtherContacts.get(index).ValueText = newNumber;
                        }

                        dialog.dismiss();
                        PersonalAccountSettings.this.recreate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PersonalAccountSettings.this,
                                "Не удалось отправить запрос, повторите попытку позже",
                                Toast.LENGTH_LONG)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("account", Globals.signInInfo.UserName);
                MyData.put("newNumber", newNumber);
                MyData.put("oldNumber", oldNumber);

                // The old name and old number are sent along with the new pair, so the server can
                // find the contact by its previous values.
                MyData.put("oldName", oldName);
                MyData.put("newName", newName);

                return MyData;
            }
        };
        queue.add(stringRequest);
    }
    void removePhoneNumber(Dialog dialog, boolean main, int index, String oldNumber){
        RequestQueue queue = Volley.newRequestQueue(this);

        String url = Globals.MAIN_DOMAIN + "RemovePhoneNumber";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (main) {
                            // remove(int) shifts every later contact down by one, so the indexes
                            // held by existing rows go stale. The recreate below rebuilds them.
                            Globals.signInInfo.MainContacts.remove(index);
                        }
                        else {
                            Globals.signInInfo.OtherContacts.remove(index);
                        }

                        dialog.dismiss();
                        PersonalAccountSettings.this.recreate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PersonalAccountSettings.this,
                                "Не удалось отправить запрос, повторите попытку позже",
                                Toast.LENGTH_LONG)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("account", Globals.signInInfo.UserName);
                // Only the old number identifies the contact to delete; the name is not sent.
                MyData.put("number", oldNumber);

                return MyData;
            }
        };
        queue.add(stringRequest);
    }
    void addNewContact(Dialog dialog, String newName, String newNumber){
        RequestQueue queue = Volley.newRequestQueue(this);

        String url = Globals.MAIN_DOMAIN + "AddNewPhoneNumber";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The new contact is appended to OtherContacts under the additional-number
                        // description, so after recreation it shows as the last contact row.
                        ContainerViewData data = new ContainerViewData();
                        data.ValueText = newNumber;
                        data.HeaderText = newName;
                        data.DescriptionText = "Дополнительный номер";

                        // Appending at the end leaves every existing index valid. Duplicate
                        // numbers are not checked here.
                        Globals.signInInfo.OtherContacts.add(data);

                        dialog.dismiss();
                        // Recreating redraws the contact list, so the new row and its edit handler
                        // appear with the correct index.
                        PersonalAccountSettings.this.recreate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PersonalAccountSettings.this,
                                "Не удалось отправить запрос, повторите попытку позже",
                                Toast.LENGTH_LONG)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("account", Globals.signInInfo.UserName);
                MyData.put("newNumber", newNumber);
                MyData.put("newName", newName);

                return MyData;
            }
        };
        queue.add(stringRequest);
    }
}
