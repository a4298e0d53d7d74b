/*
 * Shows the signed-in user's event list as a ListFragment whose adapter reads every row straight
 * from Globals.signInInfo.Events each time a row is drawn, so the list follows that shared list
 * and keeps no local copy. onCreateView inflates fragment_events and gets the view model, and
 * onActivityCreated then attaches the adapter. Each row turns the event's Image and Color strings
 * into an icon and a tint and fills three text views from the event's fields.
 */
package com.example.securonapp.ui.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.securonapp.R;
import com.example.securonapp.helpers.Globals;

public class EventsFragment extends ListFragment {

    String[] events = null;
    private EventsViewModel eventsViewModel;
    private EventsViewAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the adapter goes onto the list in the
        // layout that was just inflated; the activity is the context for the row inflater.
        setListAdapter(mAdapter = new EventsViewAdapter(getActivity()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ViewModelProvider(this) ties the model to this fragment, so the same instance comes back
        // after a configuration change.
        eventsViewModel =
                new ViewModelProvider(this).get(EventsViewModel.class);

        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.fragment_events, container, false);

        return root;
    }

    /**
     * Positions index Globals.signInInfo.Events directly, and getItem and getItemId both return
     * the position itself rather than the event.
     */
    private class EventsViewAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        EventsViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Read again on every call, so the row count follows the shared list;
            // Globals.signInInfo and its Events must be set before the list is shown, or this
            // throws.
            return Globals.signInInfo.Events.size();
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
            // A recycled row comes in as convertView and is reused, so a new row is inflated only
            // when none is offered.
            if (convertView == null) {
                convertView =
                        mLayoutInflater.inflate(R.layout.events_list_fragment_row, null);
            }

            ImageView imageView = convertView.findViewById(R.id.event_image);
            // A Java switch on a String throws on null, so every event needs an Image. A key not
            // listed leaves the view's current drawable in place, which is the layout's own or, on
            // a recycled row, the one an earlier row set.
            switch (Globals.signInInfo.Events.get(position).Image) {
                case "video.fill": imageView.setImageResource(R.drawable.ic_videocam_black_24dp);
                    break;
                case "lock.open.fill": imageView.setImageResource(R.drawable.ic_lock_open_24px);
                    break;
                case "lock.fill": imageView.setImageResource(R.drawable.ic_lock_24px);
                    break;
                case "bolt.fill": imageView.setImageResource(R.drawable.ic_flash_on_black_24dp);
                    break;
                case "bolt.slash.fill": imageView.setImageResource(R.drawable.ic_flash_off_black_24dp);
                    break;
                case "checkmark": imageView.setImageResource(R.drawable.ic_check_circle_black_24dp);
                    break;
                case "exclamationmark.circle.fill": imageView.setImageResource(R.drawable.ic_error_black_24dp);
                    break;
                case "battery.0": imageView.setImageResource(R.drawable.ic_battery_alert_black_24dp);
                    break;
                case "battery.100": imageView.setImageResource(R.drawable.ic_battery_charging_full_black_24dp);
                    break;
                default:
            }

            // Each named color becomes a color resource used as the icon's tint, looked up with no
            // theme; other names leave the current tint as it is.
            switch (Globals.signInInfo.Events.get(position).Color) {
                case "System Blue Color": imageView.setImageTintList(getResources().getColorStateList(R.color.blue, null));
                    break;
                case "System Green Color": imageView.setImageTintList(getResources().getColorStateList(R.color.green, null));
                    break;
                case "System Red Color": imageView.setImageTintList(getResources().getColorStateList(R.color.red, null));
                    break;
                case "System Gray 2 Color": imageView.setImageTintList(getResources().getColorStateList(R.color.gray, null));
                    break;
                default:
            }

            TextView eventType = convertView.findViewById(R.id.event_type);
            eventType.setText(Globals.signInInfo.Events.get(position).EventString);

            TextView eventDescription = convertView.findViewById(R.id.event_description);
            // Builds "Account | Date Time", so Account A, Date D and Time T show as "A | D T".
            eventDescription.setText(Globals.signInInfo.Events.get(position).Account + " | " + Globals.signInInfo.Events.get(position).Date + " " + Globals.signInInfo.Events.get(position).Time);

            TextView eventZone = convertView.findViewById(R.id.event_zone);
            eventZone.setText(Globals.signInInfo.Events.get(position).Zone);

            // The list shows this view and may later pass it back as convertView for another
            // position.
            return convertView;
        }
    }
}
