/*
 * Lists the user's bound auto-payment cards from the shared sign-in data and lets each one be
 * removed. onCreate wires the views, attaches the adapter and then sets the back listener. The
 * adapter reads Globals.signInInfo.AutoPaymentInfo.Cards directly, so the screen and the rest of
 * the app share that one collection. Tapping a row's delete icon posts the card id to the server.
 * The card is dropped from the shared list and the rows are redrawn only after a successful
 * response.
 */
package com.example.securonapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.AutoPaymentBindedCard;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AutoPaymentManageCards extends AppCompatActivity {
    ListView cards;
    ListViewAdapter adapter;
    LoadingSpinner spinner;

    /**
     * Must run before prepareScene and addListeners, which use the adapter and back view assigned
     * here.
     */
    private void initialize() {
        back = findViewById(R.id.backButton);
        cards = findViewById(R.id.autopayment_cards);
        adapter = new ListViewAdapter(this);
        spinner = new LoadingSpinner(this);
    }

    View back;

    private void addListeners() {
        back.setOnClickListener(v -> super.onBackPressed());
    }

    private void prepareScene() {
        getSupportActionBar().hide();
        cards.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_payment_manage_cards);

        initialize();
        prepareScene();
        addListeners();
    }

    /**
     * Sends POST RemoveBindedCard with the user name and card id, and the spinner stays up until
     * one of the callbacks fires. A new request queue is created on every call.
     */
    private void deleteCard(int id) {
        spinner.ShowDialog();
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = Globals.MAIN_DOMAIN + "RemoveBindedCard";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        spinner.DismissDialog();
                        // Removes through the iterator so the shared list can be changed while it
                        // is being walked. Every card whose Id matches is dropped, and the
                        // response body itself is never inspected.
                        for (Iterator<AutoPaymentBindedCard> it = Globals.signInInfo.AutoPaymentInfo.Cards.iterator(); it.hasNext(); )
                            if (it.next().Id == id) it.remove();
                        // Redraws the rows so getCount and getView see the shortened list.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(AutoPaymentManageCards.this, "Карта удалена", Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the shared list is left untouched, so the card stays on
                        // screen.
                        spinner.DismissDialog();
                        Toast.makeText(AutoPaymentManageCards.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userName", Globals.signInInfo.UserName);
                params.put("bindedCardId", String.valueOf(id));
                return params;
            }
        };
        // Each attempt waits up to 30 seconds before the default retry count and backoff take
        // over.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private class ListViewAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        ListViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Shows no rows when nobody is signed in or auto-payment is off, so getView is never
            // asked for a card in those cases.
            if (Globals.signInInfo == null) return 0;
            if (!Globals.signInInfo.HaveAutoPayment) return 0;

            return Globals.signInInfo.AutoPaymentInfo.Cards.size();
        }

        @Override
        public Object getItem(int i) {
            // The position serves as both item and id; getView looks cards up by position itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Inflates a new row only when there is no recycled one to reuse.
            if (view == null) {
                v = mLayoutInflater.inflate(R.layout.row_auto_payment_binded_card, null);
            }
            ImageView cardImage = v.findViewById(R.id.autopayment_row_image);
            TextView cardNumber = v.findViewById(R.id.autopayment_card_number);
            ImageView delete = v.findViewById(R.id.autopayment_delete_card);


            AutoPaymentBindedCard card = Globals.signInInfo.AutoPaymentInfo.Cards.get(i);
            // Looks for a drawable named after the lowercased payment system, e.g. "VISA" looks up
            // visa. getIdentifier yields 0 when no such drawable exists, which selects
            // defaultcard.
            int id = getResources().getIdentifier(card.PaymentSystem.toLowerCase(), "drawable", getPackageName());
            if (id != 0)
                cardImage.setImageDrawable(ContextCompat.getDrawable(AutoPaymentManageCards.this, id));
            else
                cardImage.setImageDrawable(ContextCompat.getDrawable(AutoPaymentManageCards.this, R.drawable.defaultcard));
            cardNumber.setText(card.PaymentSystem + " " + card.CardNumber);
            // Set again on every call so that a recycled row deletes the card it now shows, not
            // the one it showed before.
            delete.setOnClickListener(v1 -> deleteCard(card.Id));
            return v;
        }
    }
}
