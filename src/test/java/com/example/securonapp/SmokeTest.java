package com.example.securonapp;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        com.google.firebase.FirebaseApp.initializeApp(org.robolectric.RuntimeEnvironment.getApplication());
        LoginTabBar a = Robolectric.buildActivity(LoginTabBar.class).setup().get();
        assertNotNull(a.findViewById(R.id.b_main_login));
    }
}
