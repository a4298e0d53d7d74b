/*
 * Shows a prize-draw banner with a two-colour header, a close icon, a conditions link that opens a
 * web page through ACTION_VIEW, and a share button that sends the user's referral link as plain
 * text through a chooser. onCreate binds the views, fills in the header and then wires the
 * actions. That order matters, because prepare and setActions use the views that initialize finds.
 */
package com.example.securonapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;
import com.google.android.material.button.MaterialButton;

public class SaleBanner extends AppCompatActivity {

    ImageView closeButton;
    MaterialButton shareButton;
    TextView conditionsButton, headerText;

    /**
     * Wraps the text in a font tag for Html.fromHtml, e.g. ("text", "#FF0000") gives "<font
     * color=#FF0000>text</font>".
     */
    private String getColoredText(String text, String color){
        return "<font color=" + color + ">" + text + "</font>";
    }

    private void initialize(){
        closeButton = findViewById(R.id.sale_banner_close);
        headerText = findViewById(R.id.sale_banner_header_text);
        shareButton = findViewById(R.id.sale_banner_share_button);
        conditionsButton = findViewById(R.id.sale_banner_conditions_text);
    }

    private void prepare(){
        String firstPart = getColoredText("Участвуйте в розыгрыше", "#000000");
        String secondPart = getColoredText("призов", "#FF0000");
        String text = firstPart + " " + secondPart;
        // The two coloured parts are joined with a plain space, so the header renders as one line
        // in two colours.
        headerText.setText(Html.fromHtml(text));
        closeButton.setEnabled(true);

    }

    private void setActions(){
        closeButton.setOnClickListener(v -> {
            finish();
        });
        conditionsButton.setEnabled(true);
        conditionsButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://news.example/82"));
            startActivity(intent);
        });


        shareButton.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The referral link is read from Globals.signInInfo when the button is tapped, so
            // sign-in data has to be loaded by then.
            String text = "Подключай охранную систему и участвуй в розыгрыше на "
                    + Globals.signInInfo.ReferralLink
                    + "!";
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Участвуй в розыгрыше!");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sendIntent, "Участвуй в розыгрыше!"));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_banner);
        initialize();
        prepare();
        setActions();
    }
}
