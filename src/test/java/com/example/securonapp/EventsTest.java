/*
 * Robolectric tests of the event and media lists: the events tab with its search, type and date
 * filters and its paging, the one-object event and video screens, the video gallery and the
 * picture viewer. Each test signs the test user in or selects an object, then hosts a screen. It
 * drives that screen by clicks, scrolling, drawing rows, or calling listeners found by reflection,
 * and checks the rows shown and the requests in the server log. The helpers here build the host
 * activity, read row text and pick calendar days; the base class restarts the server and clears
 * the session before each test.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.securonapp.helpers.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.GregorianCalendar;
import java.util.List;

public class EventsTest extends AppTestBase {

    /** Hosts a tab fragment of the main screen in a plain activity, as AllObjectsActivity does. */
    private ListView host(Fragment fragment, int list) {
        // A bare activity is enough to host the tab. commitNow attaches the fragment at once, so
        // requireView works on the next line.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView().findViewById(list);
    }

    /** The events tab showing the first page (its last row is below the screen). */
    private ListView eventsTab(EventsScreen screen) throws Exception {
        signIn("ivanov");
        ListView list = host(screen, R.id.events_screen_list);
        // Rows appear only after the main looper runs the load, so this waits for the first drawn
        // child.
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int i) {
        // getView with no recycled view inflates a fresh row for any index, drawn or not. It also
        // runs whatever the adapter does while drawing, such as asking for the next page at the
        // last row.
        return list.getAdapter().getView(i, null, list);
    }

    /** Picks a day as a tap on the calendar does: shows it and tells the screen's listener. */
    private static void pick(CalendarView calendar, int year, int month, int day) {
        // setDate only moves the calendar and calls no listener, so the screen's listener is taken
        // from the delegate and called by hand. Months are zero-based, as in GregorianCalendar.
        calendar.setDate(new GregorianCalendar(year, month, day).getTimeInMillis());
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, year, month, day);
    }

    private void askRange(EventsScreen screen, int fromDay, int fromMonth, int toDay, int toMonth) throws Exception {
        // The year is fixed to the one the server's events use, so callers vary only days and
        // zero-based months.
        screen.requireView().findViewById(R.id.events_screen_sort_by_date).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.modal_custom_date_date_start), 2026, fromMonth, fromDay);
        pick(dialog.findViewById(R.id.modal_custom_date_end), 2026, toMonth, toDay);
        dialog.findViewById(R.id.modal_custom_date_submit).performClick();
        // The asserts that follow read the list right after this wait, so they rely on the range
        // being applied by the time the dialog closes.
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void eventsTabListsEventsWithIconsAndLoadsTheNextPage() throws Exception {
        ListView list = eventsTab(new EventsScreen());
        // The first page holds five events, and no next-page request has gone out yet.
        assertEquals(5, list.getAdapter().getCount());
        assertFalse(server.log.toString().contains("GetNewPageEvents"));

        // Scrolling to the last row loads the next page.
        list.setSelection(4);
        idleUntil(() -> list.getAdapter().getCount() == 8);
        assertTrue(server.log.contains("GetNewPageEvents?page=1&userName=ivanov"));
        View first = row(list, 0);
        assertEquals("Снятие с охраны", text(first, R.id.event_type));
        // The description line puts the date and time first, then a bar, then the account.
        assertEquals("16.12.2026 19:02 | 1001", text(first, R.id.event_description));
        assertEquals("ул. Ленина, 1, кв. 5", text(first, R.id.event_address));
        ImageView icon = first.findViewById(R.id.event_image);
        assertEquals(R.drawable.lock_open_fill, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The tint is compared as a filter object, so both the colour and the SRC_ATOP mode must
        // match.
        int green = app.getColor(R.color.dark_green_color);
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        // The next page's events follow the first page's.
        assertEquals("Восстановление сети 220В", text(row(list, 5), R.id.event_type));
        ImageView gray = row(list, 6).findViewById(R.id.event_image);
        // The icon is matched by the resource the drawable was created from.
        assertEquals(R.drawable.checkmark_circle_fill, shadowOf(gray.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchAndTypeFilterNarrowTheList() throws Exception {
        EventsScreen screen = new EventsScreen();
        ListView list = eventsTab(screen);
        EditText search = screen.requireView().findViewById(R.id.events_search_bar);
        // The search filters as the text changes, with no submit step; 1002 matches two of the
        // five rows.
        search.setText("1002");
        assertEquals(2, list.getAdapter().getCount());
        search.setText("");

        screen.requireView().findViewById(R.id.events_screen_sort_by_type).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner types = dialog.findViewById(R.id.sort_by_type_spinner);
        // Five types are offered. Index 3 is the fault group and leaves two rows.
        assertEquals(5, types.getAdapter().getCount());
        assertEquals("Неисправности", types.getAdapter().getItem(3).toString());
        types.setSelection(3);
        // The list changes on selection alone; the submit button only closes the dialog, as the
        // end of the test checks.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Разряд батареи", text(row(list, 0), R.id.event_type));

        // Both filters hold together: arming and disarming of object 1001.
        types.setSelection(2);
        search.setText("1001");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Снятие с охраны", text(row(list, 0), R.id.event_type));
        dialog.findViewById(R.id.modal_sort_by_type_submit).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchedListLoadsEachNextPageOnceAtItsOwnEnd() throws Exception {
        EventsScreen screen = new EventsScreen();
        ListView list = eventsTab(screen);
        ((EditText) screen.requireView().findViewById(R.id.events_search_bar)).setText("1002");
        // Its last row, drawn twice, asks once for the next page, of which object 1002's event shows.
        row(list, 1);
        row(list, 1);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Проверка связи", text(row(list, 2), R.id.event_type));
        // That row asked for page 2, which is empty: the end of the archive; no page 3 follows.
        idleUntil(() -> screen.page == 3);
        row(list, 2);
        // If the screen behaves, this wait runs its full length of about five seconds, giving any
        // page 3 request time to reach the log.
        idleUntil(() -> loggedAny("GetNewPageEvents?page=3"));
        // The log must hold exactly the two page requests, in order.
        assertEquals(List.of("GetNewPageEvents?page=1&userName=ivanov", "GetNewPageEvents?page=2&userName=ivanov"), server.log);
    }

    @Test
    public void dateRangeLoadsOnlyThatRange() throws Exception {
        EventsScreen screen = new EventsScreen();
        ListView list = eventsTab(screen);
        // Each running request queue has its own network dispatcher threads. An unchanged count
        // after three ranges therefore shows that no new queue was made.
        long dispatchers = volleyThreads();

        askRange(screen, 14, 11, 16, 11);
        // Dates are sent as dd-MM-yyyy, with the month one higher than the zero-based index passed
        // to askRange.
        assertTrue(server.log.contains("GetCustomDateEvents?account=ivanov&dateFrom=14-12-2026&dateTo=16-12-2026"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Тревога: движение", text(row(list, 2), R.id.event_type));

        // Older events come from the archive too; a range with no events shows none.
        askRange(screen, 1, 10, 10, 10);
        assertEquals(1, list.getAdapter().getCount());
        askRange(screen, 1, 0, 31, 0);
        // A range with no events must empty the list rather than keep the previous row.
        assertEquals(0, list.getAdapter().getCount());
        // All went through the tab's one request queue.
        assertEquals(dispatchers, volleyThreads());
    }

    @Test
    public void screensWithoutSignInOpenTheLogin() {
        // There is no signIn call here. The base class cleared the session, so both the tab and
        // the one-object activity must start LoginTabBar.
        ListView list = host(new EventsScreen(), R.id.events_screen_list);
        assertEquals(LoginTabBar.class.getName(), shadowOf((AppCompatActivity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
        OnlyOneObjectEventsList events = Robolectric.buildActivity(OnlyOneObjectEventsList.class).setup().get();
        assertEquals(LoginTabBar.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedScreensLeaveNoReceivers() {
        selectObject(1);
        // Calling setup then destroy runs the whole lifecycle, so any receiver an activity
        // registers must be gone after destroy.
        Robolectric.buildActivity(OnlyOneObjectEventsList.class).setup().destroy();
        Robolectric.buildActivity(OnlyOneObjectVideosList.class).setup().destroy();
        EventsScreen events = new EventsScreen();
        host(events, R.id.events_screen_list);
        VideoGalleryScreen gallery = new VideoGalleryScreen();
        host(gallery, R.id.video_gallery_screen_list);
        // Removing the fragments ends their views, after which the local broadcast manager must
        // hold no receivers at all.
        for (Fragment tab : List.of(events, gallery)) tab.getParentFragmentManager().beginTransaction().remove(tab).commitNow();
        assertTrue(noReceiversLeft());
    }

    @Test
    public void refreshOfTheMainScreenShowsNewEvents() throws Exception {
        ListView list = eventsTab(new EventsScreen());
        // A copy of the second event with a new date is put first in the server's list.
        JsonObject event = server.user("ivanov").getAsJsonArray("Events").get(1).deepCopy().getAsJsonObject();
        event.addProperty("Date", "17.12.2026");
        JsonArray events = new JsonArray();
        events.add(event);
        events.addAll(server.user("ivanov").getAsJsonArray("Events"));
        server.user("ivanov").add("Events", events);

        // The refresh goes through Globals, not the tab, so the tab must pick up the new data on
        // its own.
        Globals.updateGlobalData(list.getContext());
        idleUntil(() -> text(row(list, 0), R.id.event_description).startsWith("17.12.2026"));
        assertEquals("17.12.2026 21:30 | 1002", text(row(list, 0), R.id.event_description));
    }

    @Test
    public void oneObjectsEventsRefreshAndOpenTheirVideo() throws Exception {
        selectObject(1);
        OnlyOneObjectEventsList activity = Robolectric.buildActivity(OnlyOneObjectEventsList.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_only_one_object);
        // Object 1002 has two events in the server data.
        assertEquals(2, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        // The first event has no video, so tapping it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Тревога: движение", text(list.getChildAt(1), R.id.only_one_object_event_name));
        list.getChildAt(1).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), video.getComponent().getClassName());
        String url = server.base() + "media/video-1002-1.mp4";
        assertEquals(url, video.getStringExtra("VIDEO_URL"));
        ViewVideo player = Robolectric.buildActivity(ViewVideo.class, video).setup().get();
        // The player shows the exact URL from the intent.
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.view_video)).getVideoURIString());
        // The video's row, recycled for the other event, opens nothing.
        list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pull-to-refresh: an event the server got since shows up.
        server.user("ivanov").getAsJsonArray("Events").add(
                server.user("ivanov").getAsJsonArray("Events").get(1).deepCopy());
        SwipeRefreshLayout pull = activity.findViewById(R.id.refreshControl);
        pull.setRefreshing(true);
        // setRefreshing does not call the listener, so the layout's own listener is fetched and
        // called, as a pull gesture would do.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // The wait ends when the screen clears the refreshing state after its reload.
        idleUntil(() -> !pull.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void galleryOpensVideosAndAllPicturesOfAnItem() throws Exception {
        signIn("ivanov");
        ListView list = host(new VideoGalleryScreen(), R.id.video_gallery_screen_list);
        // All three items must be laid out as children before the clicks below.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        View video = list.getChildAt(0);
        assertEquals("Тревога. Видео", text(video, R.id.video_gallery_screen_alarm_type));
        assertEquals("пос. Сосновый, д. 12", text(video, R.id.video_gallery_screen_address));

        video.performClick();
        AppCompatActivity tab = (AppCompatActivity) list.getContext();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), next.getComponent().getClassName());
        // Video links start with this test server's base address.
        assertEquals(server.base() + "media/video-1002-1.mp4", next.getStringExtra("VIDEO_URL"));

        assertEquals("Тревога. Фотофиксация", text(list.getChildAt(1), R.id.video_gallery_screen_alarm_type));
        list.getChildAt(1).performClick();
        next = shadowOf(tab).getNextStartedActivity();
        // The intent the gallery started is replayed into the picture viewer. The viewer loads its
        // pictures asynchronously, so the wait covers all three image views.
        ViewPimaPics pics = Robolectric.buildActivity(ViewPimaPics.class, next).setup().get();
        idleUntil(() -> shown(pics, R.id.pima_pic_1) && shown(pics, R.id.pima_pic_2) && shown(pics, R.id.pima_pic_3));
        assertTrue(shown(pics, R.id.pima_pic_1) && shown(pics, R.id.pima_pic_2) && shown(pics, R.id.pima_pic_3));

        // The main screen's update button, with the gallery tab shown on the start's screen, lists a
        // new picture with its icon, and the new row opens it.
        ActivityController<AllObjectsActivity> main = Robolectric.buildActivity(AllObjectsActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.all_objects_bottom_menu)).setSelectedItemId(R.id.videoGalleryScreen);
        // The gallery list must exist on the main screen before the update button is pressed.
        idleUntil(() -> main.get().findViewById(R.id.video_gallery_screen_list) != null);
        JsonArray videos = server.user("ivanov").getAsJsonArray("Videos");
        // The copied item is the photo entry, so the new fourth row should show the picture icon.
        videos.add(videos.get(1).deepCopy());
        main.get().findViewById(R.id.all_objects_update_button).performClick();
        idleUntil(() -> ((ListView) main.get().findViewById(R.id.video_gallery_screen_list)).getChildCount() == 4);
        View added = ((ListView) main.get().findViewById(R.id.video_gallery_screen_list)).getChildAt(3);
        ImageView icon = added.findViewById(R.id.video_gallery_item_image);
        assertEquals(R.drawable.pictures_fill, shadowOf(icon.getDrawable()).getCreatedFromResId());
        added.performClick();
        // The viewer opened from the new row receives its position, 3.
        assertEquals(3, shadowOf(main.get()).getNextStartedActivity().getIntExtra("POSITION", -1));
    }

    private static boolean shown(AppCompatActivity activity, int picture) {
        // A picture counts as shown once its ImageView holds any drawable.
        return ((ImageView) activity.findViewById(picture)).getDrawable() != null;
    }

    @Test
    public void objectsPicturesOpenThatItemsPictures() throws Exception {
        selectObject(1);
        OnlyOneObjectVideosList activity = Robolectric.buildActivity(OnlyOneObjectVideosList.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_video_only_one_object);
        assertEquals(2, list.getAdapter().getCount());

        assertEquals("Тревога. Фотофиксация", text(list.getChildAt(1), R.id.video_archive_type));
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPimaPics.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("POSITION", -1));
        // The video's row, recycled for the photo, shares nothing.
        list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).findViewById(R.id.video_archive_share).performClick();
        // The share button of the recycled row must do nothing for a photo, so no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewPimaPics pics = Robolectric.buildActivity(ViewPimaPics.class, next).setup().get();
        // Only the first picture is waited for; the other two views are then checked to stay
        // empty.
        idleUntil(() -> shown(pics, R.id.pima_pic_1));
        assertNotNull(((ImageView) pics.findViewById(R.id.pima_pic_1)).getDrawable());
        // Object 1002's photo entry has one picture only.
        assertNull(((ImageView) pics.findViewById(R.id.pima_pic_2)).getDrawable());
        assertNull(((ImageView) pics.findViewById(R.id.pima_pic_3)).getDrawable());
    }
}
