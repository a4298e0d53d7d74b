/*
 * Runs a top-up payment screen as a Fragment. It fills the merchant, tariff, balance and account
 * views from Globals.signInInfo, lets the user edit the amount and the target account, and sends
 * the payment by one of three routes chosen by Globals.CURRENT_PAYMENT_METHOD_ID. onCreateView
 * binds the views before prepareScene and setListeners run, because both write to those fields. A
 * local broadcast named "paymentMethodChanged" redraws the payment-method button. SBP and new-card
 * payments get a link from the server and open it in a browser, while a stored card is charged by
 * the server itself.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AutoPayment;
import com.example.securonapp.classes.AutoPaymentBindedCard;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class Payment_page extends Fragment {

  /**
   * Amount field; its text is parsed with Integer.parseInt by validate and by the balance preview,
   * so those paths expect whole numbers.
   */
  EditText amountToPay;
  Button payButton;
  TextView balanceAfterPayment;
  TextView currentBalance;
  /**
   * Target account field, prefilled with MainAccount and locked when the account is shared; the
   * pay button compares its text to UserName.
   */
  EditText personalAccount;
  TextView currentPersonalAccount;
  TextView monthFee;

  /**
   * Merchant details shown read-only; they are filled once in prepareScene.
   */
  TextView merchantName;
  TextView merchantInn;
  TextView merchantOgrn;
  TextView merchantAddress;
  TextView merchantPhoneNumber;

  LinearLayout inviteAFriend;
  LinearLayout paymentsStock;

  /**
   * Button that shows the selected payment method; prepareCurrentPaymentMethod redraws it and
   * tapping it opens PaymentMethodsActivity.
   */
  MaterialButton currentPaymentMethod;

  ImageView shareButton;
  /**
   * Context of the container, taken in onCreateView. The receiver, the network queues, drawable
   * lookups and dialogs all use it.
   */
  Context currentContext;
  LoadingSpinner spinner;

  /**
   * Controls for saving the payment method; prepareCurrentPaymentMethod sets their state for each
   * method and the switch listener keeps the texts in step.
   */
  TextView saveAutoPaymentHint;
  TextView saveAutoPaymentNotice;
  SwitchCompat saveAutoPayment;

  /**
   * Controls for an existing auto payment, drawn by prepareAutoPaymentStatus.
   */
  TextView autoPaymentInfo;
  MaterialButton autoPaymentSettings;
  SwitchCompat autoPaymentSwitch;

  ImageView backButton;

  /**
   * Redraws the method button when the "paymentMethodChanged" broadcast arrives. It skips the work
   * until currentContext has been assigned, because the redraw reads the theme and drawables
   * through it.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (currentContext != null) { prepareCurrentPaymentMethod(); }
    }
  };

  private void initializeView(View view) {
    // The spinner is created here, before the listeners that show it, so autoPaymentSwitchChanged
    // and makeBindedCardPayment can rely on it.
    spinner = new LoadingSpinner(getActivity());
    amountToPay = view.findViewById(R.id.payment_sum_to_pay);
    payButton = view.findViewById(R.id.payment_page_pay_button);
    balanceAfterPayment = view.findViewById(R.id.payment_balance_after_payment);
    currentBalance = view.findViewById(R.id.payment_balance);
    currentPersonalAccount = view.findViewById(R.id.payment_personal_account_text_view);
    personalAccount = view.findViewById(R.id.payment_personal_account);
    monthFee = view.findViewById(R.id.payment_month_fee);
    merchantName = view.findViewById(R.id.payment_merchant_org);
    merchantInn = view.findViewById(R.id.payment_merchant_inn);
    merchantOgrn = view.findViewById(R.id.payment_merchant_ogrn);
    merchantAddress = view.findViewById(R.id.payment_merchant_address);
    merchantPhoneNumber = view.findViewById(R.id.payment_merchant_phone_number);
    inviteAFriend = view.findViewById(R.id.payment_page_invite_a_friend_button);
    paymentsStock = view.findViewById(R.id.payment_page_payment_stocks);
    currentPaymentMethod = view.findViewById(R.id.payment_current_payment_method_button);
    shareButton = view.findViewById(R.id.payment_share_organization);
    saveAutoPaymentHint = view.findViewById(R.id.save_auto_payment_hint);
    saveAutoPaymentNotice = view.findViewById(R.id.save_auto_payment_notice);
    autoPaymentSwitch = view.findViewById(R.id.autoPayment_switch);
    saveAutoPayment = view.findViewById(R.id.save_auto_payment_switch);
    autoPaymentSettings = view.findViewById(R.id.autoPayment_settings);
    autoPaymentInfo = view.findViewById(R.id.autoPayment_info_text);
  }

  /**
   * Copies the sign-in data into the views, then runs the three helpers that depend on the bound
   * views. The amount text is set before setListeners adds the TextWatcher, so this first setText
   * does not write Globals.CURRENT_AMOUNT_TO_PAY.
   */
  private void prepareScene() {
    merchantName.setText(Globals.signInInfo.MerchantInfo.CompanyName);
    merchantInn.setText(Globals.signInInfo.MerchantInfo.INN);
    merchantOgrn.setText(Globals.signInInfo.MerchantInfo.OGRN);
    merchantAddress.setText(Globals.signInInfo.MerchantInfo.CompanyAddress);
    merchantPhoneNumber.setText(Globals.signInInfo.MerchantInfo.PhoneNumber);
    monthFee.setText("Абонентская плата: " + Globals.signInInfo.Tariff + " ₽/мес");
    personalAccount.setText(String.valueOf(Globals.signInInfo.MainAccount));
    currentPersonalAccount.setText("Лицевой счет № " + Globals.signInInfo.MainAccount);
    currentBalance.setText("Баланс: " + Globals.signInInfo.Balance + " ₽");
    payButton.setText("Оплатить " + Globals.signInInfo.AmountToPay +" ₽");
    amountToPay.setText(String.valueOf(Globals.signInInfo.AmountToPay));
    // A shared account cannot be edited, so payments from this page go to the prefilled
    // MainAccount.
    personalAccount.setEnabled(!Globals.signInInfo.SharedAccount);
    setAmountAfterTextChanged();
    prepareCurrentPaymentMethod();
    prepareAutoPaymentStatus();
  }

  /**
   * Draws the auto-payment block from HaveAutoPayment and AutoPaymentInfo. It runs again after a
   * successful state change. At that point Enabled already equals the switch position, so
   * setChecked changes nothing and the listener from an earlier call does not fire again.
   */
  private void prepareAutoPaymentStatus() {
    if (Globals.signInInfo.HaveAutoPayment)
    {
      AutoPayment autoPayment = Globals.signInInfo.AutoPaymentInfo;
      autoPaymentSettings.setText("Настроить");
      String infoText = "Списываем " +
              autoPayment.AmountToPay +
              "₽ каждое " +
              autoPayment.DayToPay +
              " число";
      // A disabled auto payment replaces the schedule text. For example, AmountToPay 500 and
      // DayToPay 5 give "Списываем 500₽ каждое 5 число" only while Enabled is true.
      if (!autoPayment.Enabled) { infoText = "Автоплатеж не активен"; }
      autoPaymentInfo.setText(infoText);
      autoPaymentSwitch.setEnabled(true);
      autoPaymentSwitch.setChecked(autoPayment.Enabled);
      // The listener is attached after setChecked, so drawing the initial state does not send a
      // request to the server.
      autoPaymentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          autoPaymentSwitchChanged(isChecked);
        }
      });
    } else {
      // Without an auto payment the switch is unchecked, disabled and gets no listener, so it can
      // never reach autoPaymentSwitchChanged.
      autoPaymentInfo.setText("Автоплатеж не подключен");
      autoPaymentSettings.setText("Подключить");
      autoPaymentSwitch.setEnabled(false);
      autoPaymentSwitch.setChecked(false);
    }
    // The button text differs between the two branches, but both branches open the same settings
    // screen.
    autoPaymentSettings.setOnClickListener(v -> {
      startActivity(new Intent(getActivity(), AutoPaymentSettings.class));
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_payment_page, container, false);
    // The receiver is registered before the sign-in check. onDestroyView unregisters it on both
    // paths, including the early return to login.
    this.currentContext = container.getContext();
    LocalBroadcastManager.getInstance(currentContext).registerReceiver(mMessageReceiver,
            new IntentFilter("paymentMethodChanged"));

    // With corrupt sign-in data the login screen is started and the unbound view is returned. The
    // views are never looked up in that case.
    if (Globals.signInInfoCorrupt(getActivity())) {
      startActivity(new Intent(getActivity(), LoginTabBar.class));
      return view;
    }
    // A prior method id of zero or below falls back to 1000. For example, PriorPaymentMathodId 0
    // selects SBP, while 7 keeps 7 and is later looked up among the bound cards.
    Globals.CURRENT_PAYMENT_METHOD_ID = Globals.signInInfo.PriorPaymentMathodId > 0
            ? Globals.signInInfo.PriorPaymentMathodId
            : 1000;
    initializeView(view);
    prepareScene();
    setListeners();
    return view;
  }

  @Override
  public void onDestroyView() {
    // This pairs with the registration in onCreateView so the receiver does not outlive the view
    // it redraws.
    LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(mMessageReceiver);
    super.onDestroyView();
  }

  private void setListeners() {
    amountToPay.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      // Each edit stores the raw text in Globals, relabels the pay button and recomputes the
      // balance preview. Clearing the field gives an empty global, so the preview falls back to
      // the prompt.
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        Globals.CURRENT_AMOUNT_TO_PAY = s.toString();
        payButton.setText("Оплатить " + s.toString() +" ₽");
        setAmountAfterTextChanged();
      }

      @Override
      public void afterTextChanged(Editable s) { }
    });

    inviteAFriend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent inviteAFriendActivity = new Intent(getActivity(), InviteAFriendActivity.class);
        startActivity(inviteAFriendActivity);
      }
    });

    paymentsStock.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent paymentStockActivity = new Intent(getActivity(), PaymentStock.class);
        startActivity(paymentStockActivity);
      }
    });

    currentPaymentMethod.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent paymentMethodsActivity = new Intent(getActivity(), PaymentMethodsActivity.class);
        startActivity(paymentMethodsActivity);
      }
    });

    payButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Validation runs first. A valid account that differs from UserName then needs
        // confirmation in showAlert, and only the dialog's positive button goes on to makePayment.
        if (!validate()) { return; }
        if (!personalAccount.getText().toString().equals(Globals.signInInfo.UserName)) {
          showAlert();
          return;
        }
        makePayment();
      }
    });

    // Shares the organization card link stored in MerchantInfo.OrganizationPdf as text through the
    // system chooser, with the same title used for the subject and the chooser.
    shareButton.setOnClickListener(v -> {
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      String url = Globals.signInInfo.MerchantInfo.OrganizationPdf;
      final String SHARE_SUBJECT =  "SECURON. Учетная карточка организации";
      final String SHARE_CHOOSER_TITLE = "SECURON. Учетная карточка организации";

      shareIntent.setType("text/html");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
      shareIntent.putExtra(Intent.EXTRA_TEXT, url);
      startActivity(Intent.createChooser(shareIntent, SHARE_CHOOSER_TITLE));
    });

    // Keeps the hint and the consent notice matched to the switch. The notice is cleared when
    // saving is off.
    saveAutoPayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveAutoPaymentHint.setText(isChecked
                ? "Сохранить платежное средство"
                : "Не сохранять платежное средство");

        saveAutoPaymentNotice.setText(isChecked
                ? "Нажимая кнопку 'Оплатить' вы соглашаетесь с подключением автоматических списаний. Списания будут осуществляться в сегодняшний день каждого месяца при наличии начисления и активного договора. Отключить списания вы можете самостоятельно и в любое время"
                : "");
      }
    });
  }

  /**
   * Tints the trailing arrow with the theme's whiteColor attribute, then sets the icon, label and
   * save-payment controls for the selected method id.
   */
  private void prepareCurrentPaymentMethod() {
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = currentContext.getTheme();
    theme.resolveAttribute(R.attr.whiteColor, typedValue, true);
    @ColorInt int color = typedValue.data;

    Drawable arrow = ContextCompat.getDrawable(currentContext, R.drawable.ic_baseline_keyboard_arrow_right_24);
    arrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    // 1000 is SBP, 1001 is a new bank card, any other id selects a bound card
    if (Globals.CURRENT_PAYMENT_METHOD_ID == 1000) {
      Drawable icon = ContextCompat.getDrawable(currentContext, R.drawable.ic_sbp);
      currentPaymentMethod.setCompoundDrawablesWithIntrinsicBounds( null, null, arrow, null );
      currentPaymentMethod.setIcon(icon);
      currentPaymentMethod.setCompoundDrawablesRelative( icon, null, arrow, null);
      currentPaymentMethod.setText("Система быстрых платежей");
      // A shared account cannot save an SBP method, so the switch is forced off and locked with
      // its notice cleared. Otherwise saving starts checked and shows the consent text.
      if (Globals.signInInfo.SharedAccount) {
        saveAutoPayment.setChecked(false);
        saveAutoPayment.setEnabled(false);
        saveAutoPaymentHint.setText("Не сохранять платежное средство");
        saveAutoPaymentNotice.setText("");
      } else {
        saveAutoPayment.setChecked(true);
        saveAutoPayment.setEnabled(true);
        saveAutoPaymentHint.setText("Сохранить платежное средство");
        saveAutoPaymentNotice.setText("Нажимая кнопку 'Оплатить' вы соглашаетесь с подключением автоматических списаний. Списания будут осуществляться в сегодняшний день каждого месяца при наличии начисления и активного договора. Отключить списания вы можете самостоятельно и в любое время");
      }
    } else if (Globals.CURRENT_PAYMENT_METHOD_ID == 1001){
      Drawable icon = ContextCompat.getDrawable(currentContext, R.drawable.card_circle_fill);
      icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      currentPaymentMethod.setCompoundDrawablesWithIntrinsicBounds( null, null, arrow, null );
      currentPaymentMethod.setIcon(icon);
      currentPaymentMethod.setCompoundDrawablesRelative( icon, null, arrow, null);
      currentPaymentMethod.setText("Банковская карта");

      if (Globals.signInInfo.SharedAccount) {
        saveAutoPayment.setChecked(false);
        saveAutoPayment.setEnabled(false);
        saveAutoPaymentHint.setText("Не сохранять платежное средство");
      } else {
        saveAutoPayment.setChecked(true);
        saveAutoPayment.setEnabled(true);
        saveAutoPaymentHint.setText("Сохранить платежное средство");
        saveAutoPaymentNotice.setText("Нажимая кнопку 'Оплатить' вы соглашаетесь с подключением автоматических списаний. Списания будут осуществляться в сегодняшний день каждого месяца при наличии начисления и активного договора. Отключить списания вы можете самостоятельно и в любое время");
      }
    } else {
      // A bound card is looked up by the selected id in AutoPaymentInfo.Cards. A card number
      // containing "СБП" is shown with the sbp_card drawable and its number alone. Any other card
      // uses a drawable named after the lowercased PaymentSystem, so "Visa" looks up "visa".
      AutoPaymentBindedCard currentCard = Globals.signInInfo.AutoPaymentInfo.Cards.get(Globals.CURRENT_PAYMENT_METHOD_ID);
      boolean isSbpCard = currentCard.CardNumber.contains("СБП");
      int rId = isSbpCard
              ? requireActivity().getResources().getIdentifier("sbp_card", "drawable", currentContext.getPackageName())
              : requireActivity().getResources().getIdentifier(currentCard.PaymentSystem.toLowerCase(), "drawable", currentContext.getPackageName());

      Drawable icon;
      // getIdentifier returns 0 when no drawable has that name, and then the generic defaultcard
      // icon is used.
      if (rId != 0) {
        icon = ContextCompat.getDrawable(currentContext, rId);
      } else {
        icon = ContextCompat.getDrawable(currentContext, R.drawable.defaultcard);
      }
      currentPaymentMethod.setCompoundDrawablesWithIntrinsicBounds( null, null, arrow, null );
      currentPaymentMethod.setIcon(icon);
      currentPaymentMethod.setCompoundDrawablesRelative( icon, null, arrow, null);
      String cardName = isSbpCard
              ? currentCard.CardNumber
              : currentCard.PaymentSystem + " " + currentCard.CardNumber;
      currentPaymentMethod.setText(cardName);
      // A card that is already bound cannot be saved again, so this branch always turns saving off
      // and locks it.
      saveAutoPayment.setChecked(false);
      saveAutoPayment.setEnabled(false);
      saveAutoPaymentHint.setText("Не сохранять платежное средство");
      saveAutoPaymentNotice.setText("");
    }
  }

  /**
   * Prefers Globals.CURRENT_AMOUNT_TO_PAY and uses the field text only when the global is empty.
   * For example, a balance of 150 and an amount of "300" show "Баланс после пополения: 450 ₽".
   * When both are empty it asks for an amount instead.
   */
  private void setAmountAfterTextChanged() {
    if (Globals.CURRENT_AMOUNT_TO_PAY.equals("")) {
      if (amountToPay.getText().toString().equals(""))
        balanceAfterPayment.setText("Введите сумму для пополнения");
      else
        balanceAfterPayment.setText(
                "Баланс после пополения: " +
                        (Integer.parseInt(amountToPay.getText().toString())
                                + Globals.signInInfo.Balance) +
                                " ₽"
        );
    }
    else
      balanceAfterPayment.setText(
              "Баланс после пополения: " +
                      (Integer.parseInt(Globals.CURRENT_AMOUNT_TO_PAY)
                              + Globals.signInInfo.Balance) +
                              " ₽"
      );
  }

  /**
   * The checks run in order: empty amount, empty account, then an amount below 10. The empty
   * checks come first so parseInt never sees an empty string. For example, "9" is rejected and
   * "10" passes.
   */
  private boolean validate() {
    if (amountToPay.getText().toString().length() == 0) {
      Toast.makeText(getActivity(), "Пожалуйста, укажите сумму для пополнения", Toast.LENGTH_LONG).show();
      return false;
    }

    if (personalAccount.getText().toString().length() == 0) {
      Toast.makeText(getActivity(), "Пожалуйста, укажите лицевой счет", Toast.LENGTH_LONG).show();
      return false;
    }

    if (Integer.parseInt(amountToPay.getText().toString()) < 10) {
      Toast.makeText(getActivity(), "Минимальная сумма для пополнения: 10₽", Toast.LENGTH_LONG).show();
      return false;
    }

    return true;
  }

  /**
   * Asks for confirmation before paying into an account other than UserName. "Продолжить" calls
   * makePayment, and the negative button has no listener, so it only dismisses.
   */
  private void showAlert() {
    AlertDialog alert = new AlertDialog.Builder(currentContext, R.style.AlertDialog)
            .setTitle("Указан лицевой счет, отличный от основного")
            .setMessage("Продолжить? Денежные средства будут зачислены на другой лицевой счет")
            .setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                makePayment();
              }
            })
            .setNegativeButton("Отменить", null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    // The button colours are set after show() because AlertDialog creates its buttons only once it
    // is shown.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = currentContext.getTheme();
    theme.resolveAttribute(R.attr.textColor, typedValue, true);
    @ColorInt int color = typedValue.data;
    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
  }

  /**
   * Sends the payment by the route for the current method id. Any id other than 1000 or 1001 goes
   * to the bound-card charge.
   */
  private void makePayment() {
    switch (Globals.CURRENT_PAYMENT_METHOD_ID) {
      case 1000 :
        makeSbpPayment();
        break;
      case 1001 :
        makeUsualPayment();
        break;
      default :
        makeBindedCardPayment();
    }
  }

  /**
   * Posts the account, the amount and the save-method flag to GetSbpLink, and treats the response
   * body as a URI to open with ACTION_VIEW. Volley calls getParams when it builds the body, so the
   * values come from the views at send time.
   */
  private void makeSbpPayment() {
    RequestQueue queue = Volley.newRequestQueue(currentContext);
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
            Globals.MAIN_DOMAIN + "GetSbpLink",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse(response));
                startActivity(browseIntent);
              }
            }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // On failure only a toast is shown; no spinner or button state is involved on this path.
        Toast.makeText(requireActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", personalAccount.getText().toString());
        params.put("amount", amountToPay.getText().toString());
        params.put("autoPayment", String.valueOf(saveAutoPayment.isChecked()));
        return params;
      }
    };
    stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
    queue.add(stringRequest);
  }

  /**
   * Shows the spinner and posts UserName with state "true" or "false" to ChangeAutoPaymentState.
   * Both handlers dismiss the spinner. Only success writes the new state into
   * AutoPaymentInfo.Enabled and redraws the block.
   */
  private void autoPaymentSwitchChanged (Boolean state) {
    spinner.ShowDialog();
    RequestQueue queue = Volley.newRequestQueue(currentContext);
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
            Globals.MAIN_DOMAIN + "ChangeAutoPaymentState",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                spinner.DismissDialog();
                Toast
                        .makeText(currentContext, "Изменения сохранены", Toast.LENGTH_LONG)
                        .show();
                Globals.signInInfo.AutoPaymentInfo.Enabled = state;
                prepareAutoPaymentStatus();
              }
            }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        spinner.DismissDialog();
        Toast
                .makeText(getActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG)
                .show();
        // The error is also logged, which the payment routes do not do.
        Log.e("VOLLEY ERROR", String.valueOf(error));
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", Globals.signInInfo.UserName);
        params.put("state", String.valueOf(state));
        return params;
      }
    };
    stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
    queue.add(stringRequest);
  }

  /**
   * Charges a stored card directly on the server, with no browser step. The pay button is disabled
   * for the duration, so a second tap cannot start another charge. The success and error handlers
   * turn it back on.
   */
  private void makeBindedCardPayment() {
    spinner.ShowDialog();
    payButton.setEnabled(false);
    RequestQueue queue = Volley.newRequestQueue(currentContext);
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
            Globals.MAIN_DOMAIN + "MakePayByBindedCard",
            new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        spinner.DismissDialog();
        Toast.makeText(currentContext, "Платеж успешно проведен", Toast.LENGTH_LONG).show();
        payButton.setEnabled(true);
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        spinner.DismissDialog();
        Toast
                .makeText(getActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG)
                .show();
        payButton.setEnabled(true);
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        // The card is found by the same id lookup that prepareCurrentPaymentMethod used. UserName
        // goes in as the card owner's account, while the edited field gives the account to credit.
        Map<String, String> params = new HashMap<String, String>();
        params.put("bindedCardAccount", Globals.signInInfo.UserName);
        params.put("amountToPay", amountToPay.getText().toString());
        AutoPaymentBindedCard autoPaymentBindedCard = Globals.signInInfo.AutoPaymentInfo.Cards.get(Globals.CURRENT_PAYMENT_METHOD_ID);
        params.put("bindedCardId", String.valueOf(autoPaymentBindedCard.Id));
        params.put("accountToAddPayment", personalAccount.getText().toString());
        return params;
      }
    };
    stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
    queue.add(stringRequest);
  }

  /**
   * Uses the same request shape as makeSbpPayment but posts to GetCardPaymentLink. The returned
   * link opens in a browser, where the new card is entered.
   */
  private void makeUsualPayment() {
    RequestQueue queue = Volley.newRequestQueue(currentContext);
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
            Globals.MAIN_DOMAIN + "GetCardPaymentLink",
            new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(Uri.parse(response));
        startActivity(browseIntent);
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(requireActivity(), "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", personalAccount.getText().toString());
        params.put("amount", amountToPay.getText().toString());
        params.put("autoPayment", String.valueOf(saveAutoPayment.isChecked()));
        return params;
      }
    };
    stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
    queue.add(stringRequest);
  }
}
