/*
 * A list fragment showing the signed-in user's payment history. onActivityCreated installs an
 * adapter over an empty list, then GetDetalization fetches GetPaymentsTable in the background and
 * Gson turns the JSON body into PayeerInformation items. The adapter reads payeerInformationList
 * directly, so replacing that field and calling notifyDataSetChanged is what refreshes the rows.
 * Rows are green for incoming entries and red for all others.
 */
package com.example.securonapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.securonapp.classes.PayeerInformation;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.ui.events.EventsViewModel;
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
    private EventsViewModel eventsViewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        eventsViewModel =
                new ViewModelProvider(this).get(EventsViewModel.class);
        // attachToRoot is false because ListFragment adds the returned view itself; the layout has
        // to contain a ListView with id android:id/list for setListAdapter to reach it.
        View root = inflater.inflate(R.layout.activity_detalization, container, false);
        return root;

    }

    private DetalizationListAdapter mAdapter;
    /**
     * Shared by the task and the adapter. It can become null after an empty or failed response,
     * which getCount treats as zero rows.
     */
    List<PayeerInformation> payeerInformationList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting empty makes getCount return 0 until the response arrives.
        payeerInformationList = new ArrayList<>();
        // Provide an adapter to the ListFragment
        mAdapter = new DetalizationListAdapter(getActivity());
        setListAdapter(mAdapter);

        URL url = null;

        try {
            // The account value here is the user name from sign-in, not an Account from
            // AccountInfos.
            url = new URL(Globals.MAIN_DOMAIN + "GetPaymentsTable?account=" + Globals.signInInfo.UserName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            new GetDetalization().execute(url);
        }
    }

    class GetDetalization extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            String response = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();

                InputStream in = urlConnection.getInputStream();

                Scanner scanner = new Scanner(in);
                // The "\\A" delimiter (start of input) makes next() return the whole stream as one
                // token; an empty body gives hasNext false and response stays null.
                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    response = scanner.next();
                }

                urlConnection.disconnect();


            } catch (IOException e) {
                // On a network or HTTP error response stays null and is handed on as such.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<PayeerInformation>>() {
            }.getType();
            // A body that is not the JSON list leaves the list as it was.
            try {
                // A null response makes Gson return null without throwing, so the field becomes
                // null and the list shows no rows.
                payeerInformationList = gson.fromJson(response, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // onPostExecute runs on the main thread, so the ListView may be told to redraw here.
            mAdapter.notifyDataSetChanged();

        }
    }

    private class DetalizationListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        DetalizationListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return payeerInformationList == null ? 0 : payeerInformationList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself, not the record; code that needs the
            // PayeerInformation must index payeerInformationList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
              Makes a row visible in the list. If one of our previously loaded rows can be reused, it is in the second parameter called
              convertView. If convertView is not null, we can reuse it directly, by putting in the data of the row we want
              to show. If convertView is null, we need to construct a new row View.
            */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // With a null parent the layout params of the row's root element are not resolved
                // against the ListView.
                convertView = mLayoutInflater.inflate(R.layout.detalization_list_row, null);
            }
            PayeerInformation payeerInformation = payeerInformationList.get(position);

            ImageView detalizationImage = convertView.findViewById(R.id.detalization_image);
            TextView detalizationDate = convertView.findViewById(R.id.detalization_date);
            TextView detalizationComment = convertView.findViewById(R.id.detalization_comment);
            TextView detalizationSum = convertView.findViewById(R.id.detalization_sum);

            // Only an Action of exactly "Поступление" gives the green tint on icon, date and sum;
            // any other value, "Списание" included, gets new_red.
            if (payeerInformation.Action.equals("Поступление")) {
                detalizationImage.setImageTintList(getResources().getColorStateList(R.color.green, null));
                detalizationDate.setTextColor(getResources().getColor(R.color.green, null));
                detalizationSum.setTextColor(getResources().getColor(R.color.green, null));
            } else {
                detalizationImage.setImageTintList(getResources().getColorStateList(R.color.new_red, null));
                detalizationDate.setTextColor(getResources().getColor(R.color.new_red, null));
                detalizationSum.setTextColor(getResources().getColor(R.color.new_red, null));
            }

            detalizationDate.setText(payeerInformation.Date);
            // Only "Списание" puts the comment on its own line: Action "Списание" with Comment "X"
            // shows "Списание\nX", while "Поступление" with "X" shows "ПоступлениеX".
            String nextLine = payeerInformation.Action.equals("Списание") ? "\n" : "";
            detalizationComment.setText(payeerInformation.Action + nextLine + payeerInformation.Comment);
            // Amount is concatenated as it is with the ruble sign, e.g. 150 gives "Сумма: 150₽".
            detalizationSum.setText("Сумма: " + payeerInformation.Amount + "₽");
            return convertView;
        }
    }
}
