/*
 * Wraps one modal, non-cancellable Dialog built from progress_bar_layout with a transparent window
 * background. ShowDialog and DismissDialog pair up around a request, and the showing flag keeps a
 * second ShowDialog from opening another dialog.
 */
package com.example.securonapp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.example.securonapp.R;

/**
 * Модальный диалог с индикатором загрузки поверх экрана, пока идёт запрос.
 */
public class LoadingSpinner {
    public boolean showing = false;
    private final Activity activity;
    private Dialog dialog;

    public LoadingSpinner(Activity activity) {
        this.activity = activity;
    }

    public void ShowDialog() {
        if (showing) return;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.progress_bar_layout);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        showing = true;
    }

    /**
     * This may be called when nothing is shown. It clears the flag either way, so a later
     * ShowDialog works.
     */
    public void DismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
        showing = false;
    }
}
