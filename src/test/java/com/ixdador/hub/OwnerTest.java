/*
 * Tests the hostel owner's screens under Robolectric: the admin home and its drawer, room, food
 * and hostel-detail editing, image upload and deletion, the list of student interests, and the
 * rate prompt. Each test sets up an owner session with ownerLoggedIn and seeds server paths with
 * put. It then starts an activity, drives it with click, type and pick, and checks the toast, the
 * next started intent and the records read back. The hostel is checked in two copies: saved()
 * reads the hostels/<OWNER> path and stored() decodes the JSON cached under the "hostel"
 * preference. Several tests change a server field such as status before a screen saves, to prove
 * the save keeps it.
 */
package com.ixdador.hub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdador.hub.Activity.Admin.CreatePost;
import com.ixdador.hub.Activity.Admin.EditHostelDetails;
import com.ixdador.hub.Activity.Admin.FoodDetails;
import com.ixdador.hub.Activity.Admin.HostelImages;
import com.ixdador.hub.Activity.Admin.InterestActivity;
import com.ixdador.hub.Activity.Admin.NavAdmin;
import com.ixdador.hub.Activity.Admin.RoomManagement;
import com.ixdador.hub.Activity.HostelDetails;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Interest;
import com.ixdador.hub.DTO.Room;
import com.ixdador.hub.Util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds on AppTest for OWNER, STUDENT, the owner fixture returned by ownerLoggedIn and the
 * start/next/toast helpers used throughout.
 */
public class OwnerTest extends AppTest {

    /**
     * Decodes the cached hostel from the "hostel" preference with Gson; this is the copy screens
     * keep locally after a save.
     */
    private static Hostel stored() {
        return new Gson().fromJson(Constants.getString(app(), "hostel"), Hostel.class);
    }

    /**
     * Reads the hostel record at hostels/<OWNER>, the copy the screens write to.
     */
    private static Hostel saved() {
        return read("hostels/" + OWNER, Hostel.class);
    }

    /**
     * Writes both copies so a screen reading either one starts from the same edited fixture; tests
     * that tweak the owner fixture call this before starting a screen.
     */
    private static void store(Hostel hostel) {
        put("hostels/" + OWNER, hostel);
        Constants.storeString(app(), "hostel", new Gson().toJson(hostel));
    }

    /**
     * Builds the row straight from the adapter with no recycled view, so the row reflects the
     * current adapter data even when the list has not been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the drawable resource id the shadow recorded for that ImageView, so a row can be
     * compared with ids such as R.drawable.ic_checked.
     */
    private static int icon(View row, int id) {
        return shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Joins the current dialog's list items, each followed by ';'; two cities give
     * "Bangalore;Pune;". The cast means dialog() must return a support AlertDialog.
     */
    private static String dialogItems() {
        ListAdapter items = ((AlertDialog) dialog()).getListView().getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) out.append(items.getItem(i)).append(';');
        return out.toString();
    }

    private static void drawerItem(NavAdmin nav, int id) {
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Runs work the menu handler posted, so the activity it starts is recorded before nextName
        // is asked.
        idle();
    }

    @Test
    public void navAdminRefreshesHostelWithNotificationIdAndOpensTilesAndDrawerItems() {
        ownerLoggedIn();
        // Only the server copy gets this description, so the stored() check below shows NavAdmin
        // re-reads the hostel from the server and refreshes the cached JSON.
        put("hostels/" + OWNER + "/description", "Refreshed on server");
        // With the flag and token stored before NavAdmin starts, it writes the token into the
        // hostel record (checked as saved().notificationId).
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "token-42");
        NavAdmin nav = start(NavAdmin.class);
        assertEquals("token-42", saved().notificationId);
        assertEquals("Refreshed on server", stored().description);
        View header = ((NavigationView) nav.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Sunrise", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals(OWNER, ((TextView) header.findViewById(R.id.mobileNo)).getText().toString());

        // The three tiles map by index to the roomType extra passed to RoomManagement: single,
        // double, then multiple sharing.
        int[] tiles = {R.id.singleSharing, R.id.doubleSharing, R.id.multipleSharing};
        String[] types = {Constants.SINGLE_SHARING, Constants.DOUBLE_SHARING, Constants.MULTIPLE_SHARING};
        for (int i = 0; i < 3; i++) {
            click(nav, tiles[i]);
            Intent intent = next(nav);
            assertEquals(RoomManagement.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getStringExtra("roomType"));
        }
        click(nav, R.id.foodLay);
        assertEquals(".Activity.Admin.FoodDetails", nextName(nav));
        click(nav, R.id.previewLay);
        assertEquals(".Activity.HostelDetails", nextName(nav));

        // Each drawer item is paired by index with the class name, relative to the app package, of
        // the screen it must start.
        int[] items = {R.id.images, R.id.updateHostel, R.id.updateFoodDetails, R.id.previewHostel,
                R.id.notification, R.id.changePassword, R.id.contactUs};
        String[] screens = {".Activity.Admin.HostelImages", ".Activity.Admin.EditHostelDetails",
                ".Activity.Admin.FoodDetails", ".Activity.HostelDetails", ".Activity.Admin.InterestActivity",
                ".Activity.ChangePassword", ".ContactUs"};
        for (int i = 0; i < items.length; i++) {
            drawerItem(nav, items[i]);
            assertEquals(screens[i], nextName(nav));
        }
        // Navigating from the tiles and the drawer leaves NavAdmin running; only logout finishes
        // it.
        assertFalse(nav.isFinishing());

        // With this extra NavAdmin forwards straight to InterestActivity as soon as it starts.
        Intent fromNotification = new Intent(app(), NavAdmin.class).putExtra("fromNotificationClicked", true);
        assertEquals(".Activity.Admin.InterestActivity", nextName(start(NavAdmin.class, fromNotification)));
    }

    @Test
    public void logoutKeepsOnlyTheNotificationIdAndGoesToSplash() {
        ownerLoggedIn();
        NavAdmin nav = start(NavAdmin.class);
        // No token was stored when NavAdmin started, so nothing was written to the record.
        assertNull("no id stored, none written", saved().notificationId);
        // The token is stored only after start, so logout must keep it in preferences without
        // having written it anywhere.
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "token-7");
        drawerItem(nav, R.id.logout);
        assertEquals(".Activity.SplashActivity", nextName(nav));
        assertTrue(nav.isFinishing());
        // Logout clears the session keys (login flag, USER, mobileNo, hostel) but keeps both
        // notification keys.
        assertFalse(Constants.getBoolean(app(), "isLoggedIn"));
        assertNull(Constants.getString(app(), "USER"));
        assertNull(Constants.getString(app(), "mobileNo"));
        assertNull(Constants.getString(app(), "hostel"));
        assertTrue(Constants.getBoolean(app(), "isNotificationIdAvailable"));
        assertEquals("token-7", Constants.getString(app(), "notificationId"));
    }

    @Test
    public void roomManagementSavesRoomWithFacilitiesAndLowestValues() {
        ownerLoggedIn();
        // The extra facilities are split on the comma with spaces trimmed and appended, giving
        // seven rows with Wi-Fi first and "AC" last.
        put("facilities/more", "Gym , AC");
        put("hostels/" + OWNER + "/status", false);
        Intent intent = new Intent(app(), RoomManagement.class).putExtra("roomType", Constants.DOUBLE_SHARING);
        RoomManagement rooms = start(RoomManagement.class, intent);
        assertEquals("Double Sharing", rooms.getSupportActionBar().getTitle().toString());
        // The double room has not been added yet, so the form starts empty.
        assertEquals("", text(rooms, R.id.vacancy));
        ListView list = (ListView) rooms.findViewById(R.id.facilities);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Wi-Fi", ((TextView) row(list, 0).findViewById(R.id.facilityName)).getText().toString());
        assertEquals("AC", ((TextView) row(list, 6).findViewById(R.id.facilityName)).getText().toString());
        // Clicks toggle rows: row 0 on, row 6 on, row 1 on, row 0 off, leaving AC and Mess. They
        // are saved in the order they were ticked, ["AC", "Mess"], not in row order.
        clickRow(list, 0);
        clickRow(list, 6);
        clickRow(list, 1);
        clickRow(list, 0);
        type(rooms, R.id.vacancy, "5");
        type(rooms, R.id.monthlyFees, "4500");
        click(rooms, R.id.save);
        assertEquals("Room Details Updated !!", toast());
        assertTrue(rooms.isFinishing());
        Hostel hostel = saved();
        Room room = hostel.doubleRoom;
        assertEquals(Constants.DOUBLE_SHARING, room.roomType);
        assertTrue(room.isAdded);
        assertEquals(5, room.vacancy);
        assertEquals(4500, room.monthlyFees);
        assertEquals(Arrays.asList("AC", "Mess"), room.facilities);
        // Lowest values span every added room: price min(6000 single, 4500 double) = 4500, vacancy
        // min(2 single, 5 double) = 2.
        assertEquals(4500, hostel.lowestPrice);
        assertEquals(2, hostel.lowestVacancy);
        assertEquals(6000, hostel.singleRoom.monthlyFees);
        assertEquals(4500, stored().doubleRoom.monthlyFees);
        // The status set to false on the server before the save is kept.
        assertFalse(hostel.status);
    }

    @Test
    public void roomManagementShowsSavedRoomAndRefusesEmptyInput() {
        Hostel hostel = ownerLoggedIn();
        // Ticks Mess, the facility in row 1, so that row shows ic_checked while row 0 shows
        // ic_unchecked.
        hostel.singleRoom.facilities = new java.util.ArrayList<>(Arrays.asList("Mess"));
        store(hostel);
        Intent intent = new Intent(app(), RoomManagement.class).putExtra("roomType", Constants.SINGLE_SHARING);
        RoomManagement rooms = start(RoomManagement.class, intent);
        assertEquals("2", text(rooms, R.id.vacancy));
        assertEquals("6000", text(rooms, R.id.monthlyFees));
        ListView list = (ListView) rooms.findViewById(R.id.facilities);
        assertEquals(R.drawable.ic_checked, icon(row(list, 1), R.id.isSelected));
        assertEquals(R.drawable.ic_unchecked, icon(row(list, 0), R.id.isSelected));
        // Vacancy is checked before fees, and a refused save neither finishes the screen nor
        // changes the stored vacancy of 2.
        type(rooms, R.id.vacancy, "");
        click(rooms, R.id.save);
        assertEquals("Enter Vacancy", toast());
        type(rooms, R.id.vacancy, "1");
        type(rooms, R.id.monthlyFees, "");
        click(rooms, R.id.save);
        assertEquals("Enter Monthly Fees", toast());
        assertFalse(rooms.isFinishing());
        assertEquals(2, saved().singleRoom.vacancy);

        type(rooms, R.id.monthlyFees, "7000");
        // Unticking the only selected facility saves facilities as null rather than an empty list.
        clickRow(list, 1);
        click(rooms, R.id.save);
        hostel = saved();
        assertNull("the selected Mess was unticked", hostel.singleRoom.facilities);
        // Only the single room is added at this point, so its new values 7000 and 1 are the
        // lowest.
        assertEquals(7000, hostel.lowestPrice);
        assertEquals(1, hostel.lowestVacancy);

        // Reuses the same intent for a multiple-sharing room. A vacancy of 0 is accepted, and the
        // lows become min(7000, 3000) = 3000 and min(1, 0) = 0.
        intent.putExtra("roomType", Constants.MULTIPLE_SHARING);
        rooms = start(RoomManagement.class, intent);
        type(rooms, R.id.vacancy, "0");
        type(rooms, R.id.monthlyFees, "3000");
        click(rooms, R.id.save);
        hostel = saved();
        assertEquals(Constants.MULTIPLE_SHARING, hostel.multipleRoom.roomType);
        assertEquals(3000, hostel.lowestPrice);
        assertEquals(0, hostel.lowestVacancy);
    }

    @Test
    public void foodDetailsShowsAndSavesMeals() {
        Hostel hostel = ownerLoggedIn();
        // Breakfast is seeded through both copies, so the form shows it while lunch stays empty.
        hostel.breakfast = "Idli";
        store(hostel);
        FoodDetails food = start(FoodDetails.class);
        assertEquals("Idli", text(food, R.id.breatfast));
        assertEquals("", text(food, R.id.lunch));
        type(food, R.id.lunch, "Rice, Dal");
        type(food, R.id.dinner, "Chapati");
        click(food, R.id.updateFoodDetails);
        // The toast text includes its trailing space.
        assertEquals("Food Details Updated !! ", toast());
        assertTrue(food.isFinishing());
        hostel = saved();
        assertEquals("Idli", hostel.breakfast);
        assertEquals("Rice, Dal", hostel.lunch);
        assertEquals("Chapati", hostel.dinner);
        // Fields the form does not edit, such as the hostel name, survive the save.
        assertEquals("Sunrise", hostel.hostelName);
        assertEquals("Chapati", stored().dinner);
    }

    /** The colour at the centre of what the image view shows (0 while it shows nothing). */
    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A null drawable or a non-bitmap one fails the instanceof test and counts as showing
        // nothing.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Waits for an image view under the given view to show the colour. */
    private static void waitForImage(final View view, final int colour) throws Exception {
        // waitFor re-evaluates the lambda until it holds. Each try first calls later(50) so
        // asynchronous image loading can progress before the tree is searched.
        waitFor(() -> {
            later(50);
            return shows(view, colour);
        });
    }

    /**
     * Searches depth-first for any ImageView, at any depth, whose centre pixel has the colour. The
     * loop condition ends at once for views that are not groups.
     */
    private static boolean shows(View view, int colour) {
        if (view instanceof ImageView && centre((ImageView) view) == colour) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), colour)) return true;
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hostelImagesAddsAnImageThroughCreatePost() throws Exception {
        ownerLoggedIn();
        // A controller is kept so the screen can be paused and resumed later to force a reload.
        ActivityController<HostelImages> controller = Robolectric.buildActivity(HostelImages.class).setup();
        idle();
        HostelImages images = controller.get();
        ListView list = (ListView) images.findViewById(R.id.hostelImages);
        // A new hostel has one image, the default one.
        assertEquals(1, list.getAdapter().getCount());
        click(images, R.id.fab);
        Intent toPost = next(images);
        assertEquals(CreatePost.class.getName(), toPost.getComponent().getClassName());

        CreatePost post = start(CreatePost.class, toPost);
        click(post, R.id.upload);
        // Uploading before an image is picked is refused.
        assertEquals("Select an Image", toast());
        click(post, R.id.selectImage);
        Intent pick = next(post);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A bundled drawable addressed by an android.resource URI is returned as the picked image.
        android.net.Uri image = android.net.Uri.parse("android.resource://com.ixdador.hub/" + R.drawable.ic_available);
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        click(post, R.id.upload);
        assertEquals("Image Uploaded", toast());
        assertTrue(post.isFinishing());
        Hostel hostel = saved();
        assertEquals(2, hostel.imageurls.size());
        // The new URL is a file: URL whose decoded path contains hostelImages/<OWNER>_, and the
        // cached JSON lists the same two URLs.
        assertTrue(hostel.imageurls.get(1), hostel.imageurls.get(1).startsWith("file:"));
        assertTrue(android.net.Uri.decode(hostel.imageurls.get(1)).contains("hostelImages/" + OWNER + "_"));
        assertEquals(hostel.imageurls, stored().imageurls);

        // The pause and resume cycle makes HostelImages reload, so the list grows to two rows.
        controller.pause().resume();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // The uploaded picture and the default image are drawn, in the list and in the details' slider
        // (the slider has no failure image; the list's own decoded bitmap is not its failure drawable).
        Bitmap picture = BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_available);
        int colour = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        Bitmap failure = ((BitmapDrawable) app().getResources().getDrawable(R.drawable.category_loading)).getBitmap();
        int defaultColour = failure.getPixel(failure.getWidth() / 2, failure.getHeight() / 2);
        waitForImage(row(list, 1), colour);
        waitForImage(row(list, 0), defaultColour);
        ImageView defaultImage = (ImageView) row(list, 0).findViewById(R.id.hostelImage);
        assertNotSame(failure, ((BitmapDrawable) defaultImage.getDrawable()).getBitmap());
        // The hostel with both URLs is passed to the details screen, whose slider must draw both
        // images.
        HostelDetails details = start(HostelDetails.class,
                new Intent(app(), HostelDetails.class).putExtra("hostel", hostel));
        waitForImage(details.findViewById(R.id.slider), colour);
        waitForImage(details.findViewById(R.id.slider), defaultColour);
    }

    @Test
    public void hostelImagesKeepsBetweenOneAndThreeImages() {
        Hostel hostel = ownerLoggedIn();
        // Three images in total, the maximum, so the add button only toasts and starts nothing.
        hostel.imageurls.add("https://img.example/2.png");
        hostel.imageurls.add("https://img.example/3.png");
        store(hostel);
        put("hostels/" + OWNER + "/status", false);
        HostelImages images = start(HostelImages.class);
        click(images, R.id.fab);
        assertEquals("Hostel Can have maximum 3 Images", toast());
        assertNull(next(images));

        ListView list = (ListView) images.findViewById(R.id.hostelImages);
        // Deleting row 0 drops the default image, leaving [2.png, 3.png]. Row 1 is then 3.png, so
        // the second delete leaves only 2.png.
        row(list, 0).findViewById(R.id.deleteImage).performClick();
        idle();
        assertEquals("Image Deleted", toast());
        row(list, 1).findViewById(R.id.deleteImage).performClick();
        idle();
        assertEquals(Arrays.asList("https://img.example/2.png"), saved().imageurls);
        assertEquals(Arrays.asList("https://img.example/2.png"), stored().imageurls);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sunrise", saved().hostelName);
        // Deletions keep other fields, including the status changed on the server.
        assertFalse(saved().status);

        // The last image cannot be deleted, and with fewer than three images the add button opens
        // CreatePost again.
        row(list, 0).findViewById(R.id.deleteImage).performClick();
        idle();
        assertEquals("Minimum 1 image is required !", toast());
        assertEquals(1, saved().imageurls.size());
        click(images, R.id.fab);
        assertEquals(".Activity.Admin.CreatePost", nextName(images));
    }

    @Test
    public void editHostelDetailsPicksCityAreaAndPlaceAndSaves() {
        ownerLoggedIn();
        put("hostels/" + OWNER + "/status", false);
        EditHostelDetails edit = start(EditHostelDetails.class);
        assertEquals("Sunrise", text(edit, R.id.hostelName));
        assertEquals("Bangalore", text(edit, R.id.city));
        assertEquals("Koramangala", text(edit, R.id.area));
        // The form starts from the owner fixture: Sunrise, Bangalore, Koramangala, male.
        assertEquals(Constants.MALE, text(edit, R.id.categoryName));

        click(edit, R.id.city);
        assertEquals("Bangalore;Pune;", dialogItems());
        // Picks Pune, the second city.
        pick(1);
        assertEquals("Pune", text(edit, R.id.city));
        // After the city changes, saving is refused until an area of the new city is picked, and
        // no screen is started.
        click(edit, R.id.register);
        assertEquals("Please select Valid Area ! ", toast());
        assertNull(nextName(edit));
        click(edit, R.id.area);
        assertEquals("Kothrud;Aundh;Hinjewadi;", dialogItems());
        pick(2);
        assertEquals("Hinjewadi", text(edit, R.id.area));

        click(edit, R.id.hostelAddress);
        Intent picker = next(edit);
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        // A cancelled picker leaves the address as it was.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("Sunrise Road, Koramangala", text(edit, R.id.hostelAddress));
        // A successful pick supplies address, latitude and longitude as extras, and the saved
        // record later carries all three.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("address", "12 Hill Rd, Hinjewadi").putExtra("latitude", 18.59).putExtra("longitude", 73.74));
        assertEquals("12 Hill Rd, Hinjewadi", text(edit, R.id.hostelAddress));

        type(edit, R.id.hostelName, "Sunrise Girls");
        type(edit, R.id.hostelDescription, "Quiet");
        click(edit, R.id.female);
        click(edit, R.id.register);
        assertEquals(" Hostel Updated Successfully !! ", toast());
        Intent home = next(edit);
        assertEquals(NavAdmin.class.getName(), home.getComponent().getClassName());
        // Only the NEW_TASK and CLEAR_TASK bits are compared, so other flags on the intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(edit.isFinishing());
        Hostel hostel = saved();
        assertEquals("Sunrise Girls", hostel.hostelName);
        assertEquals("Pune", hostel.city);
        assertEquals("Hinjewadi", hostel.area);
        assertEquals("12 Hill Rd, Hinjewadi", hostel.address);
        assertEquals(18.59, hostel.latitude, 1e-9);
        assertEquals(73.74, hostel.longitude, 1e-9);
        assertEquals(Constants.FEMALE, hostel.category);
        assertEquals("Quiet", hostel.description);
        assertFalse("status stays as the server has it", hostel.status);
        assertEquals("Pune", stored().city);
    }

    @Test
    public void editHostelDetailsChecksNamesAndAddress() {
        Hostel hostel = ownerLoggedIn();
        // With no address stored, the address check is the last one left to fail.
        hostel.address = null;
        store(hostel);
        EditHostelDetails edit = start(EditHostelDetails.class);
        click(edit, R.id.area);
        // Area choices follow the stored city, Bangalore.
        assertEquals("Koramangala;Indiranagar;Whitefield;", dialogItems());
        // Checks run in order: hostel name, owner name, then address. Each refusal starts no
        // screen and leaves the owner name in the record unchanged.
        type(edit, R.id.hostelName, "");
        click(edit, R.id.register);
        assertEquals("Enter Hostel name", toast());
        type(edit, R.id.hostelName, "Sunrise");
        type(edit, R.id.ownerName, "");
        click(edit, R.id.register);
        assertEquals("Enter Owner Name", toast());
        type(edit, R.id.ownerName, "Ravi");
        click(edit, R.id.register);
        assertEquals("Enter Address", toast());
        assertNull(next(edit));
        assertEquals("Owner Sunrise", saved().ownerName);
    }

    /**
     * Builds an Interest with the fields the interest list reads.
     */
    private static Interest interest(String hostelNo, String student, String name, String type, boolean read) {
        Interest interest = new Interest();
        interest.hostelMobileNo = hostelNo;
        interest.studentMobileNo = student;
        interest.studentName = name;
        interest.roomType = type;
        interest.isRead = read;
        return interest;
    }

    @Test
    public void interestsListCountMarkReadAndDial() {
        ownerLoggedIn();
        // k3 belongs to another hostel and must be left out. Of the three for OWNER only k2 is
        // already read, so the unread count is 2.
        put("interest/-k1", interest(OWNER, STUDENT, "Asha", Constants.SINGLE_SHARING, false));
        put("interest/-k2", interest(OWNER, "+919876522222", "Ravi", Constants.DOUBLE_SHARING, true));
        put("interest/-k3", interest("+919876500009", STUDENT, "Asha", Constants.SINGLE_SHARING, false));
        put("interest/-k4", interest(OWNER, "+919876533333", "Meena", Constants.MULTIPLE_SHARING, false));
        InterestActivity activity = start(InterestActivity.class);
        assertEquals("2", text(activity, R.id.count));
        ListView list = (ListView) activity.findViewById(R.id.interest);
        // Rows run in reverse key order: row 0 is Meena (k4) and row 2 is Asha (k1).
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Meena", ((TextView) first.findViewById(R.id.studentName)).getText().toString());
        assertEquals("Multiple Sharing", ((TextView) first.findViewById(R.id.roomType)).getText().toString());
        View last = row(list, 2);
        assertEquals("Asha", ((TextView) last.findViewById(R.id.studentName)).getText().toString());
        assertEquals(STUDENT, ((TextView) last.findViewById(R.id.mobileNo)).getText().toString());
        assertEquals(R.drawable.ic_unchecked, icon(last, R.id.readStaus));
        assertEquals(R.drawable.ic_checked, icon(row(list, 1), R.id.readStaus));

        // Clicking unread k1 sets its isRead to true on the server and drops the count to 1. k3,
        // with the same student, stays unread.
        clickRow(list, 2);
        assertEquals(" Status Updated !", toast());
        assertEquals(Boolean.TRUE, read("interest/-k1/isRead", Object.class));
        assertEquals(Boolean.FALSE, read("interest/-k3/isRead", Object.class));
        assertEquals("1", text(activity, R.id.count));
        assertEquals(R.drawable.ic_checked, icon(row(list, 2), R.id.readStaus));
        // Clicking a row that is already read only toasts and writes nothing.
        clickRow(list, 2);
        assertEquals("Already read !", toast());
        clickRow(list, 1);
        assertEquals("Already read !", toast());

        // Tapping the number opens the dialer with a tel: URI for that student.
        row(list, 2).findViewById(R.id.mobileNo).performClick();
        Intent dial = next(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + STUDENT, dial.getDataString());
    }

    @Test
    public void interestsNoneForThisHostel() {
        ownerLoggedIn();
        // The only interest belongs to another hostel, so the screen toasts, shows 0 and sets no
        // adapter.
        put("interest/-k3", interest("+919876500009", STUDENT, "Asha", Constants.SINGLE_SHARING, false));
        InterestActivity activity = start(InterestActivity.class);
        assertEquals("No Interests ", toast());
        assertEquals("0", text(activity, R.id.count));
        assertNull(((ListView) activity.findViewById(R.id.interest)).getAdapter());
    }

    @Test
    public void editHostelDetailsOffersTheCityAreasAndSavesAMissingRecord() {
        Hostel hostel = ownerLoggedIn();
        hostel.city = "Pune";
        store(hostel);
        // The cached hostel says Pune while the server record is removed. The area choices come
        // from the cached city, and saving writes the record again.
        put("hostels/" + OWNER, null);
        EditHostelDetails edit = start(EditHostelDetails.class);
        click(edit, R.id.area);
        assertEquals("Kothrud;Aundh;Hinjewadi;", dialogItems());
        pick(1);
        click(edit, R.id.register);
        assertEquals(" Hostel Updated Successfully !! ", toast());
        assertEquals("Aundh", saved().area);
    }

    @Test
    public void foodDetailsKeepsWhatTheServerChanged() {
        ownerLoggedIn();
        // Status is changed on the server only, and the food save must keep it.
        put("hostels/" + OWNER + "/status", false);
        FoodDetails food = start(FoodDetails.class);
        type(food, R.id.lunch, "Rice");
        click(food, R.id.updateFoodDetails);
        assertEquals("Rice", saved().lunch);
        assertFalse(saved().status);
    }

    @Test
    public void interestsStopOnceTheScreenIsDestroyed() {
        ownerLoggedIn();
        put("interest/-k1", interest(OWNER, STUDENT, "Asha", Constants.SINGLE_SHARING, false));
        ActivityController<InterestActivity> controller = Robolectric.buildActivity(InterestActivity.class).setup();
        idle();
        // After destroy, a newly added interest must not reach the screen: the count and list stay
        // at one.
        controller.pause().stop().destroy();
        put("interest/-k2", interest(OWNER, "+919876522222", "Ravi", Constants.DOUBLE_SHARING, false));
        assertEquals("1", text(controller.get(), R.id.count));
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.interest)).getAdapter().getCount());
    }

    @Test
    public void rateOpensTheStorePageWithoutAStoreApp() {
        ownerLoggedIn();
        NavAdmin nav = start(NavAdmin.class);
        String page = "https://play.google.com/store/apps/details?id=com.ixdador.hub&hl=en";
        // With onlyBrowserOpens set for the page, confirming the rate dialog must start an intent
        // whose data is that page URL.
        onlyBrowserOpens(page);
        drawerItem(nav, R.id.rateApp);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page, next(nav).getDataString());
    }
}
