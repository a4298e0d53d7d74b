package com.example.securonapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.securonapp.LoginTabBar;
import com.example.securonapp.R;
import com.example.securonapp.stub.StandInServer;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays Android. It does the host's part (the stand-in server, Globals
 * pointed at it, Firebase), launches the app's launcher activity, and writes a picture of the
 * screen to target/start/login.png and the texts shown to the console. Given -Duser=… -Dpassword=…,
 * it then logs in as a user does and shows the next screen (target/start/home.png).
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Duser=ivanov -Dpassword=secret1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // setup() drives the activity through onResume, so whatever it uses from the server or
        // Firebase must already exist; visible() attaches the window, which gives the decor view
        // the size that show() needs.
        LoginTabBar activity = Robolectric.buildActivity(LoginTabBar.class).setup().visible().get();

        System.out.println("Stand-in server: " + server.base());
        show(activity, "login");

        String user = System.getProperty("user"), password = System.getProperty("password");
        if (user != null && password != null) {
            ((EditText) activity.findViewById(R.id.et_main_user)).setText(user);
            ((EditText) activity.findViewById(R.id.ed_main_password)).setText(password);
            activity.findViewById(R.id.b_main_login).performClick();
            Intent next = null;
            // Polls for up to 200 rounds. Each round runs the main looper's queued tasks, then
            // sleeps 25 ms so background replies can arrive. That is at most about 5 s of sleeping
            // before the login counts as failed.
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
                next = shadowOf(activity).getNextStartedActivity();
            }
            // No activity started, so the login screen is captured again under the same name. This
            // replaces the first login.png with whatever the failed attempt left on screen.
            if (next == null) {
                show(activity, "login");
            } else {
                // The next activity is built from the class named in the intent's component and is
                // handed that intent, so its extras reach it.
                Activity home = Robolectric.buildActivity((Class<? extends Activity>)
                        Class.forName(next.getComponent().getClassName()), next).setup().visible().get();
                // Runs the tasks the new activity posted during setup before it is drawn.
                shadowOf(Looper.getMainLooper()).idle();
                show(home, "home");
            }
        }
        server.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with w360dp-h640dp at xhdpi (2 px per
        // dp) that is 720 by 1280 pixels, and a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
        printTexts(screen);
    }

    /**
     * isShown() also checks the ancestors' visibility, so hidden branches print nothing; EditTexts
     * and Buttons are TextViews, so field contents and button labels are printed too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field prints its hint in brackets instead, and a view with neither text nor
            // hint prints nothing.
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
