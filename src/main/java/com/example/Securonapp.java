package com.example;

import android.app.Application;
import android.content.Context;

/**
 * Класс приложения: даёт контекст приложения тем, у кого своего нет (сервис уведомлений).
 */
public class Securonapp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
