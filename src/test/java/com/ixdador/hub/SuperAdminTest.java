/*
 * Robolectric tests for the super-admin side of the app: the hostel list, the filter screen, the
 * hostel details enable/disable button and the token-refresh service. Each test seeds hostel
 * records under "hostels/<mobile>" and may store a Search filter as JSON under the "search"
 * preference. It then starts the screen and checks the rows, the action-bar title, the next
 * Intent, the saved filter and the records written back. The enable/disable tests start an
 * FcmServer and point the "fcm.base.url" system property at it, so the push messages sent to
 * hostel owners can be read back with server.messages().
 */
package com.ixdador.hub;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.HostelDetails;
import com.ixdador.hub.Activity.SuperAdmin.AdminFilterHostelActivity;
import com.ixdador.hub.Activity.SuperAdmin.HostelList;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.LocArea;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.Notification.MyFirebaseInstanceIdService;
import com.ixdador.hub.Util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fcm.FcmServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SuperAdminTest extends AppTest {
    /**
     * Phone number passed to every super-admin login in this class.
     */
    private static final String SUPER = "+919999900001";

    /**
     * Builds a Bangalore hostel whose mobile is "+9198000000" + no, so seed("03", ...) is stored
     * at hostels/+919800000003. ts becomes the timestamp that the list sorts on, newest first.
     */
    private static Hostel seed(String no, String name, String area, String gender, boolean status, long ts) {
        Hostel h = hostel("+9198000000" + no, name, "Bangalore", area, gender, status);
        h.timestamp = ts;
        put("hostels/" + h.mobileNo, h);
        return h;
    }

    /**
     * Writes the filter to the same "search" preference that HostelList and
     * AdminFilterHostelActivity read in these tests.
     */
    private static void save(Search s) {
        Constants.storeString(app(), "search", new Gson().toJson(s));
    }

    /**
     * Returns null when no filter is stored, because Gson gives null for null JSON. The tests rely
     * on this to check that a filter was cleared or never saved.
     */
    private static Search saved() {
        return new Gson().fromJson(Constants.getString(app(), "search"), Search.class);
    }

    /**
     * Collects the studentName text of each row by asking the adapter to build that row's view. It
     * returns an empty list while the adapter is still null.
     */
    private static List<String> names(HostelList a) {
        ListView list = (ListView) a.findViewById(R.id.hostelList);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.studentName)).getText().toString());
        }
        return out;
    }

    private static HostelList list() {
        return start(HostelList.class);
    }

    /**
     * The title carries the row count, for example "Hostels List : (3)".
     */
    private static String title(HostelList a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void hostelListShowsSavedFilterNewestFirstAndOpensHostel() throws Exception {
        login(Constants.USER_SUPERADMIN, SUPER);
        seed("01", "Amber", "Koramangala", Constants.MALE, true, 100);
        seed("02", "Birch", "Indiranagar", Constants.MALE, false, 300);
        seed("03", "Cedar", "Whitefield", Constants.MALE, true, 200);
        seed("04", "Dune", "Kothrud", Constants.MALE, true, 400);
        // Moves Dune to Pune after seeding, so the Bangalore filter leaves it out.
        put("hostels/+919800000004/city", "Pune");
        seed("05", "Elm", "Koramangala", Constants.FEMALE, true, 500);
        Search s = new Search();
        s.city = "Bangalore";
        s.gender = Constants.MALE;
        s.isGenderSelected = true;
        save(s);

        final HostelList a = list();
        // Amber, Birch and Cedar are male hostels in Bangalore. Dune is in Pune and Elm is female.
        // Birch is disabled but still shown, because the filter sets no enabled choice.
        assertEquals("Hostels List : (3)", title(a));
        // Timestamps 300, 200 and 100 give the order Birch, Cedar, Amber.
        assertEquals(Arrays.asList("Birch", "Cedar", "Amber"), names(a));

        // The lower-case text still finds the area "Whitefield", so the search ignores case.
        type(a, R.id.search, "whitefield");
        waitFor(() -> names(a).equals(Arrays.asList("Cedar")));
        // A fragment of the mobile number +919800000001 also matches, so the search covers numbers
        // as well as areas.
        type(a, R.id.search, "800000001");
        waitFor(() -> names(a).equals(Arrays.asList("Amber")));
        // This icon empties the search box and brings back all three filtered rows.
        click(a, R.id.imageView3);
        waitFor(() -> names(a).size() == 3);
        assertEquals("", text(a, R.id.search));

        // Row 0 is Birch, the newest, so its number must travel in the "hostel" extra.
        clickRow((ListView) a.findViewById(R.id.hostelList), 0);
        Intent open = next(a);
        assertEquals(HostelDetails.class.getName(), open.getComponent().getClassName());
        assertEquals("+919800000002", ((Hostel) open.getSerializableExtra("hostel")).mobileNo);
    }

    @Test
    public void hostelListRulesAreaStatusLiveChangesAndEmpty() {
        list();
        // The list starts with no hostels and no login, so it only shows the empty-list toast.
        assertEquals("No Interests ", toast());

        seed("01", "Amber", "Koramangala", Constants.FEMALE, true, 100);
        seed("02", "Birch", "Koramangala", Constants.FEMALE, false, 200);
        seed("03", "Cedar", "Koramangala", Constants.FEMALE, true, 300);
        seed("04", "Dune", "Whitefield", Constants.FEMALE, true, 400);
        // A hostel with a null city must still load without breaking the unfiltered list.
        put("hostels/+919800000005", hostel("+919800000005", "NoCity", null, "Koramangala", Constants.FEMALE, true));
        HostelList all = list();
        // With no saved filter, all five hostels are listed, including the one with no city.
        assertEquals(5, names(all).size());

        Search s = new Search();
        s.city = "Bangalore";
        s.area = "Koramangala";
        s.isAreaSelected = true;
        s.gender = Constants.FEMALE;
        s.isGenderSelected = true;
        s.isEnabledSelected = true;
        s.enabledType = "true";
        save(s);
        HostelList a = list();
        // Birch is disabled and Dune is in another area, so only the enabled Koramangala hostels
        // remain, newest first.
        assertEquals(Arrays.asList("Cedar", "Amber"), names(a));
        s.enabledType = "false";
        save(s);
        // Saving the "false" choice only affects lists started afterwards. The list a keeps the
        // "true" filter it read when it started.
        assertEquals(Arrays.asList("Birch"), names(list()));

        // Changing a live record updates the open list a: Cedar fails its enabled rule and the
        // title drops to 1.
        put("hostels/+919800000003/status", false);
        assertEquals(Arrays.asList("Amber"), names(a));
        assertEquals("Hostels List : (1)", title(a));
        put("hostels/+919800000003/status", true);
        put("hostels/+919800000003/hostelName", "Cedar II");
        // A rename shows up both in the filtered list and in the unfiltered list all.
        assertEquals(Arrays.asList("Cedar II", "Amber"), names(a));
        assertEquals(5, names(all).size());
        assertTrue(names(all).contains("Cedar II"));
    }

    @Test
    public void hostelListMenuClearFilterFilterAndLogout() {
        login(Constants.USER_SUPERADMIN, SUPER);
        FirebaseMessaging.getInstance().subscribeToTopic("superAdmin");
        Constants.storeString(app(), "notificationId", "tok-1");
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        seed("01", "Amber", "Koramangala", Constants.MALE, true, 100);
        seed("02", "Birch", "Koramangala", Constants.FEMALE, true, 200);
        Search s = new Search();
        s.city = "Pune";
        s.gender = Constants.MALE;
        s.isGenderSelected = true;
        save(s);

        HostelList a = list();
        // Both hostels are in Bangalore, so the Pune filter leaves no rows.
        assertTrue(names(a).isEmpty());
        assertTrue(shadowOf(a).clickMenuItem(R.id.clearFilter));
        idle();
        // Clear filter removes the stored "search" preference and reloads the list without a
        // filter.
        assertNull(saved());
        assertEquals(Arrays.asList("Birch", "Amber"), names(a));
        assertEquals("Hostels List : (2)", title(a));

        shadowOf(a).clickMenuItem(R.id.filter);
        // Opening the filter screen also finishes this list.
        assertEquals(".Activity.SuperAdmin.AdminFilterHostelActivity", nextName(a));
        assertTrue(a.isFinishing());

        HostelList b = list();
        shadowOf(b).clickMenuItem(R.id.logout);
        idle();
        assertEquals(".Activity.SplashActivity", nextName(b));
        assertTrue(b.isFinishing());
        // Logout clears the login flag and mobile number but keeps the notification token keys. It
        // also leaves the "superAdmin" topic.
        assertFalse(Constants.getBoolean(app(), "isLoggedIn"));
        assertNull(Constants.getString(app(), "mobileNo"));
        assertEquals("tok-1", Constants.getString(app(), "notificationId"));
        assertTrue(Constants.getBoolean(app(), "isNotificationIdAvailable"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("superAdmin"));
    }

    @Test
    public void hostelListDropsDeletedHostelsAndStopsWhenDestroyed() {
        seed("01", "Amber", "Koramangala", Constants.MALE, true, 100);
        seed("02", "Birch", "Koramangala", Constants.MALE, true, 200);
        // Built through a controller so the test can destroy the activity later.
        ActivityController<HostelList> c = Robolectric.buildActivity(HostelList.class).setup();
        HostelList a = c.get();
        idle();
        // Writing null deletes the record, and the open list drops that row.
        put("hostels/+919800000001", null);
        assertEquals(Arrays.asList("Birch"), names(a));
        put("hostels/+919800000002", null);
        assertTrue(names(a).isEmpty());
        shadowOf(a).clickMenuItem(R.id.clearFilter);
        c.destroy();
        // After destroy, a new hostel no longer reaches the list, so the listener stops with the
        // activity.
        seed("03", "Cedar", "Koramangala", Constants.MALE, true, 300);
        assertTrue(names(a).isEmpty());
    }

    @Test
    public void filterScreenSavesChoicesAndListFollowsThem() {
        login(Constants.USER_SUPERADMIN, SUPER);
        seed("01", "Girls One", "Koramangala", Constants.FEMALE, true, 100);
        seed("02", "Girls Off", "Koramangala", Constants.FEMALE, false, 200);
        seed("03", "Boys One", "Koramangala", Constants.MALE, true, 300);
        seed("04", "Girls Far", "Indiranagar", Constants.FEMALE, true, 400);

        AdminFilterHostelActivity f = start(AdminFilterHostelActivity.class);
        click(f, R.id.search);
        // The city is checked first and the gender second. Until both are chosen, nothing is
        // opened.
        assertEquals("Please select the city", toast());
        click(f, R.id.city);
        pick(0);
        assertEquals("Bangalore", text(f, R.id.city));
        click(f, R.id.search);
        assertEquals("Please select the gender", toast());
        assertNull(next(f));
        click(f, R.id.gender);
        pick(1);
        assertEquals(Constants.FEMALE, text(f, R.id.gender));
        // Typed in lower case, this is saved as "Koramangala" (see below).
        type(f, R.id.area, "koramangala");
        click(f, R.id.price);
        pick(0);
        // Choice 0 on the price control is the enabled option, which is saved as enabledType
        // "true".
        assertEquals(Constants.HOSTEL_ENABLED, text(f, R.id.price));
        click(f, R.id.search);

        assertEquals(".Activity.SuperAdmin.HostelList", nextName(f));
        assertTrue(f.isFinishing());
        Search s = saved();
        assertEquals("Bangalore", s.city);
        assertTrue(s.isGenderSelected);
        assertEquals(Constants.FEMALE, s.gender);
        assertTrue(s.isAreaSelected);
        assertEquals("Koramangala", s.area);
        assertTrue(s.isEnabledSelected);
        assertEquals("true", s.enabledType);
        // Only Girls One is in Bangalore, female, in Koramangala and enabled.
        assertEquals(Arrays.asList("Girls One"), names(list()));
    }

    @Test
    public void filterScreenChecksAreaAndRestoresSavedFilter() {
        AdminFilterHostelActivity f = start(AdminFilterHostelActivity.class);
        click(f, R.id.city);
        pick(0);
        type(f, R.id.area, "Aundh");
        click(f, R.id.search);
        // The area is rejected even though no gender has been chosen, and no filter is saved.
        assertTrue(ShadowToast.showedToast("Please enter correct area"));
        assertNull(saved());

        Search s = new Search();
        s.city = "Bangalore";
        s.area = "Indiranagar";
        s.isAreaSelected = true;
        s.gender = Constants.FEMALE;
        s.isGenderSelected = true;
        s.priceType = Constants.HOSTEL_DISABLED;
        s.isEnabledSelected = true;
        s.enabledType = "false";
        save(s);
        f = start(AdminFilterHostelActivity.class);
        // A stored filter is loaded back into the city, area, gender and price fields. The price
        // field shows priceType.
        assertEquals("Bangalore", text(f, R.id.city));
        assertEquals("Indiranagar", text(f, R.id.area));
        assertEquals(Constants.FEMALE, text(f, R.id.gender));
        assertEquals(Constants.HOSTEL_DISABLED, text(f, R.id.price));
        click(f, R.id.city);
        // Choice 1 on the city picker is Pune.
        pick(1);
        // An empty area turns the area choice off and stores a null area.
        type(f, R.id.area, "");
        click(f, R.id.price);
        // Choice 2 on the price control turns off the enabled choice.
        pick(2);
        click(f, R.id.search);
        assertEquals(".Activity.SuperAdmin.HostelList", nextName(f));
        s = saved();
        assertEquals("Pune", s.city);
        assertFalse(s.isAreaSelected);
        assertNull(s.area);
        assertFalse(s.isEnabledSelected);
        assertEquals(Constants.FEMALE, s.gender);
        assertTrue(s.isGenderSelected);
    }

    @Test
    public void filterScreenStaysOnWrongArea() {
        AdminFilterHostelActivity f = start(AdminFilterHostelActivity.class);
        click(f, R.id.city);
        pick(0);
        click(f, R.id.gender);
        pick(0);
        type(f, R.id.area, "Aundh");
        click(f, R.id.search);
        assertEquals("Please enter correct area", toast());
        assertNull(next(f));
        assertNull(saved());
    }

    private static HostelDetails details(Hostel h) {
        login(Constants.USER_SUPERADMIN, SUPER);
        // Opens the details screen with the hostel in the same "hostel" extra that HostelList
        // sends.
        return start(HostelDetails.class, new Intent(app(), HostelDetails.class).putExtra("hostel", h));
    }

    private static void toggle(HostelDetails d) throws Exception {
        // Resets toasts so the wait matches this toggle's "Count updated" and not the one left
        // from an earlier toggle.
        ShadowToast.reset();
        click(d, R.id.fab);
        waitFor(() -> "Count updated".equals(toast()));
    }

    private static LocArea area(String name) {
        // Reads the per-area count record at enabled_areas/<name>.
        return read("enabled_areas/" + name, LocArea.class);
    }

    @Test
    public void enableDisableWritesStatusNotifiesOwnerAndCounts() throws Exception {
        FcmServer server = FcmServer.start(0);
        System.setProperty("fcm.base.url", server.baseUrl());
        try {
            Hostel h = seed("01", "Amber", "Koramangala", Constants.MALE, true, 100);
            h.notificationId = "owner-token";
            put("hostels/" + h.mobileNo + "/notificationId", "owner-token");
            LocArea la = new LocArea();
            la.areaName = "Koramangala";
            la.cityName = "Bangalore";
            la.count = 2;
            put("enabled_areas/Koramangala", la);

            HostelDetails d = details(h);
            Button fab = (Button) d.findViewById(R.id.fab);
            assertEquals("Disable Hostel", fab.getText().toString());
            toggle(d);
            // Disabling writes only the status and leaves the other fields, such as hostelName, in
            // place.
            assertFalse(read("hostels/" + h.mobileNo, Hostel.class).status);
            assertEquals("Amber", read("hostels/" + h.mobileNo, Hostel.class).hostelName);
            // Disabling lowers the area count from 2 to 1.
            assertEquals(1, area("Koramangala").count);
            assertEquals("Enable Hostel", fab.getText().toString());
            assertEquals(1, server.messages().size());
            String msg = server.messages().get(0);
            // The message goes to the owner's stored token and starts with the hostel's mobile
            // number.
            assertTrue(msg, msg.contains("owner-token") && msg.contains("+919800000001 Your hostel is deactivated, please Contact Us"));

            toggle(d);
            assertTrue(read("hostels/" + h.mobileNo + "/status", Boolean.class));
            // Enabling raises the count back to 2.
            assertEquals(2, area("Koramangala").count);
            assertEquals("Disable Hostel", fab.getText().toString());
            assertTrue(server.messages().get(1).contains("+919800000001 Your hostel is activated successfully"));

            put("enabled_areas/Koramangala/count", 0);
            // The hostel is enabled, so this toggle disables it. Starting from 0, the count stays
            // at 0 and does not go below it.
            toggle(d);
            assertEquals(0, area("Koramangala").count);
        } finally {
            server.stop();
        }
    }

    @Test
    public void areaCountRecordMadeWhenMissingAndKeptWhenOwnerUnreachable() throws Exception {
        FcmServer server = FcmServer.start(0);
        System.setProperty("fcm.base.url", server.baseUrl());
        try {
            Hostel off = seed("01", "Amber", "Aundh", Constants.MALE, false, 100);
            toggle(details(off));
            LocArea la = area("Aundh");
            // The Aundh hostel starts disabled and has no area record. Enabling it creates the
            // record with count 1 and takes the area and city from the hostel.
            assertEquals(1, la.count);
            assertEquals("Aundh", la.areaName);
            assertEquals("Bangalore", la.cityName);
        } finally {
            server.stop();
        }
        // The server has stopped, but fcm.base.url still points at it. Cedar also has no
        // notification token.
        Hostel h = seed("03", "Cedar", "Aundh", Constants.MALE, true, 300);
        HostelDetails d = details(h);
        click(d, R.id.fab);
        // The status write is awaited instead of a toast, because the count update is not expected
        // here.
        waitFor(() -> Boolean.FALSE.equals(read("hostels/" + h.mobileNo + "/status", Boolean.class)));
        // Gives any late callbacks time to arrive before the count is checked.
        Thread.sleep(1500);
        idle();
        // The count is not lowered when the owner cannot be notified, but the button still flips.
        assertEquals(1, area("Aundh").count);
        assertEquals("Enable Hostel", ((Button) d.findViewById(R.id.fab)).getText().toString());
    }

    private static String refresh() {
        // Runs the token-refresh handler directly and then idles so its posted work completes.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        idle();
        return FirebaseInstanceId.getInstance().getToken();
    }

    @Test
    public void tokenRefreshWrittenForOwnerAndSuperAdmin() {
        ownerLoggedIn();
        seed("02", "Birch", "Whitefield", Constants.MALE, true, 200);
        String token = refresh();
        assertEquals(token, Constants.getString(app(), "notificationId"));
        // For a logged-in owner, the token is saved in preferences and written into the owner's
        // hostel record.
        Hostel h = read("hostels/" + OWNER, Hostel.class);
        assertEquals(token, h.notificationId);
        // Only notificationId changes: the owner's name and Birch's record are left as they were.
        assertEquals("Sunrise", h.hostelName);
        assertEquals("Birch", read("hostels/+919800000002", Hostel.class).hostelName);

        login(Constants.USER_SUPERADMIN, SUPER);
        refresh();
        Map<?, ?> installs = (Map<?, ?>) read("UniqueAppInstalls", Object.class);
        // For the super admin, exactly one entry is added under UniqueAppInstalls, holding the
        // same token as NotificationToken.
        assertEquals(1, installs.size());
        assertEquals(token, ((Map<?, ?>) installs.values().iterator().next()).get("NotificationToken"));
    }

    @Test
    public void tokenRefreshOnlyStoredWhenNotAnAdmin() {
        String token = refresh();
        // With no one logged in, the token and its flag are still stored locally.
        assertEquals(token, Constants.getString(app(), "notificationId"));
        assertTrue(Constants.getBoolean(app(), "isNotificationIdAvailable"));
        studentLoggedIn();
        refresh();
        // Neither the logged-out refresh nor the student refresh writes anything to the database.
        assertNull(read("UniqueAppInstalls", Object.class));
        assertNull(read("hostels", Object.class));
        assertNull(read("students/" + STUDENT + "/notificationId", Object.class));
    }
}
