/*
 * Edits the auto-payment amount and monthly debit day and sends those values to the server.
 * prepareScene fills the fields from Globals.signInInfo when it is present. addListeners then
 * fixes what Save does, once, when the screen is created. Without an existing auto-payment, Save
 * leads through a card-check notice to the AddAutoPayment request, whose response is opened as a
 * payment page link. With one, Save posts ChangeAutoPayment. Both requests read the current field
 * values and use the same 30-second timeout and default retry settings, and a separate button
 * opens AutoPaymentManageCards.
 */
package com.example.securonapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class AutoPaymentSettings extends AppCompatActivity {

    View back;
    MaterialButton save;
    MaterialButton add;
    MaterialButton manage;
    NumberPicker day;
    EditText amount;

    LoadingSpinner spinner;

    private void initialize() {
        back = findViewById(R.id.auto_payment_setting_backButton);
        save = findViewById(R.id.save_auto_payment_settings);
        add = findViewById(R.id.add_auto_payment_card);
        manage = findViewById(R.id.manage_auto_payment_card);
        amount = findViewById(R.id.auto_payment_amount);
        day = findViewById(R.id.day_picker);
        spinner = new LoadingSpinner(this);
    }

    /**
     * Order matters: the tariff replaces the 1000 default, and an existing auto-payment then
     * replaces both the amount and the day.
     */
    private void prepareScene() {
        manage.setVisibility(View.VISIBLE);
        manage.setEnabled(true);
        add.setVisibility(View.VISIBLE);
        add.setEnabled(true);

        int amountToPay = 1000;
        if (Globals.signInInfo != null) amountToPay = Globals.signInInfo.Tariff;

        amount.setText(String.valueOf(amountToPay));
        // The picker allows only days 1 through 28. The range is set before setValue because
        // NumberPicker clamps the value to its current range.
        day.setMinValue(1);
        day.setMaxValue(28);
        if (Globals.signInInfo != null && Globals.signInInfo.HaveAutoPayment) {
            day.setValue(Globals.signInInfo.AutoPaymentInfo.DayToPay);
            amount.setText(String.valueOf(Globals.signInInfo.AutoPaymentInfo.AmountToPay));
        } else day.setValue(1);
    }

    private void addListeners() {
        back.setOnClickListener(v -> super.onBackPressed());

        // The Save action is chosen here at creation. If the auto-payment state changes while the
        // screen is open, Save keeps the earlier choice.
        if (Globals.signInInfo == null || !Globals.signInInfo.HaveAutoPayment)
            save.setOnClickListener(v -> addAutoPayment());
        else save.setOnClickListener(v -> changeAutoPayment());

        // Unlike Save, this goes straight to the notice; the amount is validated only after the
        // user taps Continue.
        add.setOnClickListener(v -> showCardCheckNotice());
        manage.setOnClickListener(v -> startActivity(new Intent(this, AutoPaymentManageCards.class)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_payment_settings);

        getSupportActionBar().hide();

        initialize();
        prepareScene();
        addListeners();
    }

    /**
     * Accepts any text Integer.parseInt takes, so "1500" and "-5" pass. "15.5", "abc" and
     * "3000000000" (above int range) fail and show a toast. The empty check comes first so it can
     * show its own message.
     */
    private Boolean validate() {
        if (amount.getText().toString().length() == 0) {
            Toast.makeText(this, "Заполните поле \"Сумма для оплаты\"", Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            Integer.parseInt(amount.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Полу \"Сумма для оплаты\" заполнено некорректно", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void changeAutoPayment() {
        if (validate())
            sendCommandToChangeAutoPayment();
    }

    /**
     * Validates here because the notice can also be reached from the add button, which does no
     * earlier check.
     */
    private void sendClientToPaymentLink() {
        if (validate())
            navigateClientToPaymentLink();
    }

    private void showCardCheckNotice() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog).
                setTitle("Важная информация")
                .setMessage("Вы будете перемещены на платежную страницу. Введите данные вашей карты, мы спишем небольшую сумму для проверки карты. Списанные денежные средства будут возвращены в течение 10 минут")
                .setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendClientToPaymentLink();
                    }
                })
                .setNegativeButton("Отменить", null)
                .show();

        // Button colours are set after show() because getButton returns null until the dialog is
        // shown. The colour comes from the theme's textColor attribute.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
        int color = typedValue.data;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    }

    private void addAutoPayment() {
        if (validate())
            showCardCheckNotice();
    }

    /**
     * Posts the user name, the amount text and the picked day. The response body is ignored, so
     * any successful reply shows the saved message.
     */
    private void sendCommandToChangeAutoPayment() {
        spinner.ShowDialog();
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = Globals.MAIN_DOMAIN + "ChangeAutoPayment";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        spinner.DismissDialog();
                        Toast.makeText(AutoPaymentSettings.this, "Изменения сохранены", Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        spinner.DismissDialog();
                        Toast.makeText(AutoPaymentSettings.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userName", Globals.signInInfo.UserName);
                params.put("amountToPay", amount.getText().toString());
                params.put("dayToPay", String.valueOf(day.getValue()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Uses the same parameters as the change request but posts to AddAutoPayment, whose reply is
     * treated as a link to open.
     */
    private void navigateClientToPaymentLink() {
        spinner.ShowDialog();
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = Globals.MAIN_DOMAIN + "AddAutoPayment";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        spinner.DismissDialog();
                        // The whole response body is parsed as a URI and handed to whichever app
                        // handles ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(response));
                        startActivity(intent);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No link is opened on failure, so the user stays on this screen.
                        spinner.DismissDialog();
                        Toast.makeText(AutoPaymentSettings.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userName", Globals.signInInfo.UserName);
                params.put("amountToPay", amount.getText().toString());
                params.put("dayToPay", String.valueOf(day.getValue()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

}
