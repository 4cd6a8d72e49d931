/*
 * Base class for the Robolectric tests. It writes and reads the Firebase database by path, then
 * runs the main looper so callbacks arrive before the next step. It seeds preferences under the
 * same keys the app uses for role, login and cached profiles, so a test can start an activity
 * already logged in. Activities are built and resumed, and the helpers then click views, fill
 * fields and read back the intents, toasts and dialogs that result. next() takes the started
 * intents from a queue, so each one is read only once.
 */
package com.ixdador.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Room;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.DTO.SingleRoom;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.Util.Constants;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the app's tests: data put into the database stand-in, the preferences the app
 * itself stores, activities started as the app starts them, clicks and what the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Numbers are stored with the +91 prefix; tests type the ten digits without it, and the
     * screens under test add the prefix.
     */
    protected static final String OWNER = "+919876500001";
    protected static final String STUDENT = "+919876511111";

    /**
     * Runs every task queued on the main looper, including database callbacks posted there.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (for replies from another thread). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds, polling every 20 ms and running the looper between checks so
        // posted replies can land.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Running the looper right after the write lets listeners fire before the test goes on.
     */
    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T read(String path, final Class<T> type) {
        // A one-slot array lets the anonymous listener hand its result back out of the callback.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Passing Object.class returns the raw value, for example a Map of children,
                // instead of mapping it to a class.
                out[0] = type == Object.class ? snapshot.getValue() : snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Gives null if the listener did not fire during idle() or the read was cancelled.
        return (T) out[0];
    }

    /**
     * Builds a hostel with password secret1, a derived owner name, address and description, and
     * one image, the default IMAGE_URL; it has no rooms, so lowestPrice and lowestVacancy stay 0.
     */
    protected static Hostel hostel(String mobileNo, String name, String city, String area, String category, boolean status) {
        Hostel hostel = new Hostel();
        hostel.mobileNo = mobileNo;
        hostel.password = "secret1";
        hostel.hostelName = name;
        hostel.ownerName = "Owner " + name;
        hostel.category = category;
        hostel.city = city;
        hostel.area = area;
        hostel.address = name + " Road, " + area;
        hostel.description = name + " near the college";
        hostel.status = status;
        hostel.imageurls.add(Constants.IMAGE_URL);
        return hostel;
    }

    /**
     * Marking the room as added is what lets updateLowest count it.
     */
    protected static Room room(Room room, int vacancy, int fees) {
        room.vacancy = vacancy;
        room.monthlyFees = fees;
        room.isAdded = true;
        return room;
    }

    /** A hostel owner with an enabled hostel in Bangalore/Koramangala, stored and logged in. */
    protected static Hostel ownerLoggedIn() {
        // One single room with 2 vacancies at 6000 gives lowestPrice 6000 and lowestVacancy 2
        // after updateLowest.
        Hostel hostel = hostel(OWNER, "Sunrise", "Bangalore", "Koramangala", Constants.MALE, true);
        hostel.singleRoom = (SingleRoom) room(new SingleRoom(), 2, 6000);
        hostel.updateLowest();
        put("hostels/" + OWNER, hostel);
        login(Constants.USER_ADMIN, OWNER);
        // profileUpdated plus the cached hostel JSON are what the screens check to skip
        // registration and go to the owner dashboard.
        Constants.storeBoolean(app(), "profileUpdated", true);
        Constants.storeString(app(), "hostel", new Gson().toJson(hostel));
        return hostel;
    }

    protected static Student studentLoggedIn() {
        Student student = new Student();
        student.name = "Asha";
        student.mobileNo = STUDENT;
        student.password = "secret1";
        put("students/" + STUDENT, student);
        login(Constants.USER_STUDENT, STUDENT);
        Constants.storeBoolean(app(), "profileUpdated", true);
        Constants.storeString(app(), "student", new Gson().toJson(student));
        return student;
    }

    /** Stores the student's search as SearchHostelActivity does (area null: the whole city). */
    protected static void search(String city, String area, String gender, String price) {
        Search s = new Search();
        // isAreaSelected follows from area, so passing null searches the whole city.
        s.city = city; s.area = area; s.isAreaSelected = area != null; s.gender = gender; s.priceType = price;
        Constants.storeString(app(), "search", new Gson().toJson(s));
    }

    /**
     * Writes the three keys that mark a user as logged in under a role.
     */
    protected static void login(String user, String mobileNo) {
        Constants.storeString(app(), "USER", user);
        Constants.storeBoolean(app(), "isLoggedIn", true);
        Constants.storeString(app(), "mobileNo", mobileNo);
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <A extends Activity> A start(Class<A> type) {
        return start(type, new Intent(app(), type));
    }

    protected static <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume before the looper runs its
        // pending work.
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the given one started, as an Intent (null when none). */
    protected static Intent next(Activity activity) {
        // Each call removes the intent it returns, so a second call returns the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String nextName(Activity activity) {
        Intent intent = next(activity);
        // Gives the class name relative to the app package, for example ".Activity.LoginActivity",
        // or null when nothing was started or the intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** No app-store app is installed; a browser opens the given page. */
    protected static void onlyBrowserOpens(String url) {
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // registered web URL can open; an app-store URL then has no handler.
        shadowOf(app()).checkActivities(true);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks item `position` of the latest list dialog. */
    protected static void pick(int position) {
        ListView list = ((AlertDialog) dialog()).getListView();
        // The row view is built from the adapter so the click carries a real view for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected static void clickRow(ListView list, int position) {
        // Measuring and laying out gives the list a size before a row view is built and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getAdapter().getView(position, null, list).performClick();
        idle();
    }

    protected static void later(long millis) {
        // Moves the test clock forward, then runs the tasks that have fallen due, such as delayed
        // posts.
        SystemClock.sleep(millis);
        idle();
    }
}
