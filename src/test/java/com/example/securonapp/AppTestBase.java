package com.example.securonapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkDispatcher;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.stub.StandInServer;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for each test: a fresh stand-in server that Globals points at, Firebase
 * initialised, and no saved session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        server = StandInServer.start();
        Globals.signInInfo = null;
        Globals.SIGNININFO_CORRUPT = false;
        Globals.USERNAME = "";
        // Screens that a test leaves open keep their local receivers: a fresh manager per test
        // keeps an earlier test's screens from waking.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nor are earlier tests' activities destroyed: a night mode change must not recreate them.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it). */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the stand-in has served that request ("name?key=value&…", keys sorted). */
    protected boolean logged(String entry) {
        synchronized (server.log) {
            return server.log.contains(entry);
        }
    }

    /** Whether the stand-in has served a request starting so. */
    protected boolean loggedAny(String prefix) {
        synchronized (server.log) {
            return server.log.stream().anyMatch(entry -> entry.startsWith(prefix));
        }
    }

    /** Whether no screen holds a local receiver any more. */
    protected boolean noReceiversLeft() {
        return ReflectionHelpers.<Map<?, ?>>getField(LocalBroadcastManager.getInstance(app), "mReceivers").isEmpty();
    }

    /** Volley's network threads running now: each request queue that is not stopped has its own. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Signs ivanov in and selects his object at that index, as the objects list does. */
    protected void selectObject(int index) {
        signIn("ivanov");
        Globals.CURRENT_OBJECT_INDEX_SELECTED = index;
        Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(index);
    }

    /** A session saved as the login screen saves it, for tests that start behind the login. */
    protected SignInInfo signIn(String userName) {
        String answer = server.signInInfo(server.user(userName)).replace("{base}", server.base());
        app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).edit()
                .putString("SECURON_APP_DATA", answer)
                .putString("SECURON_APP_USERNAME", userName)
                .putString("SECURON_APP_PASSWORD", server.user(userName).get("Password").getAsString())
                .commit();
        Globals.signInInfo = new Gson().fromJson(answer, SignInInfo.class);
        Globals.USERNAME = userName;
        return Globals.signInInfo;
    }
}
