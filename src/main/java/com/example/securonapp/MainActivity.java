/*
 * A login fragment that either restores a saved sign-in result from the app's private preferences
 * and opens the objects screen, or shows a username/password form that posts to the server's
 * checkuser endpoint. A successful reply is stored raw with the credentials, and a local
 * "goToHomeScreen" broadcast is sent. A failed reply or network error shows the error label.
 * Globals holds the state shared with other screens: the parsed sign-in info, the username, the
 * Firebase device token and the corrupt-data flag that forces a fresh login. A local
 * "authDataChanged" broadcast refills the form from the stored credentials.
 */
package com.example.securonapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends Fragment{
    /**
     * Set from the container in onCreateView; the receiver falls back to the application context
     * only if it is still null.
     */
    Context currentContext;
    private TextView errorText;
    private EditText userName, password;
    private Button loginButton;
    TextView recoveryAccess, newClientButton;
    /**
     * Stays empty until the Firebase token callback succeeds, so a login sent earlier posts an
     * empty deviceToken.
     */
    String deviceToken = "";
    /**
     * Its showing flag is checked before each show, so the prefill click and the auto-login path
     * in one onCreateView do not open two dialogs.
     */
    LoadingSpinner spinner;
    SharedPreferences sharedPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);

        // Relies on container being non-null, since its context is read here.
        currentContext = container.getContext();
        recoveryAccess = view.findViewById(R.id.main_view_recovery_access_label);
        newClientButton = view.findViewById(R.id.main_view_new_client_button);
        loginButton = view.findViewById(R.id.b_main_login);
        userName = view.findViewById(R.id.et_main_user);
        password = view.findViewById(R.id.ed_main_password);
        errorText = view.findViewById(R.id.tv_main_error);
        sharedPrefs = currentContext.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
        spinner = new LoadingSpinner(getActivity());

        // The default of 1 is incremented before saving, so the first stored value is 2: absent
        // gives 1, then 2 is saved, and the next open saves 3.
        int appOpenedCount = sharedPrefs.getInt("app_opened_count", 1);
        appOpenedCount++;
        sharedPrefs.edit().putInt("app_opened_count", appOpenedCount).apply();

        // Registered before any auto-login, so a credentials change announced while this screen
        // exists rewrites the form fields.
        LocalBroadcastManager.getInstance(currentContext).registerReceiver(authDataChangedReceiver,
                new IntentFilter("authDataChanged"));

        recoveryAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RecoveryAccess.class);
                startActivity(intent);
            }
        });
        newClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                startActivity(intent);
            }
        });

        // The token arrives asynchronously and only the success case is handled; on failure
        // deviceToken and Globals.DEVICE_TOKEN keep their previous values.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        deviceToken = token;
                        Globals.DEVICE_TOKEN = token;
                        System.out.println("TokenSaved!");
                    }
                });

        // An empty default means no stored reply; any non-empty value is taken as an earlier
        // successful checkuser response.
        String savedSignInInfo = sharedPrefs.getString("SECURON_APP_DATA", "");
        if (savedSignInInfo.equals("") || Globals.SIGNININFO_CORRUPT){ //first launch or data corrupted
            // The string "null", not Java null, marks a missing credential; both must differ from
            // it for the form to be prefilled and auto-submitted.
            String userNameStr = sharedPrefs.getString("SECURON_APP_USERNAME", "null");
            String userPasswordStr = sharedPrefs.getString("SECURON_APP_PASSWORD", "null");
            // When nothing is stored, Globals.USERNAME becomes the literal text "null" until a
            // login succeeds.
            Globals.USERNAME = userNameStr;

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Objects.isNull exists only from API 24, so older devices skip hiding the
                    // keyboard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        if (!Objects.isNull(requireActivity().getCurrentFocus()))
                            ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                    Objects.requireNonNull(requireActivity().getCurrentFocus()).getWindowToken(), 0);
                    }

                    // The username is checked before the password, and only for emptiness; each
                    // failure shows its message by raising alpha to 1 and returns before any
                    // request.
                    if (userName.getText().toString().length() == 0){
                        errorText.setText("Заполните поле \"Пользователь\"");
                        errorText.setAlpha(1);
                        return;
                    }

                    if (password.getText().toString().length() == 0){
                        errorText.setText("Заполните поле \"Пароль\"");
                        errorText.setAlpha(1);
                        return;
                    }

                    // Alpha 0 hides the error label without changing the layout.
                    errorText.setAlpha(0);
                    if (!spinner.showing)
                        spinner.ShowDialog();
                    login();
                }
            });

            // performClick runs the same validation, spinner and login() as a real tap,
            // synchronously, before the auto-login check below.
            if (!userPasswordStr.equals("null") && !userNameStr.equals("null")){
                userName.setText(userNameStr);
                password.setText(userPasswordStr);
                loginButton.performClick();
            }

            // The launching activity can ask for a login through this extra; SIGNININFO_CORRUPT
            // forces one even without it.
            boolean needToAutoLogin = requireActivity().getIntent().getBooleanExtra("IS_NEED_TO_AUTO_LOG_IN", false);
            Log.e("IS_NEED_TO_AUTO_LOG_IN", String.valueOf(needToAutoLogin));
            // the tap above, with stored credentials, has already sent the login and shown the spinner
            if ((needToAutoLogin || Globals.SIGNININFO_CORRUPT) && !spinner.showing) {
                spinner.ShowDialog();
                login();
            }
        }
        else{ //saved and valid sign-in data, open the objects screen for this account type
            // The parsed reply becomes the shared Globals.signInInfo read by later screens, and
            // its UserName replaces Globals.USERNAME.
            Globals.signInInfo = new Gson().fromJson(savedSignInInfo, SignInInfo.class);
            Intent intent = new Intent(getActivity(), AllObjectsActivity.class);
            if (Globals.signInInfo.AlarmAccount)
                intent = new Intent(getActivity(), AlarmUserActivity.class);
            Globals.USERNAME = Globals.signInInfo.UserName;
            // The extra is added whichever of the two screens was chosen.
            intent.putExtra("isNeedToUpdate", true);
            startActivity(intent);
        }

        return view;
    }

    void login(){
        // A new Volley request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(requireActivity());
        String url = Globals.MAIN_DOMAIN + "checkuser";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                // The corrupt flag is cleared on every server reply, success or error, and also on
                // a network error below, so a later onCreateView does not force another login
                // unless something sets it again.
                Globals.SIGNININFO_CORRUPT = false;
                Globals.signInInfo = gson.fromJson(response, SignInInfo.class);
                // ErrorCode 0 is success; any other value shows the server's ErrorText and keeps
                // the user on the form.
                if (Globals.signInInfo.ErrorCode == 0){
                    //save signInInfo to SharedPreferences
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("SECURON", Context.MODE_PRIVATE);
                    // Credentials are rewritten only when they changed; the "null" default makes
                    // the first successful login write both.
                    String oldUserNameStr = sharedPrefs.getString("SECURON_APP_USERNAME", "null");
                    String oldUserPasswordStr = sharedPrefs.getString("SECURON_APP_PASSWORD", "null");
                    Globals.USERNAME = userName.getText().toString();

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // The whole raw response is stored; onCreateView reads this key to skip the
                    // form on the next launch.
                    editor.putString("SECURON_APP_DATA", response);
                    if (!oldUserNameStr.equals(userName.getText().toString()))
                        editor.putString("SECURON_APP_USERNAME", userName.getText().toString());
                    if (!oldUserPasswordStr.equals(password.getText().toString()))
                        editor.putString("SECURON_APP_PASSWORD", password.getText().toString());
                    editor.apply();

                    spinner.DismissDialog();
                    // Navigation is left to whatever receiver listens for "goToHomeScreen"; this
                    // fragment starts no activity on success.
                    Intent intent = new Intent("goToHomeScreen");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                else {
                    errorText.setText(Globals.signInInfo.ErrorText);
                    errorText.setAlpha(1);
                    spinner.DismissDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Globals.SIGNININFO_CORRUPT = false;
                errorText.setText("Произошла ошибка при попытке входа. Повторите попытку через несколько минут");
                errorText.setAlpha(1);
                spinner.DismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> data = new HashMap<>();
                data.put("userName", userName.getText().toString());
                data.put("password", password.getText().toString());
                data.put("platform", "android");
                // May still be empty if the Firebase token request has not completed.
                data.put("deviceToken", deviceToken);
                return data;
            }
        };
        stringRequest.setRetryPolicy(Globals.DEFAULT_VOLLEY_RETRY_POLICY);
        queue.add(stringRequest);
    }

    private BroadcastReceiver authDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver can run before these fields are set; it then uses the application
            // context and the same preferences file.
            if (currentContext == null) {
                currentContext = context.getApplicationContext();
            }

            if (sharedPrefs == null){
                sharedPrefs = currentContext.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
            }

            // Here the default is empty rather than "null", so missing credentials clear the
            // fields.
            userName.setText(sharedPrefs.getString("SECURON_APP_USERNAME", ""));
            password.setText(sharedPrefs.getString("SECURON_APP_PASSWORD", ""));
        }
    };
}
