/*
 * Keeps app-wide static state and helpers: server base addresses, the signed-in user's data,
 * payment and selection values, and a Volley retry policy. Sign-in data moves through one shared
 * field and one preference entry. signInInfoCorrupt fills signInInfo from the cached JSON under
 * SECURON_APP_DATA. updateGlobalData posts the stored credentials to the server, replaces
 * signInInfo and that entry on success, then sends local broadcasts so screens reload. The other
 * helpers read a theme color, decide whether to show a time-limited banner from an open counter,
 * and check whether notifications are enabled.
 */
package com.example.securonapp.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.classes.UriParameterClass;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Globals {

    /**
     * Request addresses are built by plain concatenation, as in MAIN_DOMAIN + "checkuser", so this
     * base must keep its trailing slash.
     */
    public static String MAIN_DOMAIN = "https://my.vendor.example/mobileapp/";
    public static String HIKVISION_API_IP = "https://hikvisionapi.vendor.example/";
    public static String DEVICE_TOKEN = "";
    /**
     * Null until signInInfoCorrupt loads it from preferences or updateGlobalData receives a reply
     * with ErrorCode 0; both methods write it.
     */
    public static SignInInfo signInInfo;
    public static Boolean isNeedToRefreshData = false;
    public static boolean appInFront = true;
    public static int PASSWORD_RECOVERY_COUNT = 0;
    public static String CURRENT_AMOUNT_TO_PAY = "";
    public static boolean CURRENT_PAYMENT_METHOD_IS_SBP = true;
    public static int CURRENT_PAYMENT_METHOD_ID = 1000;

    public static AccountInfo CURRENT_OBJECT_SELECTED = null;
    public static int CURRENT_OBJECT_INDEX_SELECTED = 0;

    //взял ли пользователь нужный объект по намерению или по умолчанию
    public static boolean WAS_OBJECT_INTENT = false;

    //настройки VOLLEY RETRY POLICY для того, чтобы запрос уходил лишь единожды
    public static DefaultRetryPolicy DEFAULT_VOLLEY_RETRY_POLICY = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    //имя пользователя
    public static String USERNAME = "";

    public static Resources.Theme GLOBAL_THEME;

    /**
     * Создание урла для запросов инфы
     * @return урл, сгенерированный по параметрам
     */
    public URL CreateUrl(String address, List<UriParameterClass> params){
        // Unlike the other helpers this is an instance method and needs a Globals object. Only the
        // path is set, with no scheme or authority, so address must already be a full absolute
        // address. appendQueryParameter encodes each name and value, and an empty params list adds
        // no query.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(address);
        for (UriParameterClass upc : params){
            uriBuilder.appendQueryParameter(upc.parameterName, upc.parameterValue);
        }
        Uri uri = uriBuilder.build();

        Log.i("CREATEURL_URI", uri.toString());
        URL returnUrl = null;
        try {
            // The URL constructor needs a protocol. A relative address "a/b" with one parameter
            // x=1 gives "a/b?x=1", which throws MalformedURLException, so the method returns null
            // and callers must check for it.
            returnUrl = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return returnUrl;
    }

    //признак того, что данные входа отсутствуют или повреждены
    public static Boolean SIGNININFO_CORRUPT = false;

    /**
     * проверка залогинился или нет
     * @param currentContext контекст, в котором вызывается проверка ответа
     * @return не залогинился => true
     */
    public static Boolean signInInfoCorrupt(Context currentContext){
        // An in-memory signInInfo ends the check at once, so preferences are read only until the
        // first successful load.
        if(signInInfo != null)return false;
        SharedPreferences sPrefs = currentContext.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key yields the empty default, which counts as not signed in.
        String response = sPrefs.getString("SECURON_APP_DATA", "");
        if(response.equals("")) {
            Globals.SIGNININFO_CORRUPT = true;
            return true;
        }
        else{
            try {
                //пробуем получить объект из полученой строки
                SignInInfo temp = gson.fromJson(response, SignInInfo.class);
                // A stored reply with a non-zero ErrorCode is treated like no data, and a null
                // parse result is rejected too. SIGNININFO_CORRUPT is only set to true in this
                // method and never cleared.
                if(temp == null || temp.ErrorCode != 0) {
                    Globals.SIGNININFO_CORRUPT = true;
                    return true;
                }
                // Cached here so later calls return at the first check without parsing again.
                signInInfo = temp;
            }catch (Exception e){
                Globals.SIGNININFO_CORRUPT = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Обновление данных о пользователе и отправка соответствующих сообщений
     */
    public static void updateGlobalData(Context context){
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences("SECURON", Context.MODE_PRIVATE);

            // POST whose form body comes from getParams below; MAIN_DOMAIN plus "checkuser" forms
            // the endpoint.
            StringRequest request = new StringRequest(Request.Method.POST, MAIN_DOMAIN+"checkuser",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Stays null when the body is not valid JSON, which sends control to
                            // the failure branch below.
                            SignInInfo answer = null;
                            try {
                                answer = new Gson().fromJson(response, SignInInfo.class);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            //не данные входа (страница ошибки, отказ по паролю): обновление не удалось, данные остаются
                            if (answer == null || answer.ErrorCode != 0) {
                                Toast.makeText(context, "Не удалось обновить данные, повторите попытку позже", Toast.LENGTH_LONG).show();
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stopRefreshing"));
                                return;
                            }
                            // Memory is updated before the broadcasts so receivers reading
                            // signInInfo see the new data. The raw body is saved under the key
                            // signInInfoCorrupt reads, so it can be restored when signInInfo is
                            // null again.
                            signInInfo = answer;
                            SharedPreferences.Editor e = sharedPrefs.edit();
                            e.putString("SECURON_APP_DATA", response);
                            e.apply();
                            //обновление фрагментов
                            Intent eventIntent = new Intent("eventsBroadcaster");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(eventIntent);

                            Intent galleryIntent = new Intent("galleryBroadcaster");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(galleryIntent);

                            Intent objectIntent = new Intent("objectsBroadcaster");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(objectIntent);

                            //сообщаем об окончании обновления
                            Intent stopRefreshing = new Intent("stopRefreshing");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(stopRefreshing);

                            Intent oneAccountEventsIntent = new Intent("oneAccountEventsBroadcast");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(oneAccountEventsIntent);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a request error, signInInfo and the stored data are left
                            // unchanged.
                            Toast.makeText(context, "Не удалось обновить данные, повторите попытку позже", Toast.LENGTH_LONG).show();
                            //сообщаем об окончании обновления
                            Intent stopRefreshing = new Intent("stopRefreshing");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(stopRefreshing);
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() {
                    // Credentials are read from preferences each time the body is built. Missing
                    // entries default to empty strings, except the password, which defaults to the
                    // literal text "null".
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("userName", sharedPrefs.getString("SECURON_APP_USERNAME", ""));
                    params.put("password", sharedPrefs.getString("SECURON_APP_PASSWORD", "null"));
                    params.put("platform", "android");
                    params.put("deviceToken", sharedPrefs.getString("SECURON_APP_TOKEN", ""));

                    return params;
                }
            };
            request.setRetryPolicy(DEFAULT_VOLLEY_RETRY_POLICY);
            requestQueue.add(request);
    }

    /**
     * трансформация значения атрибута в id цвета.
     *
     * @param context - контекст для получения текущей темы.
     * @param attr - ид атрибута, на который хочется получить цвет.
     * @return значение цвета из текущей темы
     */
    public static int attrToColorId(Context context, int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // resolveAttribute follows references because its third argument is true. Its boolean
        // result is ignored, so an unknown attribute leaves data at its default 0, which is
        // returned as the color.
        theme.resolveAttribute(attr, typedValue, true);
        int color = typedValue.data;

        return color;
    }

    /**
     * Нужно ли отображать рекламный банер (каждое 30-е открытие приложения в заданный период)
     */
    public static Boolean needToShowSaleBanner(Context currentContext){
        SharedPreferences sharedPreferences = currentContext.getSharedPreferences("SECURON", Context.MODE_PRIVATE);

        // A missing counter reads as 1, which is not a multiple of 30, so this method returns
        // false for it and leaves it unchanged.
        int count = sharedPreferences.getInt("app_opened_count", 1);

        Calendar calendar = Calendar.getInstance();
        // The window's start and end keep the current time of day from getInstance. Only the month
        // differs between them, so the window spans one calendar month.
        calendar.set(Calendar.YEAR, 2024);
        calendar.set(Calendar.MONTH, Calendar.AUGUST);
        calendar.set(Calendar.DAY_OF_MONTH, 20);
        Date startDate = calendar.getTime();

        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
        Date endDate = calendar.getTime();

        Date now = new Date();

        // Both bounds are exclusive, and count > 0 rules out 0, which would otherwise pass the
        // modulo test. Example: count 30 inside the window shows the banner and stores 31, so an
        // unchanged counter makes the next call return false.
        Boolean needToShow = (count % 30 == 0) && count > 0 && now.after(startDate) && now.before(endDate);

        if (needToShow) {
            count++;
            sharedPreferences.edit().putInt("app_opened_count", count).apply();
        }
        Log.i("APP OPEN COUNT", String.valueOf(count));
        Log.i("NEED TO SHOW BANNER", String.valueOf(needToShow));

        Log.i("DATE START", String.valueOf(startDate));
        Log.i("DATE NOW", String.valueOf(now));
        Log.i("DATE END", String.valueOf(endDate));

        return needToShow;
    }

    /**
     *  проверка, включены ли уведомления
     * @param context - контекст с которого происходит запрос
     * */
    public static boolean areNotificationsEnabled(Context context) {
        // For API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // The app-wide switch is checked first. When it is on, a single channel with
            // importance NONE still makes the result false, and an app with no channels gets true.
            if (!notificationManager.areNotificationsEnabled())
                return false;
            // any disabled channel means notifications are off
            for (NotificationChannel channel : notificationManager.getNotificationChannels())
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            return true;
        }

        // For APIs below 26.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
