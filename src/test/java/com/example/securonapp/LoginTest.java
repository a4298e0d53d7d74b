/*
 * Drives the login screen, LoginTabBar, under Robolectric and checks what each sign-in outcome
 * leaves behind: the next started activity, the Globals session fields, the "SECURON" shared
 * preferences and, for refreshes, the stopRefreshing local broadcast and a toast. Every test
 * builds a fresh activity, and results that arrive later are awaited with idleUntil from
 * AppTestBase before any assertion. The inherited server object is changed per test, by editing a
 * user or replacing its checkuser handler, and its request log is counted.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.securonapp.helpers.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * Builds and sets up a new LoginTabBar, types both fields and clicks login, then returns
     * without waiting. Errors for empty fields are already shown on return, but callers must idle
     * themselves for any answer from the server.
     */
    private LoginTabBar typeAndLogin(String user, String password) throws Exception {
        LoginTabBar activity = Robolectric.buildActivity(LoginTabBar.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_main_user)).setText(user);
        ((EditText) activity.findViewById(R.id.ed_main_password)).setText(password);
        activity.findViewById(R.id.b_main_login).performClick();
        return activity;
    }

    private TextView error(LoginTabBar activity) {
        return activity.findViewById(R.id.tv_main_error);
    }

    @Test
    public void rightPasswordSavesTheSessionAndOpensTheObjects() throws Exception {
        LoginTabBar activity = typeAndLogin("ivanov", "secret1");
        ShadowActivity shadow = shadowOf(activity);
        // Login completes later, so wait until a start is queued; peek leaves the intent in place
        // for getNextStartedActivity below.
        idleUntil(() -> shadow.peekNextStartedActivity() != null);

        Intent next = shadow.getNextStartedActivity();
        assertEquals(AllObjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ivanov", Globals.USERNAME);
        assertEquals("ivanov", app.getSharedPreferences("SECURON", Context.MODE_PRIVATE)
                .getString("SECURON_APP_USERNAME", ""));
        // The whole sign-in info is kept in Globals, here the four accounts of ivanov.
        assertEquals(4, Globals.signInInfo.AccountInfos.size());
    }

    @Test
    public void alarmAccountOpensItsOwnHomeScreen() throws Exception {
        LoginTabBar activity = typeAndLogin("a1001", "child1");
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(AlarmUserActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirErrors() throws Exception {
        // Each call builds a new activity, so an error shown by an earlier attempt cannot leak
        // into the next check.
        LoginTabBar activity = typeAndLogin("", "secret1");
        assertEquals("Заполните поле \"Пользователь\"", error(activity).getText().toString());

        activity = typeAndLogin("ivanov", "");
        assertEquals("Заполните поле \"Пароль\"", error(activity).getText().toString());

        // Kept in its own variable that is never reassigned, because the lambda given to idleUntil
        // captures it.
        LoginTabBar refused = typeAndLogin("ivanov", "wrong");
        idleUntil(() -> error(refused).getText().toString().startsWith("Неверное"));
        assertEquals("Неверное имя пользователя или пароль", error(refused).getText().toString());
        // The error view must also be fully opaque, not merely holding the text.
        assertEquals(1f, error(refused).getAlpha(), 0f);
        assertNull(shadowOf(refused).getNextStartedActivity());
        // A refused login saves no session data; the empty string is only the default returned for
        // a missing key.
        assertEquals("", app.getSharedPreferences("SECURON", Context.MODE_PRIVATE)
                .getString("SECURON_APP_DATA", ""));
    }

    @Test
    public void storedCredentialsAreSentOnceWhenAutoLoginIsAsked() throws Exception {
        // commit writes synchronously, so the stored credentials are present before the activity
        // reads them during setup.
        app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).edit()
                .putString("SECURON_APP_USERNAME", "ivanov").putString("SECURON_APP_PASSWORD", "secret1").commit();
        LoginTabBar activity = Robolectric.buildActivity(LoginTabBar.class,
                new Intent(app, LoginTabBar.class).putExtra("IS_NEED_TO_AUTO_LOG_IN", true)).setup().get();
        // After the first start, sleep and idle once more so that a second checkuser request, if
        // one were sent late, would reach the log before counting.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The log is read under its own lock because requests may be logged from another thread.
        synchronized (server.log) {
            assertEquals(1, server.log.stream().filter(entry -> entry.startsWith("checkuser")).count());
        }
    }

    @Test
    public void refreshAnsweredWithARefusalOrAnErrorPageKeepsTheSession() throws Exception {
        signIn("ivanov");
        // Snapshot of the saved session; each failed refresh must leave it byte for byte
        // unchanged.
        String saved = app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).getString("SECURON_APP_DATA", "");
        // A one-element array lets the anonymous receiver increment a counter held by the test
        // method.
        int[] stops = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops[0]++;
            }
        }, new IntentFilter("stopRefreshing"));
        // Changing the password on the server makes the first refresh a refusal of the stored
        // credentials.
        server.user("ivanov").addProperty("Password", "changed-elsewhere");
        for (int i = 1; i <= 2; i++) {
            Globals.updateGlobalData(app);
            // Copy of i, because the lambda below needs a variable that is never reassigned.
            int stopsNow = i;
            idleUntil(() -> stops[0] == stopsNow);
            assertEquals(i, stops[0]);
            assertEquals("Не удалось обновить данные, повторите попытку позже", ShadowToast.getTextOfLatestToast());
            assertEquals(4, Globals.signInInfo.AccountInfos.size());
            assertEquals(saved, app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).getString("SECURON_APP_DATA", ""));
            // For the second pass, checkuser answers with an HTML page instead, which covers the
            // error-page case.
            server.handle("checkuser", request -> "<html>Service unavailable</html>");
        }
    }

    @Test
    public void savedSessionOpensTheObjectsAtOnce() {
        signIn("ivanov");
        // Drops the in-memory session, so only what signIn persisted can restore it; the start
        // happens during setup, with no click and no idling.
        Globals.signInInfo = null;
        LoginTabBar activity = Robolectric.buildActivity(LoginTabBar.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AllObjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ivanov", Globals.USERNAME);
    }
}
