package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.securonapp.helpers.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends AppTestBase {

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
        idleUntil(() -> shadow.peekNextStartedActivity() != null);

        Intent next = shadow.getNextStartedActivity();
        assertEquals(AllObjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ivanov", Globals.USERNAME);
        assertEquals("ivanov", app.getSharedPreferences("SECURON", Context.MODE_PRIVATE)
                .getString("SECURON_APP_USERNAME", ""));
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
        LoginTabBar activity = typeAndLogin("", "secret1");
        assertEquals("Заполните поле \"Пользователь\"", error(activity).getText().toString());

        activity = typeAndLogin("ivanov", "");
        assertEquals("Заполните поле \"Пароль\"", error(activity).getText().toString());

        LoginTabBar refused = typeAndLogin("ivanov", "wrong");
        idleUntil(() -> error(refused).getText().toString().startsWith("Неверное"));
        assertEquals("Неверное имя пользователя или пароль", error(refused).getText().toString());
        assertEquals(1f, error(refused).getAlpha(), 0f);
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals("", app.getSharedPreferences("SECURON", Context.MODE_PRIVATE)
                .getString("SECURON_APP_DATA", ""));
    }

    @Test
    public void savedSessionOpensTheObjectsAtOnce() {
        signIn("ivanov");
        Globals.signInInfo = null;
        LoginTabBar activity = Robolectric.buildActivity(LoginTabBar.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AllObjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ivanov", Globals.USERNAME);
    }
}
