/*
 * Lists the signed-in user's accounts. onCreate attaches the adapter and copies
 * Globals.signInInfo.AccountInfos into six parallel arrays, where index i of each describes
 * account i, turning panel state into a lock icon and tint and status into a background drawable.
 * onCreateView inflates fragment_home, shows the user's full name and sends the pay button to
 * PaymentScreen. Tapping a row opens AccountDetails only for an account whose Status is "Активен",
 * passing the row position as a string.
 */
package com.example.securonapp.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.PaymentScreen;
import com.example.securonapp.AccountDetails;
import com.example.securonapp.R;
import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.helpers.Globals;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends ListFragment {

    /**
     * objects, objectsInfo, mImageIds, imageTints, statuses and statusesTints all hold one entry
     * per account, in AccountInfos order; the adapter's count is objects.length.
     */
    String[] objects = null;
    private String[] objectsInfo = null;
    Integer[] mImageIds = null;
    Integer[] imageTints = null;
    String[] statuses = null;
    Integer[] statusesTints = null;

    Button payButton;

    private HomeViewModel homeViewModel;
    private HomeViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set before the arrays exist, but the list reads objects.length only once
        // it is displayed, which comes after onCreate has filled them below.
        setListAdapter(mAdapter = new HomeViewAdapter(getActivity()));

        List<String> tempObjects = new ArrayList<>();
        List<String> tempObjectsInfo = new ArrayList<>();
        List<Integer> tempImageIds = new ArrayList<>();
        List<Integer> tempImageTints = new ArrayList<>();
        List<String> tempStatuses = new ArrayList<>();
        List<Integer> tempStatusesTints = new ArrayList<>();

        // Each account adds exactly one element to every temp list, since each switch has a
        // default, so the arrays stay the same length and aligned by index.
        for (AccountInfo accInfo: Globals.signInInfo.AccountInfos) {
            tempObjects.add(accInfo.Account);
            tempObjectsInfo.add(accInfo.Address);
            tempStatuses.add(accInfo.Status);

            // "disarmed" gives an open lock in green and "armed" a closed lock in blue; any other
            // value gives the help icon in gray. A null PanelState throws.
            switch (accInfo.PanelState) {
                case "disarmed":
                    tempImageIds.add(R.drawable.ic_lock_open_24px);
                    tempImageTints.add(R.color.green);
                    break;
                case "armed":
                    tempImageIds.add(R.drawable.ic_lock_24px);
                    tempImageTints.add(R.color.blue);
                    break;
                default:
                    tempImageIds.add(R.drawable.ic_help_24px);
                    tempImageTints.add(R.color.gray);
            }

            // "Активен" picks the green rounded background and "Приостановлен" the yellow one; any
            // other status gets gray.
            switch (accInfo.Status)
            {
                case "Активен":
                    tempStatusesTints.add(R.drawable.top_rounded_corners_green);
                    break;
                case "Приостановлен":
                    tempStatusesTints.add(R.drawable.top_rounded_layout_yellow);
                    break;
                default:
                    tempStatusesTints.add(R.drawable.top_rounded_layout_gray);
            }
        }

        // toArray with an empty array returns a new array of the right size, so these arrays are a
        // snapshot and later changes to AccountInfos show only when onCreate runs again.
        objects = tempObjects.toArray(new String[0]);
        objectsInfo = tempObjectsInfo.toArray(new String[0]);
        mImageIds = tempImageIds.toArray(new Integer[0]);
        imageTints = tempImageTints.toArray(new Integer[0]);
        statuses = tempStatuses.toArray(new String[0]);
        statusesTints = tempStatusesTints.toArray(new Integer[0]);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows were built in AccountInfos order, so the position indexes the same account;
        // accounts with any other status ignore the tap, and a null Status throws.
        if (Globals.signInInfo.AccountInfos.get(position).Status.equals("Активен") ) {

            Intent myIntent = new Intent(getActivity(), AccountDetails.class);
            // The position is sent as a String, so the receiving activity has to read "POSITION"
            // as a string extra.
            myIntent.putExtra("POSITION", String.valueOf(position));
            startActivity(myIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);

        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // android.R.id.list is the id ListFragment looks for in a custom layout.
        ListView lv = root.findViewById(android.R.id.list);

        // A transparent divider 30 pixels high puts a gap between rows without drawing a line.
        ColorDrawable transparentDivider = new ColorDrawable(getResources().getColor(android.R.color.transparent, null));
        lv.setDivider(transparentDivider);
        lv.setDividerHeight(30);

        TextView username = root.findViewById(R.id.home_full_name);
        username.setText(Globals.signInInfo.FullName);

        payButton = root.findViewById(R.id.home_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent opens PaymentScreen, with no extras.
                Intent openPaySite = new Intent(getActivity(), PaymentScreen.class);
                startActivity(openPaySite);
            }
        });

        return root;
    }

    /**
     * getCount uses objects.length from onCreate, and getItem and getItemId both return the
     * position.
     */
    private class HomeViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        HomeViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return objects.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated from home_list_fragment_row only when there is no recycled
                // view to reuse.
                convertView =
                        mLayoutInflater.inflate(R.layout.home_list_fragment_row, null);
            }

            return convertView;
        }

        /**
         * Joins an account and its address as "Account (Address)", so X and Y give "X (Y)".
         */
        String getString(int position) {
            String s = objects[position] + " (";
            s += objectsInfo[position] + ")";

            return s;
        }
    }
}
