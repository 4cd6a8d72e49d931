/*
 * Robolectric tests for the student side of the app: searching for hostels, the dashboard list,
 * hostel details, registering interest, and the drawer menus. Each test seeds data with the
 * inherited put helper under paths such as "hostels/…", "enabled_areas/…" and "locations/…",
 * starts an activity and drives its views. It then checks the resulting toast, the next started
 * intent, the list rows or the stored preferences. Tests that notify the owner point the
 * "fcm.base.url" system property at a local server, and stopFcm resets that after every test. Work
 * that finishes later is awaited with idle or waitFor before asserting.
 */
package com.ixdador.hub;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdador.hub.Activity.ChangePassword;
import com.ixdador.hub.Activity.HostelDetails;
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.Activity.Student.SearchHostelActivity;
import com.ixdador.hub.Activity.Student.StudentDash;
import com.ixdador.hub.Activity.ViewHostelOnMap;
import com.ixdador.hub.Adapter.HostelAdapter;
import com.ixdador.hub.DTO.DoubleRoom;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Interest;
import com.ixdador.hub.DTO.LocArea;
import com.ixdador.hub.DTO.MultipleRoom;
import com.ixdador.hub.DTO.SingleRoom;
import com.ixdador.hub.DTO.VerifiedNumber;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import fcm.FcmServer;

import static com.ixdador.hub.Util.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StudentTest extends AppTest {
    /**
     * City and area names shared by seed and the tests, so the typed area and the stored hostels
     * use the same spelling.
     */
    private static final String BLR = "Bangalore", KOR = "Koramangala";
    /**
     * Set only by startFcm, so it stays null in tests that never start a server. A test that stops
     * the server itself nulls this so teardown does not stop it a second time.
     */
    private FcmServer fcm;

    /**
     * Clears the property even when fcm is null, because numberShownWhenFcmRefusesOrOffline sets
     * it without an FcmServer; otherwise a later test would inherit a stale address.
     */
    @After
    public void stopFcm() {
        if (fcm != null) fcm.stop();
        System.clearProperty("fcm.base.url");
    }

    /**
     * Stores an enabled area under enabled_areas/<area>. A count of 0 (Whitefield in
     * searchRejectsMissingChoices) leads to the "No Hostels registered in selected Area" toast
     * even though the area exists.
     */
    private static void area(String area, String city, int count) {
        LocArea a = new LocArea();
        a.areaName = area; a.cityName = city; a.count = count;
        put("enabled_areas/" + area, a);
    }

    /**
     * Reassigns the parameter, so "11" becomes "+919800000011", which is used both as the hostel's
     * number and as its key. Each stay has only a single room priced at fees, and updateLowest
     * runs after that room is assigned.
     */
    private static void stay(String no, String name, String city, String area, String cat, boolean on, int fees) {
        Hostel h = hostel(no = "+9198000000" + no, name, city, area, cat, on);
        h.singleRoom = (SingleRoom) room(new SingleRoom(), 1, fees);
        h.updateLowest();
        put("hostels/" + no, h);
    }

    /**
     * Six hostels covering each exclusion the dashboard must apply. For a male search in Bangalore
     * only Alpha (6000), Beta (4000) and Gamma (5000) qualify. Shut is cheapest at 1000 but is
     * disabled, Nest is female-only and Peak is in Pune.
     */
    private static void seed() {
        stay("11", "Alpha", BLR, KOR, MALE, true, 6000);
        stay("12", "Beta", BLR, "Indiranagar", MALE, true, 4000);
        stay("13", "Gamma", BLR, KOR, MALE, true, 5000);
        stay("14", "Shut", BLR, KOR, MALE, false, 1000);
        stay("15", "Nest", BLR, KOR, FEMALE, true, 1000);
        stay("16", "Peak", "Pune", "Kothrud", MALE, true, 1000);
    }

    /**
     * Saves the search choices first, so the dashboard reads them when it starts. A null area
     * lists the whole city: the Bangalore result includes hostels from both Koramangala and
     * Indiranagar.
     */
    private static StudentDash dash(String city, String area, String gender, String price) {
        search(city, area, gender, price);
        return start(StudentDash.class);
    }

    private static String names(Activity a) {
        return rows(a, R.id.hostelName);
    }

    /**
     * Builds each row through the adapter with no recycled view and reads one TextView from it.
     * For example, it returns "[Beta, Gamma, Alpha]"; with no adapter or no rows it returns "[]".
     */
    private static String rows(Activity a, int id) {
        ListView list = a.findViewById(R.id.hostels);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add(text(list.getAdapter().getView(i, null, list), id));
        return out.toString();
    }

    /**
     * Takes the next started intent and checks its target class. If nothing was started, i is null
     * and getComponent throws, so the test still fails.
     */
    private static Intent expect(Activity a, Class<?> type) {
        Intent i = next(a);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Passes the typed area as the assertion message, so a failure names the case that broke.
     */
    private static void says(Activity a, String area, String message) {
        type(a, R.id.area, area);
        click(a, R.id.search);
        assertEquals(area, message, toast());
    }

    /**
     * The extra is true here; the dashboard's filter item opens the search with it false (see
     * dashDrawerAndFilterMenu).
     */
    private static Intent searchIntent() {
        return new Intent(app(), SearchHostelActivity.class).putExtra("isFromSearchLoginActivity", true);
    }

    /**
     * Opens the drawer without animation, so the menu is ready as soon as this returns.
     */
    private static NavigationView nav(Activity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return a.findViewById(R.id.nav_view);
    }

    /**
     * idle lets the started activity, share chooser or dialog appear before the caller inspects
     * it.
     */
    private static void navTo(Activity a, int id) {
        nav(a).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Reports visibility of the logout and change-password items as "a b": "false false" for a
     * guest, "true true" for a logged-in student.
     */
    private static String items(NavigationView n) {
        return n.getMenu().findItem(R.id.nav_camera).isVisible() + " " + n.getMenu().findItem(R.id.changePassword).isVisible();
    }

    private static void opens(Activity a, int id, Class<?> type) {
        navTo(a, id);
        expect(a, type);
    }

    /**
     * The next intent wraps the real one in EXTRA_INTENT; the text inside must contain the app's
     * package id.
     */
    private static void assertShares(Activity a) {
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ixdador.hub"));
    }

    /**
     * Stores a notification token before logging out, then checks that logout clears the login
     * flag and the student but keeps the token and its flag. It also checks that the activity
     * finishes and SplashActivity starts.
     */
    private static void assertLogsOut(Activity a) {
        storeString(app(), "notificationId", "tok-s");
        storeBoolean(app(), "isNotificationIdAvailable", true);
        opens(a, R.id.nav_camera, SplashActivity.class);
        assertTrue(a.isFinishing());
        assertFalse(getBoolean(app(), "isLoggedIn"));
        assertNull(getString(app(), "student"));
        assertEquals("tok-s", getString(app(), "notificationId"));
        assertTrue(getBoolean(app(), "isNotificationIdAvailable"));
    }

    /**
     * Adds a second hostel image after whatever hostel() sets; detailsShowRoomsFoodAndAddress
     * expects exactly imageurls[0], imageurls[1] and the two room images. The empty DoubleRoom
     * drives the "not available" view, and multiple sharing has 5 places at 3000.
     */
    private static Hostel fullHostel() {
        Hostel h = hostel(OWNER, "Green Nest", BLR, KOR, MALE, true);
        h.imageurls.add("drawable://" + R.drawable.ic_checked);
        h.singleRoom = (SingleRoom) room(new SingleRoom(), 2, 6000);
        h.singleRoom.facilities = new ArrayList<>(Arrays.asList("Wi-Fi", "Mess"));
        h.singleRoom.roomImageUrl = "drawable://" + R.drawable.ic_available;
        h.doubleRoom = new DoubleRoom();
        h.multipleRoom = (MultipleRoom) room(new MultipleRoom(), 5, 3000);
        h.multipleRoom.roomImageUrl = "drawable://" + R.drawable.ic_unchecked;
        h.breakfast = "Idli"; h.lunch = "Rice"; h.dinner = "Roti";
        h.notificationId = "owner-token";
        put("hostels/" + OWNER, h);
        return h;
    }

    private static HostelDetails details(Hostel h) {
        return start(HostelDetails.class, new Intent(app(), HostelDetails.class).putExtra("hostel", h));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Combines vacancy and fees, for example "2/6000" for the single room of fullHostel.
     */
    private static String shows(Activity d) {
        return text(d, R.id.vacancy) + "/" + text(d, R.id.monthlyFees);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Port 0 lets the system choose a free port; baseUrl then carries that port into the property.
     */
    private void startFcm() throws Exception {
        fcm = FcmServer.start(0);
        System.setProperty("fcm.base.url", fcm.baseUrl());
    }

    /**
     * The area is typed in lower case and still matches Koramangala. Gamma is excluded because it
     * is in Indiranagar, and Beta (4000) is listed before Alpha (6000).
     */
    @Test
    public void searchByAreaListsItsHostels() {
        area(KOR, BLR, 2);
        stay("11", "Alpha", BLR, KOR, FEMALE, true, 6000);
        stay("12", "Beta", BLR, KOR, FEMALE, true, 4000);
        stay("13", "Gamma", BLR, "Indiranagar", FEMALE, true, 1000);
        SearchHostelActivity a = start(SearchHostelActivity.class, searchIntent());
        click(a, R.id.city); pick(0);
        click(a, R.id.gender); pick(1);
        click(a, R.id.price); pick(1);
        type(a, R.id.area, "koramangala");
        click(a, R.id.search);
        expect(a, StudentDash.class);
        assertEquals("[Beta, Alpha]", names(start(StudentDash.class)));
    }

    /**
     * The order of the checks matters. With no city, the city prompt comes first. An area with no
     * city gives the pairing message. Whitefield (count 0) and Kothrud (in Pune) both give the
     * no-hostels toast. An empty area after choosing a city asks for gender. Picking Mysore, which
     * has a location but no enabled area, toasts at once. No search ever starts an activity.
     */
    @Test
    public void searchRejectsMissingChoices() {
        put("locations/Mysore", "Vijayanagar");
        area(KOR, BLR, 1);
        area("Whitefield", BLR, 0);
        area("Kothrud", "Pune", 1);
        SearchHostelActivity a = start(SearchHostelActivity.class, searchIntent());
        String none = "No Hostels registered in selected Area";
        says(a, "", "Please select the city");
        says(a, KOR, "Select city and corresponding area !");
        click(a, R.id.city); pick(0);
        says(a, "Whitefield", none);
        says(a, "Kothrud", none);
        says(a, "", "Please select the gender");
        click(a, R.id.city); pick(1);
        assertEquals("No Hostels Enabled for the Mysore", toast());
        says(a, KOR, none);
        assertNull(next(a));
    }

    /**
     * Every field is refilled from the saved search, so Search works without picking anything. The
     * home button then finishes the activity.
     */
    @Test
    public void savedSearchIsRestored() {
        area(KOR, BLR, 1);
        search(BLR, KOR, MALE, PRICE_HIGH_LOW);
        SearchHostelActivity a = start(SearchHostelActivity.class);
        assertEquals(BLR, text(a, R.id.city));
        assertEquals(KOR, text(a, R.id.area));
        assertEquals(MALE, text(a, R.id.gender));
        assertEquals(PRICE_HIGH_LOW, text(a, R.id.price));
        click(a, R.id.search);
        expect(a, StudentDash.class);
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    /**
     * Item 3 acts as LogIn for a guest and opens LoginActivity. After login, the same item becomes
     * Logout and is checked by assertLogsOut. The rate dialog's positive button opens the market
     * URI.
     */
    @Test
    public void searchDrawer() {
        SearchHostelActivity out = start(SearchHostelActivity.class, searchIntent());
        assertEquals("LogIn", nav(out).getMenu().getItem(3).getTitle());
        opens(out, R.id.nav_camera, LoginActivity.class);
        studentLoggedIn();
        SearchHostelActivity a = start(SearchHostelActivity.class, searchIntent());
        assertEquals("Logout", nav(a).getMenu().getItem(3).getTitle());
        opens(a, R.id.contactUs, ContactUs.class);
        opens(a, R.id.changePassword, ChangePassword.class);
        navTo(a, R.id.nav_share);
        assertShares(a);
        navTo(a, R.id.rateApp);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.ixdador.hub", next(a).getDataString());
        assertLogsOut(a);
    }

    /**
     * The price column confirms that the order follows the fees: 4000, 5000, 6000. Clicking row 0
     * passes that row's Hostel to the details screen.
     */
    @Test
    public void dashListsHostelsCheapestFirst() {
        seed();
        StudentDash d = dash(BLR, null, MALE, PRICE_LOW_HIGH);
        assertEquals("[Beta, Gamma, Alpha]", names(d));
        assertEquals("[4000, 5000, 6000]", rows(d, R.id.price));
        clickRow((ListView) d.findViewById(R.id.hostels), 0);
        assertEquals("Beta", ((Hostel) expect(d, HostelDetails.class).getSerializableExtra("hostel")).hostelName);
    }

    /**
     * The reset clears the Pune toast, so the second "No hostels " check proves that the
     * Whitefield search raised its own toast. The message has a trailing space.
     */
    @Test
    public void dashSortsAndFilters() {
        seed();
        assertEquals("[Alpha, Gamma, Beta]", names(dash(BLR, null, MALE, PRICE_HIGH_LOW)));
        assertEquals("[Gamma, Alpha]", names(dash(BLR, KOR, MALE, PRICE_LOW_HIGH)));
        assertEquals("[Nest]", names(dash(BLR, KOR, FEMALE, PRICE_LOW_HIGH)));
        assertEquals("[]", names(dash("Pune", null, FEMALE, PRICE_LOW_HIGH)));
        assertEquals("No hostels ", toast());
        org.robolectric.shadows.ShadowToast.reset();
        assertEquals("[]", names(dash(BLR, "Whitefield", MALE, PRICE_LOW_HIGH)));
        assertEquals("No hostels ", toast());
    }

    /**
     * Filtering finishes later, so each case polls with waitFor. "GAM" matches a name regardless
     * of case and "indiranagar" matches an area. Both imageView3 and hideKeyboard empty the box
     * and restore the full list.
     */
    @Test
    public void dashTextFilter() throws Exception {
        seed();
        StudentDash d = dash(BLR, null, MALE, PRICE_NO_FILTER);
        for (String[] c : new String[][]{{"GAM", "[Gamma]"}, {"indiranagar", "[Beta]"}, {"zzz", "[]"}}) {
            type(d, R.id.search, c[0]);
            waitFor(() -> names(d).equals(c[1]));
        }
        click(d, R.id.imageView3);
        waitFor(() -> names(d).equals("[Alpha, Beta, Gamma]"));
        assertEquals("", text(d, R.id.search));
        type(d, R.id.search, "alp");
        waitFor(() -> names(d).equals("[Alpha]"));
        click(d, R.id.hideKeyboard);
        waitFor(() -> names(d).equals("[Alpha, Beta, Gamma]"));
        assertEquals("", text(d, R.id.search));
    }

    /**
     * A guest sees the app name in the header and no account items. After login, the header shows
     * the student's name and number.
     */
    @Test
    public void dashDrawerAndFilterMenu() {
        StudentDash guest = dash(BLR, null, MALE, PRICE_NO_FILTER);
        NavigationView n = nav(guest);
        assertEquals("Hostel Hub", text(n.getHeaderView(0), R.id.username));
        assertEquals("false false", items(n));
        studentLoggedIn();
        StudentDash d = dash(BLR, null, MALE, PRICE_NO_FILTER);
        n = nav(d);
        assertEquals("Asha", text(n.getHeaderView(0), R.id.username));
        assertEquals(STUDENT, text(n.getHeaderView(0), R.id.mobileNo));
        assertEquals("true true", items(n));
        shadowOf(d).clickMenuItem(R.id.filter);
        assertFalse(expect(d, SearchHostelActivity.class).getBooleanExtra("isFromSearchLoginActivity", true));
        opens(d, R.id.changePassword, ChangePassword.class);
        opens(d, R.id.contactUs, ContactUs.class);
        navTo(d, R.id.nav_share);
        assertShares(d);
        assertLogsOut(d);
    }

    /**
     * Slider URLs are compared as a set, so their order is not checked. With no room chosen,
     * multiple sharing is shown. The owner's number stays blurred until interest is registered.
     * Tapping the address copies it to the clipboard.
     */
    @Test
    public void detailsShowRoomsFoodAndAddress() {
        studentLoggedIn();
        Hostel h = fullHostel();
        HostelDetails d = details(h);
        assertEquals("Green Nest", d.getSupportActionBar().getTitle());
        SliderAdapter slides = ((InfinitePagerAdapter) ((ViewPagerEx) d.findViewById(R.id.daimajia_slider_viewpager)).getAdapter()).getRealAdapter();
        HashSet<String> urls = new HashSet<>();
        for (int i = 0; i < slides.getCount(); i++) urls.add(slides.getSliderView(i).getUrl());
        assertEquals(new HashSet<>(Arrays.asList(h.imageurls.get(0), h.imageurls.get(1),
                h.singleRoom.roomImageUrl, h.multipleRoom.roomImageUrl)), urls);
        assertEquals("5/3000", shows(d));
        click(d, R.id.singleSharing);
        assertEquals("2/6000", shows(d));
        assertEquals("Wi-Fi, Mess", text(d, R.id.facilities));
        click(d, R.id.doubleSharing);
        assertTrue(shown(d, R.id.notAvailable));
        assertFalse(shown(d, R.id.sharingLay));
        click(d, R.id.multipleSharing);
        assertTrue(shown(d, R.id.sharingLay));
        assertEquals("5/3000", shows(d));
        assertEquals("Idli Rice Roti", text(d, R.id.breatfast) + " " + text(d, R.id.lunch) + " " + text(d, R.id.dinner));
        assertFalse(shown(d, R.id.mobileNumber));
        assertTrue(shown(d, R.id.blurMobileNumber));
        click(d, R.id.address);
        assertEquals("Address Copied", toast());
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        assertEquals(h.address, clip.getPrimaryClip().getItemAt(0).getText());

        // A hostel with no rooms at all shows "not available" from the start.
        d = details(hostel(OWNER, "Bare", BLR, KOR, MALE, true));
        assertTrue(shown(d, R.id.notAvailable));
        assertFalse(shown(d, R.id.sharingLay));
    }

    /**
     * Single sharing is chosen before the fab, so the stored Interest has SINGLE_SHARING. The push
     * goes to the owner's token with the admin user type. The interest is written under a
     * generated key, read back through the single entry of the map.
     */
    @Test
    public void interestNotifiesOwnerAndShowsNumber() throws Exception {
        startFcm();
        studentLoggedIn();
        HostelDetails d = details(fullHostel());
        click(d, R.id.singleSharing);
        click(d, R.id.fab);
        waitFor(() -> shown(d, R.id.mobileNumber));
        JsonObject sent = new Gson().fromJson(fcm.messages().get(0), JsonObject.class), data = sent.getAsJsonObject("data");
        assertEquals("owner-token", sent.getAsJsonArray("registration_ids").get(0).getAsString());
        assertEquals(OWNER + " New Interest Received by Asha", data.get("message").getAsString());
        assertEquals(USER_ADMIN, data.get("userType").getAsString());
        Map<?, ?> all = read("interest", Map.class);
        assertEquals(1, all.size());
        Interest i = read("interest/" + all.keySet().iterator().next(), Interest.class);
        assertEquals("Asha " + STUDENT + " " + OWNER + " Green Nest " + SINGLE_SHARING,
                i.studentName + " " + i.studentMobileNo + " " + i.hostelMobileNo + " " + i.hostelName + " " + i.roomType);
        assertTrue(i.timestamp instanceof Number);
        assertEquals(OWNER, text(d, R.id.mobileNumber));
        assertFalse(shown(d, R.id.blurMobileNumber));
        assertFalse(shown(d, R.id.fab));
        click(d, R.id.mobileNumber);
        Intent dial = next(d);
        assertEquals(Intent.ACTION_DIAL + " tel:" + OWNER, dial.getAction() + " " + dial.getDataString());
    }

    /**
     * The details controller is paused and stopped while the login screen runs, then restarted, as
     * happens when returning. Login finishes without starting anything new. The second fab click
     * succeeds with the restored session. The typed number drops the first three characters of
     * STUDENT.
     */
    @Test
    public void loggedOutStudentLogsInAndComesBack() throws Exception {
        startFcm();
        Hostel h = fullHostel();
        studentLoggedIn();
        storeBoolean(app(), "isLoggedIn", false);
        storeString(app(), "student", null);
        VerifiedNumber v = new VerifiedNumber();
        v.mobileNo = STUDENT; v.user = USER_STUDENT;
        put("verifiedNumbers/v1", v);
        ActivityController<HostelDetails> c = Robolectric.buildActivity(HostelDetails.class, new Intent(app(), HostelDetails.class).putExtra("hostel", h)).setup();
        HostelDetails d = c.get();
        idle();
        click(d, R.id.fab);
        Intent login = expect(d, LoginActivity.class);
        assertTrue(login.getBooleanExtra("isFromHostelDetails", false));
        assertEquals(OWNER, login.getStringExtra("hostelMobileNo"));
        c.pause().stop();
        LoginActivity l = start(LoginActivity.class, login);
        type(l, R.id.mobileNo, STUDENT.substring(3));
        type(l, R.id.password, "secret1");
        click(l, R.id.login);
        assertTrue(l.isFinishing());
        assertNull(next(l));
        c.restart().resume();
        idle();
        click(d, R.id.fab);
        waitFor(() -> shown(d, R.id.mobileNumber));
        assertTrue(fcm.messages().get(0).contains("New Interest Received by Asha"));
    }

    /**
     * The server is stopped before use, so the send cannot connect. The number is still revealed
     * and the interest is still stored.
     */
    @Test
    public void numberShownWhenFcmUnreachable() throws Exception {
        startFcm();
        fcm.stop();
        fcm = null;
        studentLoggedIn();
        HostelDetails d = details(fullHostel());
        click(d, R.id.fab);
        waitFor(() -> shown(d, R.id.mobileNumber));
        assertFalse(shown(d, R.id.fab));
        assertEquals(1, read("interest", Map.class).size());
    }

    /**
     * The hostel name is percent-encoded in the geo query. Coordinates of 0,0 count as no
     * location: a toast and finish, with no intent.
     */
    @Test
    public void mapShowsPositionOrToast() {
        studentLoggedIn();
        Hostel h = fullHostel();
        h.latitude = 12.93; h.longitude = 77.62;
        HostelDetails d = details(h);
        click(d, R.id.viewHostelOnMap);
        ViewHostelOnMap m = start(ViewHostelOnMap.class, expect(d, ViewHostelOnMap.class));
        Intent geo = next(m);
        assertEquals(Intent.ACTION_VIEW + " geo:12.93,77.62?q=12.93,77.62(Green%20Nest)", geo.getAction() + " " + geo.getDataString());
        assertTrue(m.isFinishing());
        h.latitude = 0; h.longitude = 0;
        m = start(ViewHostelOnMap.class, new Intent(app(), ViewHostelOnMap.class).putExtra("hostel", h));
        assertEquals("Location not available", toast());
        assertNull(next(m));
        assertTrue(m.isFinishing());
    }

    /**
     * A JDK HttpServer with no contexts answers 404, so the send fails but the number still shows
     * and the progress dialog is closed. With no active network, the number appears at once
     * without waiting.
     */
    @Test
    public void numberShownWhenFcmRefusesOrOffline() throws Exception {
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.start();
        System.setProperty("fcm.base.url", "http://127.0.0.1:" + none.getAddress().getPort() + "/");
        studentLoggedIn();
        HostelDetails d = details(fullHostel());
        click(d, R.id.fab);
        waitFor(() -> shown(d, R.id.mobileNumber));
        none.stop(0);
        assertFalse(d.mDialog.isShowing());
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        HostelDetails o = details(fullHostel());
        click(o, R.id.fab);
        assertTrue(shown(o, R.id.mobileNumber));
        assertFalse(o.mDialog.isShowing());
    }

    /**
     * After onlyBrowserOpens, the positive button must fall back to the https store page instead
     * of the market URI.
     */
    private static void ratesWithoutStore(Activity a) {
        String url = "https://play.google.com/store/apps/details?id=com.ixdador.hub&hl=en";
        onlyBrowserOpens(url);
        navTo(a, R.id.rateApp);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, next(a).getDataString());
    }

    @Test
    public void rateWithoutStoreOpensStorePage() {
        ratesWithoutStore(dash(BLR, null, MALE, PRICE_NO_FILTER));
        ratesWithoutStore(start(SearchHostelActivity.class, searchIntent()));
    }

    /**
     * -1 marks "no result yet"; the filter callback replaces it with the match count, which
     * waitFor polls for.
     */
    private static int found(HostelAdapter a, String s) throws Exception {
        int[] n = {-1};
        a.getFilter().filter(s, c -> n[0] = c);
        waitFor(() -> n[0] >= 0);
        return n[0];
    }

    /**
     * The filter must search the list given to updateDataList: "new" finds only the added hostel,
     * and "" matches both.
     */
    @Test
    public void updatedHostelListIsSearched() throws Exception {
        Hostel old = hostel(OWNER, "Old", BLR, KOR, MALE, true);
        HostelAdapter a = new HostelAdapter(app(), new ArrayList<>(Arrays.asList(old)));
        a.updateDataList(new ArrayList<>(Arrays.asList(old, hostel(STUDENT, "New", BLR, KOR, MALE, true))));
        assertEquals(1, found(a, "new"));
        assertEquals(2, found(a, ""));
    }

    /**
     * With contact_us stored as null, the website button starts nothing.
     */
    @Test
    public void contactWebsiteBeforeDataDoesNothing() {
        put("contact_us", null);
        ContactUs c = start(ContactUs.class);
        click(c, R.id.website);
        assertNull(next(c));
    }

    /**
     * After destroy, adding Mysore must not grow the city dialog, so the list counts the same as
     * before.
     */
    @Test
    public void closedSearchStopsListening() {
        ActivityController<SearchHostelActivity> c = Robolectric.buildActivity(SearchHostelActivity.class, searchIntent()).setup();
        idle();
        click(c.get(), R.id.city);
        int n = ((AlertDialog) dialog()).getListView().getCount();
        c.pause().stop().destroy();
        put("locations/Mysore", "Vijayanagar");
        click(c.get(), R.id.city);
        assertEquals(n, ((AlertDialog) dialog()).getListView().getCount());
    }
}
