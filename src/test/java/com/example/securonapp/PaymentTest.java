/*
 * Robolectric tests for the payment area: the top-up page, the method list, period payments,
 * auto-payment settings and bound cards, the invite form, payment history and the documents list.
 * Each test signs a seeded user in, builds a screen, drives it with clicks and typed text, and
 * checks views, toasts and dialogs together with the request strings in server.log and the JSON in
 * server.state. A screen reached by a tap is built from the intent the previous screen started, so
 * it receives that intent's extras. Payments that leave the app are checked through openedOrder,
 * which matches the browser intent against the newest stored order.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.example.PaymentScreen;
import com.example.securonapp.helpers.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;


public class PaymentTest extends AppTestBase {

    /**
     * The Globals fields are static and outlive a test, so the amount and method id a previous
     * test picked are reset before each one.
     */
    @Before
    public void resetPaymentChoice() {
        Globals.CURRENT_AMOUNT_TO_PAY = "";
        Globals.CURRENT_PAYMENT_METHOD_ID = 1000;
    }

    /**
     * Signing in comes first because, without a session, the page starts the login screen instead,
     * as the closed-screens test checks.
     */
    private PaymentScreen openPage(String user) {
        signIn(user);
        return Robolectric.buildActivity(PaymentScreen.class).setup().get();
    }

    /** The screen a tap started, built from the started intent. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // followed once. The class-name check fails at once if the tap opened some other screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the link the app opens in the browser; answers the stand-in's order behind it. */
    private JsonObject openedOrder(Activity activity) throws InterruptedException {
        // peek leaves the intent queued for the get below. The wait is needed because the browser
        // link is started only after the request that stores the order has been answered.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        JsonArray orders = server.state.getAsJsonArray("paymentOrders");
        // The newest order is the last element of paymentOrders, and the link must point to that
        // order by its Id.
        JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        assertEquals(server.base() + "mobileapp/pay.html?order=" + order.get("Id").getAsInt(), browse.getDataString());
        return order;
    }

    /**
     * Waits until the latest toast has this text and then asserts it, since such toasts follow a
     * request's result rather than the click itself.
     */
    private void awaitToast(String text) throws InterruptedException {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Index 2 of the relative compound drawables is the end drawable. The arrow there must carry
     * an opaque white SRC_ATOP filter.
     */
    private static void assertArrowIsWhite(MaterialButton button) {
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP),
                button.getCompoundDrawablesRelative()[2].getColorFilter());
    }

    @Test
    public void topUpShowsTheAccountAndPaysBySbp() throws Exception {
        PaymentScreen page = openPage("ivanov");
        assertEquals("Лицевой счет № ivanov", text(page, R.id.payment_personal_account_text_view));
        assertEquals("Баланс: -350 ₽", text(page, R.id.payment_balance));
        assertEquals("Абонентская плата: 900 ₽/мес", text(page, R.id.payment_month_fee));
        // With the default amount of 1250, the balance after payment is -350 + 1250 = 900. Typing
        // 500 below gives -350 + 500 = 150.
        assertEquals("Баланс после пополения: 900 ₽", text(page, R.id.payment_balance_after_payment));
        assertEquals(Globals.signInInfo.MerchantInfo.INN, text(page, R.id.payment_merchant_inn));
        MaterialButton method = page.findViewById(R.id.payment_current_payment_method_button);
        assertEquals("Система быстрых платежей", method.getText().toString());
        assertArrowIsWhite(method);

        // Setting the text alone updates the after-payment figure and the button label, with no
        // click needed.
        type(page, R.id.payment_sum_to_pay, "500");
        assertEquals("Баланс после пополения: 150 ₽", text(page, R.id.payment_balance_after_payment));
        assertEquals("Оплатить 500 ₽", text(page, R.id.payment_page_pay_button));
        page.findViewById(R.id.payment_page_pay_button).performClick();

        // The default method produces an order with Method sbp, the typed 500, the signed-in
        // account and AutoPayment set.
        JsonObject order = openedOrder(page);
        assertEquals("sbp", order.get("Method").getAsString());
        assertEquals("ivanov", order.get("Account").getAsString());
        assertEquals(500, order.get("Amount").getAsInt());
        assertTrue(order.get("AutoPayment").getAsBoolean());
    }

    @Test
    public void eachValidationShowsOnceAndAnotherAccountAsksFirst() throws Exception {
        PaymentScreen page = openPage("ivanov");
        View pay = page.findViewById(R.id.payment_page_pay_button);
        // Each row holds an amount, an account and the expected toast. A sum of 9 falls below the
        // minimum of 10.
        String[][] cases = {{"", "ivanov", "Пожалуйста, укажите сумму для пополнения"},
                {"500", "", "Пожалуйста, укажите лицевой счет"},
                {"9", "ivanov", "Минимальная сумма для пополнения: 10₽"}};
        for (String[] c : cases) {
            type(page, R.id.payment_sum_to_pay, c[0]);
            type(page, R.id.payment_personal_account, c[1]);
            // Counting toasts before and after shows that each invalid click raises exactly one
            // toast, not a repeat of an earlier one.
            int before = ShadowToast.shownToastCount();
            pay.performClick();
            assertEquals(before + 1, ShadowToast.shownToastCount());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        // An account other than the signed-in login brings up a confirmation dialog, and no order
        // exists until its positive button is pressed.
        type(page, R.id.payment_sum_to_pay, "300");
        type(page, R.id.payment_personal_account, "1001");
        pay.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(server.state.getAsJsonArray("paymentOrders").isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject order = openedOrder(page);
        assertEquals("1001", order.get("Account").getAsString());
        assertEquals(300, order.get("Amount").getAsInt());
    }

    /** A row of the method list: SBP, a divider, each bound card and a divider, then a new card. */
    private static MaterialButton methodRow(PaymentMethodsActivity methods, int index) {
        // getChildAt counts the dividers too, so with ivanov's single bound card, index 2 is that
        // card and index 4 is the new-card row.
        ViewGroup rows = methods.findViewById(R.id.payment_ways_linearLayout);
        return rows.getChildAt(index).findViewById(R.id.payment_method);
    }

    @Test
    public void chosenMethodShowsOnThePageAndPays() throws Exception {
        PaymentScreen page = openPage("ivanov");
        MaterialButton method = page.findViewById(R.id.payment_current_payment_method_button);
        method.performClick();
        PaymentMethodsActivity methods = follow(page, PaymentMethodsActivity.class);
        // The row shows the card's network, masked number and expiry on two lines, while the page
        // button below drops the expiry.
        assertEquals("mir 2200 **** **** 4411\n09/28", methodRow(methods, 2).getText().toString());
        methodRow(methods, 2).performClick();
        // Choosing a row finishes the method list. The page's button changes only after that, so
        // the test waits on its text.
        assertTrue(methods.isFinishing());
        idleUntil(() -> method.getText().toString().startsWith("mir"));
        assertEquals("mir 2200 **** **** 4411", method.getText().toString());
        // With a bound card chosen, the switch that saves auto-payment is disabled.
        assertFalse(page.findViewById(R.id.save_auto_payment_switch).isEnabled());

        page.findViewById(R.id.payment_page_pay_button).performClick();
        awaitToast("Платеж успешно проведен");
        // The card charge is a direct request for the default 1250 rather than a browser order,
        // and the stored balance stays at -350 afterwards.
        assertTrue(server.log.contains("MakePayByBindedCard?accountToAddPayment=ivanov&amountToPay=1250"
                + "&bindedCardAccount=ivanov&bindedCardId=11"));
        assertEquals(-350, server.user("ivanov").get("Balance").getAsInt());
        // a failed charge lets the user pay again
        server.handle("MakePayByBindedCard", request -> null);
        page.findViewById(R.id.payment_page_pay_button).performClick();
        awaitToast("Не удалось отправить запрос, повторите попытку позже");
        assertTrue(page.findViewById(R.id.payment_page_pay_button).isEnabled());

        method.performClick();
        methods = follow(page, PaymentMethodsActivity.class);
        // Index 4 is the new-card row, which pays through a browser order again, this time with
        // Method card.
        methodRow(methods, 4).performClick();
        idleUntil(() -> method.getText().toString().equals("Банковская карта"));
        assertEquals("Банковская карта", method.getText().toString());
        page.findViewById(R.id.payment_page_pay_button).performClick();
        JsonObject order = openedOrder(page);
        assertEquals("card", order.get("Method").getAsString());
        assertEquals(1250, order.get("Amount").getAsInt());
    }

    @Test
    public void autoPaymentSwitchIsSaved() throws Exception {
        PaymentScreen page = openPage("ivanov");
        TextView info = page.findViewById(R.id.autoPayment_info_text);
        assertEquals("Автоплатеж не активен", info.getText().toString());
        page.findViewById(R.id.autoPayment_switch).performClick();
        awaitToast("Изменения сохранены");
        assertTrue(server.log.contains("ChangeAutoPaymentState?state=true&userName=ivanov"));
        // The enabled text is built from the stored AutoPaymentInfo: 900 on day 5, the same values
        // the settings screen opens on later.
        assertEquals("Списываем 900₽ каждое 5 число", info.getText().toString());
        assertTrue(server.user("ivanov").getAsJsonObject("AutoPaymentInfo").get("Enabled").getAsBoolean());

        // petrov has no auto-payment set up, so the switch is disabled and the settings link
        // offers to connect one.
        PaymentScreen petrov = openPage("petrov");
        assertEquals("Автоплатеж не подключен", text(petrov, R.id.autoPayment_info_text));
        assertFalse(petrov.findViewById(R.id.autoPayment_switch).isEnabled());
        assertEquals("Подключить", text(petrov, R.id.autoPayment_settings));
    }

    @Test
    public void updateButtonRedrawsThePaymentTab() throws Exception {
        signIn("ivanov");
        // Here the payment page is a tab of AllObjectsActivity, and its views exist only after
        // that tab is selected and laid out, which is why the test waits.
        ActivityController<AllObjectsActivity> main = Robolectric.buildActivity(AllObjectsActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.all_objects_bottom_menu)).setSelectedItemId(R.id.payment_page);
        idleUntil(() -> main.get().findViewById(R.id.autoPayment_info_text) != null);
        main.get().findViewById(R.id.autoPayment_switch).performClick();
        awaitToast("Изменения сохранены");
        JsonObject autoPayment = server.user("ivanov").getAsJsonObject("AutoPaymentInfo");
        // The stored amount and day change only in server.state, so only a fresh load can show
        // 1500 and 12.
        autoPayment.addProperty("AmountToPay", 1500);
        autoPayment.addProperty("DayToPay", 12);
        main.get().findViewById(R.id.all_objects_update_button).performClick();
        // The null check comes first, so the text helper is never given a missing view while the
        // tab is redrawn.
        idleUntil(() -> main.get().findViewById(R.id.autoPayment_info_text) != null
                && "Списываем 1500₽ каждое 12 число".equals(text(main.get(), R.id.autoPayment_info_text)));
        assertEquals("Списываем 1500₽ каждое 12 число", text(main.get(), R.id.autoPayment_info_text));
    }

    @Test
    public void periodFillsItsAmountAndPays() throws Exception {
        PaymentScreen page = openPage("ivanov");
        page.findViewById(R.id.payment_page_payment_stocks).performClick();
        PaymentStock stock = follow(page, PaymentStock.class);
        assertArrowIsWhite(stock.findViewById(R.id.payment_stock_change_payment_way));
        // The half-year and year buttons fill the amount field with the figure the screen works
        // out for ivanov, 5130 and 9720. The last tap counts, so the year amount is the one
        // ordered.
        stock.findViewById(R.id.payment_stock_half_year_pay_button).performClick();
        assertEquals("5130", text(stock, R.id.payment_stock_amount_to_pay));
        stock.findViewById(R.id.payment_stock_year_pay_button).performClick();
        assertEquals("9720", text(stock, R.id.payment_stock_amount_to_pay));
        stock.findViewById(R.id.payment_stock_continue_button).performClick();
        JsonObject order = openedOrder(stock);
        assertEquals("ivanov", order.get("Account").getAsString());
        assertEquals(9720, order.get("Amount").getAsInt());

        // petrov's balance already covers the period. The amount shows 0, continue refuses, and
        // the order count stays at the one order ivanov's payment made.
        signIn("petrov");
        PaymentStock petrov = Robolectric.buildActivity(PaymentStock.class).setup().get();
        // Continue with no period chosen only shows a toast.
        petrov.findViewById(R.id.payment_stock_continue_button).performClick();
        assertEquals("Пожалуйста, укажите оплачиваемый период выше", ShadowToast.getTextOfLatestToast());
        petrov.findViewById(R.id.payment_stock_half_year_pay_button).performClick();
        assertEquals("0", text(petrov, R.id.payment_stock_amount_to_pay));
        petrov.findViewById(R.id.payment_stock_continue_button).performClick();
        assertEquals("Баланса на вашем лицевом счету уже достаточно для обслуживания на выбранный период",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.state.getAsJsonArray("paymentOrders").size());
    }

    @Test
    public void friendsContactReachesTheManagerAndThePageComesBack() throws Exception {
        PaymentScreen page = openPage("ivanov");
        page.findViewById(R.id.payment_page_invite_a_friend_button).performClick();
        InviteAFriendActivity invite = follow(page, InviteAFriendActivity.class);
        View submit = invite.findViewById(R.id.b_invite_a_friend_submit);
        // The form checks the phone first and then the name, with one toast per click.
        submit.performClick();
        assertEquals("Поле \"Номер телефона\" не может быть пустым", ShadowToast.getTextOfLatestToast());
        type(invite, R.id.et_ivite_a_friend_phone, "+7 900 000-00-07");
        submit.performClick();
        assertEquals("Поле \"Имя\" не может быть пустым", ShadowToast.getTextOfLatestToast());
        type(invite, R.id.et_ivite_a_friend_name, "Сергей");
        submit.performClick();

        awaitToast("Информация успешно отправлена!");
        // The logged request carries the name and phone exactly as typed, along with the signed-in
        // login.
        assertTrue(server.log.contains(
                "SendRecommendedPersonContactToManager?name=Сергей&phoneNumber=+7 900 000-00-07&user=ivanov"));
        // On success the invite screen finishes without starting another, so the payment page
        // underneath shows again.
        assertTrue(invite.isFinishing());
        assertNull(shadowOf(invite).getNextStartedActivity());
    }

    @Test
    public void autoPaymentIsChangedOrAddedByLink() throws Exception {
        PaymentScreen page = openPage("ivanov");
        page.findViewById(R.id.autoPayment_settings).performClick();
        AutoPaymentSettings settings = follow(page, AutoPaymentSettings.class);
        NumberPicker day = settings.findViewById(R.id.day_picker);
        assertEquals("900", text(settings, R.id.auto_payment_amount));
        // The screen opens on the stored amount of 900 and day 5.
        assertEquals(5, day.getValue());
        View save = settings.findViewById(R.id.save_auto_payment_settings);
        // An empty amount is refused with a toast before any request is sent.
        type(settings, R.id.auto_payment_amount, "");
        save.performClick();
        assertEquals("Заполните поле \"Сумма для оплаты\"", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.auto_payment_amount, "1200");
        day.setValue(10);
        save.performClick();
        awaitToast("Изменения сохранены");
        JsonObject autoPayment = server.user("ivanov").getAsJsonObject("AutoPaymentInfo");
        assertEquals(1200, autoPayment.get("AmountToPay").getAsInt());
        assertEquals(10, autoPayment.get("DayToPay").getAsInt());

        // petrov has no auto-payment yet, so saving shows a notice first. Once it is accepted, a
        // browser order of method autoPayment opens with the 600 and day 1 the screen started on.
        signIn("petrov");
        AutoPaymentSettings petrov = Robolectric.buildActivity(AutoPaymentSettings.class).setup().get();
        assertEquals("600", text(petrov, R.id.auto_payment_amount));
        petrov.findViewById(R.id.save_auto_payment_settings).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject order = openedOrder(petrov);
        assertEquals("autoPayment", order.get("Method").getAsString());
        assertEquals(600, order.get("Amount").getAsInt());
        assertEquals(1, order.get("DayToPay").getAsInt());

        // without sign-in info the screen keeps its defaults
        Globals.signInInfo = null;
        // With signInInfo null, the screen shows an amount of 1000 instead of a stored user's
        // value.
        assertEquals("1000", text(Robolectric.buildActivity(AutoPaymentSettings.class).setup().get(), R.id.auto_payment_amount));
    }

    @Test
    public void closedPaymentScreensLetGoAndWithoutASessionThePageOpensTheLogin() {
        signIn("ivanov");
        ActivityController<PaymentScreen> page = Robolectric.buildActivity(PaymentScreen.class).setup();
        page.recreate();
        assertEquals(1, page.get().getSupportFragmentManager().getFragments().size());
        Robolectric.buildActivity(PaymentStock.class).setup().destroy();
        page.destroy();
        assertTrue(noReceiversLeft());

        Globals.signInInfo = null;
        // The SECURON preferences are cleared along with signInInfo so that nothing is left for
        // the page to sign in with, and it starts the login tab screen.
        app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).edit().clear().commit();
        PaymentScreen login = Robolectric.buildActivity(PaymentScreen.class).setup().get();
        assertEquals(LoginTabBar.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boundCardIsListedAndRemoved() throws Exception {
        signIn("ivanov");
        AutoPaymentManageCards cards = Robolectric.buildActivity(AutoPaymentManageCards.class).setup().get();
        ListView list = cards.findViewById(R.id.autopayment_cards);
        // Row 0 is built before deletion. The same adapter object is read again afterwards and
        // must then be empty.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("mir 2200 **** **** 4411", ((TextView) row.findViewById(R.id.autopayment_card_number)).getText().toString());
        // The delete button sends the removal for card id 11, the same id the card charge used in
        // the method test.
        row.findViewById(R.id.autopayment_delete_card).performClick();
        awaitToast("Карта удалена");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(server.log.contains("RemoveBindedCard?bindedCardId=11&userName=ivanov"));
        assertTrue(server.user("ivanov").getAsJsonObject("AutoPaymentInfo").getAsJsonArray("Cards").isEmpty());
    }

    @Test
    public void historyListsTheSeededPayments() throws Exception {
        signIn("ivanov");
        // Going by the code, DetalizationFragment is the activity and
        // com.example.DetalizationActivity is the list fragment inside it.
        DetalizationFragment screen = Robolectric.buildActivity(DetalizationFragment.class).setup().get();
        ListFragment history = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.detalization_fragment);
        assertEquals(com.example.DetalizationActivity.class, history.getClass());
        ListAdapter rows = history.getListAdapter();
        // The adapter is there at once but is filled only after the request, so the test waits for
        // rows.
        idleUntil(() -> rows.getCount() > 0);
        assertEquals(4, rows.getCount());
        assertTrue(server.log.contains("GetPaymentsTable?account=ivanov"));
        // Only the first three of the four seeded rows are compared field by field.
        String[][] expected = {{"Списание", "01.12.2026", "Абонентская плата за декабрь", "900 ₽"},
                {"Поступление", "15.11.2026", "Оплата по СБП", "500 ₽"},
                {"Бонус за оплату", "15.11.2026", "Бонус за оплату через приложение", "50 ₽"}};
        int[] ids = {R.id.detalization_item_type, R.id.detalization_date, R.id.detalization_comment, R.id.detalization_sum};
        for (int i = 0; i < expected.length; i++) {
            View row = rows.getView(i, null, history.getListView());
            for (int j = 0; j < ids.length; j++)
                assertEquals(expected[i][j], ((TextView) row.findViewById(ids[j])).getText().toString());
        }

        // a page that is not the list leaves it empty
        server.handle("GetPaymentsTable", request -> "<html>Ошибка</html>");
        // Background work of AsyncTasks now runs inline, so the single idle below completes the
        // failed load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DetalizationFragment failed = Robolectric.buildActivity(DetalizationFragment.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ListFragment empty = (ListFragment) failed.getSupportFragmentManager().findFragmentById(R.id.detalization_fragment);
        assertEquals(0, empty.getListAdapter().getCount());
    }

    @Test
    public void documentsAreListedAndASigningLinkResent() throws Exception {
        signIn("ivanov");
        // A document not signed yet may come without a signing date.
        server.state.getAsJsonObject("podpislonDocuments").getAsJsonArray("ivanov").get(2).getAsJsonObject().remove("DateSigned");
        PodpislonDocuments documents = Robolectric.buildActivity(PodpislonDocuments.class).setup().get();
        ListView list = documents.findViewById(R.id.podpislon_documents_list_view);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // Three documents: one signed, one sent, and the one whose signing date was removed above.
        assertEquals(3, list.getAdapter().getCount());
        View signed = list.getAdapter().getView(0, null, list);
        View sent = list.getAdapter().getView(1, null, list);
        assertEquals("Подписан", ((TextView) signed.findViewById(R.id.dp_document_status)).getText().toString());
        assertEquals("02.10.26 12:30", ((TextView) signed.findViewById(R.id.dp_document_signed_date)).getText().toString());
        // The resend button of a signed document is disabled.
        assertFalse(signed.findViewById(R.id.dp_get_sign_link).isEnabled());
        assertEquals("dopsoglashenie_1002.pdf", ((TextView) sent.findViewById(R.id.pd_document_name)).getText().toString());
        assertEquals("Отправлен", ((TextView) sent.findViewById(R.id.dp_document_status)).getText().toString());
        // A document not yet signed shows a dash for the date, and the third one, whose field was
        // removed, does too.
        assertEquals("—", ((TextView) sent.findViewById(R.id.dp_document_signed_date)).getText().toString());

        sent.findViewById(R.id.dp_get_sign_link).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the request returns, the confirmation dialog gives way to a result dialog, and the
        // wait is on that change.
        idleUntil(() -> ShadowDialog.getLatestDialog() != ask);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Сообщение со ссылкой отправлено на номер +70000000001. Отправитель Podpislon", message.getText().toString());
        // The resend request names the document by id 502.
        assertTrue(server.log.contains("ResendSignLink?documentId=502"));

        View unsigned = list.getAdapter().getView(2, null, list);
        assertEquals("—", ((TextView) unsigned.findViewById(R.id.dp_document_signed_date)).getText().toString());
        // The third document uses the same confirmation, but its request ends in the limit toast
        // instead of a dialog.
        unsigned.findViewById(R.id.dp_get_sign_link).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Исчерпан лимит по отправке ссылки");
    }
}
