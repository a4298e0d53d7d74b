/*
 * Shows the signed-in account's payment history as a list. Once the hosting activity exists, it
 * builds a request URL from Globals.MAIN_DOMAIN and the user name and runs GetDetalization off the
 * main thread. That task reads the whole response body, parses it as a JSON list of
 * PayeerInformation records into payeerInformationList and tells the adapter to redraw. The
 * adapter reads that field directly for its count and rows, so the screen shows whatever the field
 * holds when it draws, and it stays empty until a response is parsed.
 */
package com.example;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.example.securonapp.R;
import com.example.securonapp.classes.PayeerInformation;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class DetalizationActivity extends ListFragment {
    private class DetalizationListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        DetalizationListAdapter(Context context){
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView still draws when Gson leaves the
            // field null after a null response.
            return payeerInformationList == null ? 0 : payeerInformationList.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position, not the record; getView reads the record from the list by that
            // position.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        //should return a custom view we want to use as list item
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            View v = view;
            if (v == null) {
                //if view is not recycled, initialize views
                v = mLayoutInflater.inflate(R.layout.detalization_list_row, null);
            }
            PayeerInformation payeer = payeerInformationList.get(pos);

            ImageView detalization_image = v.findViewById(R.id.detalization_image);
            TextView detalization_date_view = v.findViewById(R.id.detalization_date);

            TextView detalization_comment_view = v.findViewById(R.id.detalization_comment);
            TextView detalization_sum_view = v.findViewById(R.id.detalization_sum);

            TextView detalization_item_type = v.findViewById(R.id.detalization_item_type);
            LinearLayout com_layout = v.findViewById(R.id.detalization_comment_lauout);

            // Row views are recycled, so every view below is set on each call; a value left unset
            // would keep the previous row's text or tint.
            detalization_item_type.setText(payeer.Action);

            ViewGroup.LayoutParams params = com_layout.getLayoutParams();
            // An action equal to "Поступление" gets a green tint and a comment row collapsed to
            // zero height; any other action gets a red tint and a comment row sized to its text.
            // Both branches set the height because a recycled row may come from the other kind.
            if(payeer.Action.equals("Поступление")){
                detalization_image.setImageTintList(
                        requireActivity().getResources().getColorStateList(R.color.green,null));
                params.height = 0;
            }else{
                detalization_image.setImageTintList(
                        requireActivity().getResources().getColorStateList(R.color.new_red,null));
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            detalization_date_view.setText(payeer.Date);
            detalization_comment_view.setText(payeer.Comment);
            // A comment containing "Бонус" overrides the tint to green and replaces the type label
            // set above; the comment row height chosen above is kept.
            if(payeer.Comment.contains("Бонус")){
                detalization_image.setImageTintList(
                        requireActivity().getResources().getColorStateList(R.color.green,null));
                detalization_item_type.setText("Бонус за оплату");
            }
            // Appends a space and the ruble sign, so an Amount of 150 shows as "150 ₽".
            detalization_sum_view.setText(payeer.Amount + " ₽");
            return v;
        }

    }

    /**
     * Read by the adapter on every count and row, and replaced as a whole by
     * GetDetalization.onPostExecute.
     */
    List<PayeerInformation> payeerInformationList;

    private DetalizationListAdapter mAdapter;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Set before the adapter is attached, so getCount returns 0 until the response arrives.
        payeerInformationList = new ArrayList<>();


        mAdapter = new DetalizationListAdapter(getActivity());
        setListAdapter(mAdapter);

        try {
            // Reads Globals.signInInfo.UserName here, so sign-in data must already be present; a
            // malformed URL only logs the error and leaves the list empty.
            URL url = new URL(Globals.MAIN_DOMAIN + "GetPaymentsTable?account=" + Globals.signInInfo.UserName);
            new GetDetalization().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.activity_detalization,
                container, false);
        return v;
    }

    class GetDetalization extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            // Stays null if the connection throws an IOException or the body is empty;
            // onPostExecute then receives null.
            String response = null;
            try {
                URL url = urls[0];
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token.
                scanner.useDelimiter("\\A");
                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread after doInBackground, which is why it can replace the list
            // and notify the adapter directly.
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the element type List<PayeerInformation>,
            // which Gson needs to build PayeerInformation objects rather than generic maps.
            Type listType = new TypeToken<List<PayeerInformation>>(){}.getType();

            // Replaces the list rather than filling the existing one, so notifyDataSetChanged is
            // needed to redraw. A body that is not the JSON list leaves the list as it was.
            try {
                payeerInformationList = gson.fromJson(response, listType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
