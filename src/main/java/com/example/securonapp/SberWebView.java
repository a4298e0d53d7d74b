/*
 * Opens a payment page in an embedded WebView with JavaScript on and an up button in the action
 * bar. If the caller passed an AMOUNT_TO_PAY extra, the page address carries the signed-in user's
 * name and that amount. Without the extra the page opens with no account or amount.
 */
package com.example.securonapp;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

public class SberWebView extends AppCompatActivity {
    WebView webView;
    String AmountToPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sber_web_view);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Оплата");


        // Null when the starting intent has no such extra, which picks the plain page below.
        AmountToPay = getIntent().getStringExtra("AMOUNT_TO_PAY");

        webView = findViewById(R.id.sber_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Links and redirects of the page open in this view, not in the browser.
        webView.setWebViewClient(new WebViewClient());

        // The amount text is appended as given, so an extra of "150" ends the address in
        // &amount=150.
        if (AmountToPay != null)
            webView.loadUrl("https://my.payportal.example/payments/pay?account=" + Globals.signInInfo.UserName + "&amount=" + AmountToPay);
        else
            webView.loadUrl("https://my.payportal.example/payments/pay");

    }

    private class Callback extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return false;
        }
    }
}
