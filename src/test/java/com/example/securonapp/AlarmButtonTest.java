/*
 * Robolectric tests of the alarm button screens against a local test server. Each test selects an
 * object of the test user, starts AlarmButtonEnabled, AlarmButtonDisabled or
 * ShakeAlarmButtonActivity, and drives its views. It then checks the screen text, the toasts, the
 * requests the server logged and the state the server kept. Object index 0 is account 1001, which
 * has the option; index 1 is account 1002, which offers it for 150; index 2 cannot have it.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.example.securonapp.classes.EventsArchive;
import com.example.securonapp.classes.SignInInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class AlarmButtonTest extends AppTestBase {

    /** The newest event that the next checkuser answers. */
    private EventsArchive newestEvent() {
        // Parses the sign-in answer the server would give now and takes its first event, which is
        // the one an alarm just recorded.
        return new Gson().fromJson(server.signInInfo(server.user("ivanov")), SignInInfo.class).Events.get(0);
    }

    @Test
    public void longPressSendsTheAlarmForTheObject() throws Exception {
        selectObject(0);
        AlarmButtonEnabled activity = Robolectric.buildActivity(AlarmButtonEnabled.class).setup().get();
        TextView text = activity.findViewById(R.id.alarm_button_enabled_alarm_text);
        activity.findViewById(R.id.alarm_button_enabled_alarm_button).performLongClick();
        // Waits on the text prefix, because the Volley answer is delivered only when idleUntil
        // runs the main looper.
        idleUntil(() -> text.getText().toString().startsWith("СИГНАЛ"));

        assertEquals("СИГНАЛ ОТПРАВЛЕН.\nМЫ СКОРО ПРИЕДЕМ.", text.getText().toString());
        // Log entries hold the request name and its key=value pairs, so this checks the exact
        // account that was sent.
        assertTrue(logged("SendAlarmButton?account=1001"));
        EventsArchive event = newestEvent();
        assertEquals("1001", event.Account);
        assertEquals("Тревожная кнопка", event.EventString);
        // The recorded event must carry today's date in dd.MM.yyyy form.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), event.Date);
    }

    @Test
    public void requestTheOptionFromAChosenDate() throws Exception {
        selectObject(1);
        AlarmButtonDisabled activity = Robolectric.buildActivity(AlarmButtonDisabled.class).setup().get();
        // The price comes from an asynchronous request. Waiting for it keeps the later request
        // from going out before the amount is known.
        idleUntil(() -> activity.alarmButtonAmount == 150);
        assertEquals(150, activity.alarmButtonAmount);

        DatePicker picker = activity.findViewById(R.id.dp_enable_alarm_button_from);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months are zero-based, hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        // Yesterday is refused: the picker stays on today.
        assertEquals(LocalDate.now().getDayOfMonth(), picker.getDayOfMonth()); // no past dates
        LocalDate from = LocalDate.now().plusDays(10);
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        activity.findViewById(R.id.request_to_enable_alarm_button).performClick();
        // Any toast, success or failure, marks the end of the request.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        String date = from.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(logged("SendRequestToEnableAlarmButton?account=1002&amount=150&dateFrom=" + date));
        assertEquals("Запрос на подключение успешно отправлен. Наши операторы свяжутся с вами в ближайшее время",
                ShadowToast.getTextOfLatestToast());
        // The server also stores the request, and its first entry must hold the same account and
        // start date.
        JsonObject request = server.state.getAsJsonArray("alarmButtonRequests").get(0).getAsJsonObject();
        assertEquals("1002", request.get("Account").getAsString());
        assertEquals(date, request.get("DateFrom").getAsString());
    }

    @Test
    public void anObjectThatCantHaveTheOptionIsRefused() throws Exception {
        selectObject(2);
        AlarmButtonDisabled activity = Robolectric.buildActivity(AlarmButtonDisabled.class).setup().get();
        Button button = activity.findViewById(R.id.request_to_enable_alarm_button);
        // The button turns disabled once the server answer says the option is impossible for this
        // object.
        idleUntil(() -> !button.isEnabled());
        assertEquals("Невозможно подключить опцию", button.getText().toString());

        // A count that comes with a trailing newline is read all the same.
        selectObject(1);
        // The handler is replaced before the screen starts, so this screen's price request gets
        // the text with a newline.
        server.handle("GetAmountOfAlarmButton", request -> "150\n");
        AlarmButtonDisabled other = Robolectric.buildActivity(AlarmButtonDisabled.class).setup().get();
        idleUntil(() -> other.alarmButtonAmount == 150);
        assertEquals(150, other.alarmButtonAmount);
    }

    @Test
    public void withoutTheServerNeitherTheAlarmNorTheRequestIsShownAsSent() throws Exception {
        selectObject(1);
        AlarmButtonDisabled request = Robolectric.buildActivity(AlarmButtonDisabled.class).setup().get();
        idleUntil(() -> request.alarmButtonAmount == 150);
        // The server is stopped only after the price has arrived, so only the submit request and
        // the alarm request fail.
        server.stop();
        request.findViewById(R.id.request_to_enable_alarm_button).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось отправить запрос, повторите попытку позже", ShadowToast.getTextOfLatestToast());

        // The toast is cleared so that the second wait sees the alarm screen's toast, not the
        // first one.
        ShadowToast.reset();
        selectObject(0);
        AlarmButtonEnabled alarm = Robolectric.buildActivity(AlarmButtonEnabled.class).setup().get();
        alarm.findViewById(R.id.alarm_button_enabled_alarm_button).performLongClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось отправить запрос, повторите попытку позже", ShadowToast.getTextOfLatestToast());
        assertFalse(((TextView) alarm.findViewById(R.id.alarm_button_enabled_alarm_text)).getText().toString()
                .startsWith("СИГНАЛ"));
    }

    @Test
    public void shakeGridSendsTheAlarmForOneObject() throws Exception {
        signIn("ivanov");
        ShakeAlarmButtonActivity activity = Robolectric.buildActivity(ShakeAlarmButtonActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.shake_alarm_grid_view);
        // The grid shows one cell per object; four children mean the list is loaded.
        idleUntil(() -> grid.getChildCount() == 4);

        View withOption = grid.getChildAt(0);
        View without = grid.getChildAt(1);
        TextView hint = withOption.findViewById(R.id.shake_alarm_item_hint);
        assertEquals("1001", ((TextView) withOption.findViewById(R.id.shake_alarm_item_account)).getText().toString());
        assertEquals("Зажмите ячейку на несколько секунд", hint.getText().toString());
        assertEquals("Тревожная кнопка не подключена",
                ((TextView) without.findViewById(R.id.shake_alarm_item_hint)).getText().toString());

        // The cell without the option is pressed first. It must send nothing, so only account 1001
        // appears in the log.
        without.performLongClick();
        withOption.performLongClick();
        idleUntil(() -> hint.getText().toString().equals("Сигнал отправлен"));
        assertFalse(logged("SendAlarmButton?account=1002"));
        assertEquals("Сигнал отправлен", hint.getText().toString());
        assertEquals("Сигнал отправлен! Мы скоро приедем", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("SendAlarmButton?account=1001"));
        assertEquals("1001", newestEvent().Account);
        assertEquals("Тревожная кнопка", newestEvent().EventString);
    }
}
