/*
 * Tests the entry screens (splash, start, login, phone verification and contact) through AppTest's
 * helpers. Each test seeds database paths and preferences, drives a screen with typed text and
 * clicks, then checks the intent the screen started, the preference flags it wrote, the toast it
 * showed and, for owners and the super admin, what it wrote back to the database. Login cases
 * branch on role, on whether the number is in verifiedNumbers and on whether a student or hostel
 * record exists. The private helpers at the end open LoginActivity the way the app does and fill
 * its fields.
 */
package com.ixdador.hub;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.LoginPhoneNumber;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.DTO.VerifiedNumber;
import com.ixdador.hub.Util.Constants;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;

public class EntryTest extends AppTest {

    // ---------- Splash ----------

    @Test
    public void splashLoadsAppDataAndShowsRoleButtons() {
        // Only showAds is set and no store version is set, so no update dialog should appear and
        // the role buttons stay visible.
        put("AppData/app/showAds", true);
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bottom_lay).getVisibility());
        assertTrue(flag("showAds"));
        assertFalse(dialog().isShowing());
        click(splash, R.id.student);
        assertEquals(Constants.USER_STUDENT, pref("USER"));
        // nextName consumes the intent, so the admin click below is checked on its own.
        assertEquals(".Activity.LoginActivity", nextName(splash));
        click(splash, R.id.admin);
        assertEquals(Constants.USER_ADMIN, pref("USER"));
        assertEquals(".Activity.LoginActivity", nextName(splash));
    }

    @Test
    public void splashAsksForUpdateWhenNewerVersionIsOut() {
        // A store version the splash treats as newer gives a dismissible update prompt that still
        // leaves the role buttons shown.
        put("AppData/app/playstoreVersion", 8);
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bottom_lay).getVisibility());
        AlertDialog casual = (AlertDialog) dialog();
        assertTrue(casual.isShowing());
        assertTrue(((TextView) ((ViewGroup) casual.findViewById(R.id.custom)).getChildAt(0)).getText().toString().startsWith("A new version"));
        casual.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(casual.isShowing());
        // Dismissing the prompt starts nothing.
        assertNull(next(splash));

        // playstoreVersion is still stored; adding mustUpdate makes the prompt one that back
        // cannot close, with no negative button and the role buttons hidden.
        put("AppData/app/mustUpdate", true);
        splash = start(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.bottom_lay).getVisibility());
        AlertDialog must = (AlertDialog) dialog();
        must.onBackPressed();
        idle();
        assertTrue(must.isShowing());
        assertEquals(View.GONE, must.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The update button first tries the app-store page for the package.
        Intent market = next(splash);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixdador.hub", market.getDataString());

        // no app store: the same page opens on the web
        String web = "https://play.google.com/store/apps/details?id=com.ixdador.hub";
        // With no app-store handler, the same button falls back to the web page for the package.
        onlyBrowserOpens(web);
        must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(web, next(splash).getDataString());
    }

    @Test
    public void splashRoleButtonsFollowTheLoggedInUser() {
        SplashActivity splash = start(SplashActivity.class);
        // Logging in after the splash has started works because each click reads the preferences
        // at that moment.
        ownerLoggedIn();
        click(splash, R.id.admin);
        assertEquals(".Activity.Admin.NavAdmin", nextName(splash));
        // An owner whose profile is not complete goes to registration instead of the dashboard.
        Constants.storeBoolean(app(), "profileUpdated", false);
        click(splash, R.id.admin);
        assertEquals(".Activity.Admin.AdminRegisterActivity", nextName(splash));

        // an owner taps the student button: logged out, sent to the student login
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "tok-1");
        click(splash, R.id.student);
        assertEquals("Logout as Admin", toast());
        assertFalse(flag("isLoggedIn"));
        assertNull(pref("hostel"));
        assertEquals("tok-1", pref("notificationId"));
        assertEquals(Constants.USER_STUDENT, pref("USER"));
        assertEquals(".Activity.LoginActivity", nextName(splash));

        // The same rules hold for a student: search when the profile is complete, registration
        // otherwise, and a logout toast on switching to the owner role.
        studentLoggedIn();
        click(splash, R.id.student);
        assertEquals(".Activity.Student.SearchHostelActivity", nextName(splash));
        Constants.storeBoolean(app(), "profileUpdated", false);
        click(splash, R.id.student);
        assertEquals(".Activity.Student.StudentRegisterActivity", nextName(splash));
        click(splash, R.id.admin);
        assertEquals("Logout as User", toast());
        assertFalse(flag("isLoggedIn"));
        assertEquals(Constants.USER_ADMIN, pref("USER"));
        assertEquals(".Activity.LoginActivity", nextName(splash));

        // A super admin on the admin button goes to the hostel list, and the splash then finishes.
        login(Constants.USER_SUPERADMIN, "+919999900001");
        click(splash, R.id.admin);
        assertEquals(".Activity.SuperAdmin.HostelList", nextName(splash));
        assertTrue(splash.isFinishing());
    }

    // ---------- Start ----------

    @Test
    public void startOpensHostelOwnerLogin() {
        // The start screen's admin button stores the owner role before it opens the login.
        StartActivity startActivity = start(StartActivity.class);
        click(startActivity, R.id.admin);
        assertEquals(Constants.USER_ADMIN, pref("USER"));
        Intent intent = next(startActivity);
        assertEquals(".Activity.LoginActivity", intent.getComponent().getShortClassName());
        LoginActivity login = start(LoginActivity.class, intent);
        // The titles name the owner login, and owners get no skip button.
        assertEquals("Hostel Hub Admin", text(login, R.id.title_text));
        assertEquals("Hostel Owner Login", login.getSupportActionBar().getTitle());
        assertEquals(View.GONE, login.findViewById(R.id.skip).getVisibility());
    }

    // ---------- Login ----------

    @Test
    public void studentLogsIn() {
        // The typed ten digits match the seeded +91 number, and the number is verified as a
        // student, so login goes straight to search.
        Student student = student();
        verified(STUDENT, Constants.USER_STUDENT);
        LoginActivity login = openLogin(Constants.USER_STUDENT, null);
        signIn(login, "9876511111", "secret1");
        Intent intent = next(login);
        assertEquals(".Activity.Student.SearchHostelActivity", intent.getComponent().getShortClassName());
        assertTrue(intent.getBooleanExtra("isFromSearchLoginActivity", false));
        assertTrue(login.isFinishing());
        assertTrue(flag("isLoggedIn"));
        assertTrue(flag("profileUpdated"));
        assertEquals(STUDENT, pref("mobileNo"));
        assertEquals(student.name, new Gson().fromJson(pref("student"), Student.class).name);
        // A student login subscribes the device to the "student" messaging topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("student"));
    }

    @Test
    public void ownerLogsInAndStoresNotificationId() {
        // The hostel is stored without a notification id; login copies the token from preferences
        // into it and leaves the other fields in place.
        put("hostels/" + OWNER, hostel(OWNER, "Sunrise", "Bangalore", "Koramangala", Constants.MALE, true));
        verified(OWNER, Constants.USER_ADMIN);
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "tok-9");
        LoginActivity login = openLogin(Constants.USER_ADMIN, null);
        signIn(login, "9876500001", "secret1");
        assertEquals(".Activity.Admin.NavAdmin", nextName(login));
        assertTrue(login.isFinishing());
        assertTrue(flag("isLoggedIn"));
        assertEquals("Sunrise", new Gson().fromJson(pref("hostel"), Hostel.class).hostelName);
        assertEquals("tok-9", read("hostels/" + OWNER + "/notificationId", String.class));
        assertEquals("Sunrise", read("hostels/" + OWNER + "/hostelName", String.class));
    }

    @Test
    public void superAdminLogsIn() {
        // The super admin number has no stored account here; a wrong password is refused with no
        // login and nothing started.
        LoginActivity login = openLogin(Constants.USER_ADMIN, null);
        signIn(login, "9999900001", "wrong12");
        assertEquals("Enter valid Password", toast());
        assertFalse(flag("isLoggedIn"));
        assertNull(next(login));

        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "tok-s");
        login = openLogin(Constants.USER_ADMIN, null);
        signIn(login, "9999900001", "super123");
        assertEquals("Logged In as Super Admin", toast());
        assertEquals(Constants.USER_SUPERADMIN, pref("USER"));
        assertEquals("+919999900001", pref("mobileNo"));
        assertTrue(flag("isLoggedIn"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("superAdmin"));
        assertEquals(".Activity.SuperAdmin.HostelList", nextName(login));
        // The super admin login adds one entry under UniqueAppInstalls, whose NotificationToken is
        // the stored token.
        Map<?, ?> installs = read("UniqueAppInstalls", Map.class);
        assertEquals(1, installs.size());
        assertEquals("tok-s", ((Map<?, ?>) installs.values().iterator().next()).get("NotificationToken"));
    }

    @Test
    public void loginChecksItsInput() {
        LoginActivity login = openLogin(Constants.USER_STUDENT, null);
        // Each row is typed number, typed password, expected toast: an empty or short number, an
        // empty password, and a password of five characters.
        String[][] cases = {{"", "secret1", "Enter Correct Mobile Number"},
                {"98765", "secret1", "Enter Correct Mobile Number"},
                {"9876511111", "", "Enter Password"},
                {"9876511111", "abc12", "Enter valid password"}};
        for (String[] c : cases) {
            signIn(login, c[0], c[1]);
            // The assertion message names the input pair, so a failure shows which case broke.
            assertEquals(c[0] + "/" + c[1], c[2], toast());
        }
        assertNull(next(login));
        assertFalse(flag("isLoggedIn"));
    }

    @Test
    public void loginAccountBranches() {
        student();
        verified(STUDENT, Constants.USER_STUDENT);
        verified(OWNER, Constants.USER_ADMIN);
        verified("+919876522222", Constants.USER_STUDENT);
        LoginActivity login = openLogin(Constants.USER_STUDENT, null);
        // A wrong password for an existing student is refused, and so is a number verified as an
        // owner when it logs in as a student.
        signIn(login, "9876511111", "wrong12");
        assertEquals("Enter valid Password", toast());
        signIn(login, "9876500001", "secret1");
        assertEquals("Account doesn't exist !", toast());
        assertNull(next(login));
        assertFalse(flag("isLoggedIn"));

        // a verified student with no profile yet registers
        signIn(login, "9876522222", "secret1");
        assertEquals(".Activity.Student.StudentRegisterActivity", nextName(login));
        assertTrue(flag("isLoggedIn"));
        assertFalse(flag("profileUpdated"));
        assertEquals("+919876522222", pref("mobileNo"));

        // a verified owner number with no hostel: only the default password, then the phone check, let it register
        Constants.storeBoolean(app(), "isLoggedIn", false);
        Constants.storeString(app(), "USER", Constants.USER_ADMIN);
        signIn(login, "9876500001", "secret1");
        // With no hostel stored for the number, the usual password is refused.
        assertEquals("The password entered is invalid", toast());
        assertFalse(flag("isLoggedIn"));
        // The default password leads to the phone check, and the user is still not logged in at
        // that point.
        signIn(login, "9876500001", "YOUR_DEFAULT_PASSWORD");
        Intent intent = next(login);
        assertEquals(".Activity.LoginPhoneNumber", intent.getComponent().getShortClassName());
        assertFalse(flag("isLoggedIn"));
        // Starting the phone screen with that intent finishes the check, logs the owner in and
        // opens registration.
        assertEquals(".Activity.Admin.AdminRegisterActivity", nextName(start(LoginPhoneNumber.class, intent)));
        assertTrue(flag("isLoggedIn"));
        assertFalse(flag("profileUpdated"));
        assertEquals(OWNER, pref("mobileNo"));
    }

    @Test
    public void loginSkipContactUsAndAlreadyLoggedIn() {
        // A student login shows the skip button and the "or" row.
        LoginActivity login = openLogin(Constants.USER_STUDENT, null);
        assertEquals("Hostel Hub", text(login, R.id.title_text));
        assertEquals(View.VISIBLE, login.findViewById(R.id.orLay).getVisibility());
        // Skip opens search as a guest, with isLoggedIn left false.
        click(login, R.id.skip);
        Intent intent = next(login);
        assertEquals(".Activity.Student.SearchHostelActivity", intent.getComponent().getShortClassName());
        assertTrue(intent.getBooleanExtra("isFromSearchLoginActivity", false));
        assertFalse(flag("isLoggedIn"));
        assertTrue(text(login, R.id.contactUs).contains("Contact Us"));
        click(login, R.id.contactUs);
        assertEquals(".ContactUs", nextName(login));

        // A logged-in user who reopens the login is sent on at once and the login closes, for
        // either role.
        studentLoggedIn();
        login = openLogin(Constants.USER_STUDENT, null);
        intent = next(login);
        assertEquals(".Activity.Student.SearchHostelActivity", intent.getComponent().getShortClassName());
        assertTrue(intent.getBooleanExtra("isFromSearchLoginActivity", false));
        assertTrue(login.isFinishing());
        ownerLoggedIn();
        login = openLogin(Constants.USER_ADMIN, null);
        assertEquals(".Activity.Admin.NavAdmin", nextName(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginFromHostelDetailsReturnsThere() {
        student();
        verified(STUDENT, Constants.USER_STUDENT);
        // Opened from a hostel's details, the login hides skip and, after signing in, just
        // finishes so the user returns to that hostel.
        LoginActivity login = openLogin(Constants.USER_STUDENT, OWNER);
        assertEquals(View.GONE, login.findViewById(R.id.skip).getVisibility());
        signIn(login, "9876511111", "secret1");
        assertTrue(flag("isLoggedIn"));
        assertTrue(login.isFinishing());
        assertNull(next(login));
    }

    // ---------- LoginPhoneNumber ----------

    @Test
    public void unverifiedStudentVerifiesPhoneThenLogsIn() {
        student();
        // The student exists but the number is not verified, so login hands the typed number and
        // password to the phone screen.
        Intent intent = viaLogin(Constants.USER_STUDENT, null, "9876511111", "secret1");
        assertEquals(".Activity.LoginPhoneNumber", intent.getComponent().getShortClassName());
        assertEquals("9876511111", intent.getStringExtra("mobileNo"));
        assertEquals("secret1", intent.getStringExtra("password"));
        assertFalse(intent.hasExtra("isFromHostelDetails"));
        LoginPhoneNumber phone = start(LoginPhoneNumber.class, intent);
        // The phone screen shows the number with the +91 prefix and completes verification when it
        // starts, leaving a signed-in Firebase user.
        assertEquals("+919876511111", text(phone, R.id.field_phone_number));
        assertEquals(STUDENT, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(".Activity.Student.SearchHostelActivity", nextName(phone));
        assertTrue(phone.isFinishing());
        assertTrue(flag("isLoggedIn"));
        assertTrue(flag("profileUpdated"));
        assertEquals("Asha", new Gson().fromJson(pref("student"), Student.class).name);
    }

    @Test
    public void phoneLoginBranches() {
        student();
        // wrong password: told so and sent back
        LoginPhoneNumber phone = start(LoginPhoneNumber.class, viaLogin(Constants.USER_STUDENT, null, "9876511111", "wrong12"));
        assertEquals("Passwords do not match", toast());
        assertTrue(phone.isFinishing());
        assertNull(next(phone));
        assertFalse(flag("isLoggedIn"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // a number the phone check refuses: told so, and not kept waiting
        phone = start(LoginPhoneNumber.class, new Intent().putExtra("mobileNo", "98765-4321"));
        assertEquals("Verification Failed", toast());
        assertFalse(phone.mDialog.isShowing());

        // from hostel details: back to the hostel once logged in
        Intent intent = viaLogin(Constants.USER_STUDENT, OWNER, "9876511111", "secret1");
        assertTrue(intent.getBooleanExtra("isFromHostelDetails", false));
        assertEquals(OWNER, intent.getStringExtra("hostelMobileNo"));
        phone = start(LoginPhoneNumber.class, intent);
        assertTrue(phone.isFinishing());
        assertNull(next(phone));
        assertTrue(flag("isLoggedIn"));

        // a new student registers, keeping the hostel to return to
        Constants.storeBoolean(app(), "isLoggedIn", false);
        phone = start(LoginPhoneNumber.class, viaLogin(Constants.USER_STUDENT, OWNER, "9876533333", "secret1"));
        intent = next(phone);
        assertEquals(".Activity.Student.StudentRegisterActivity", intent.getComponent().getShortClassName());
        assertTrue(intent.getBooleanExtra("isFromHostelDetails", false));
        assertEquals(OWNER, intent.getStringExtra("hostelMobileNo"));
        assertFalse(flag("profileUpdated"));

        // owners: a stored hostel goes to the dashboard, none to registration
        put("hostels/" + OWNER, hostel(OWNER, "Sunrise", "Bangalore", "Koramangala", Constants.MALE, true));
        phone = start(LoginPhoneNumber.class, viaLogin(Constants.USER_ADMIN, null, "9876500001", "secret1"));
        assertEquals(".Activity.Admin.NavAdmin", nextName(phone));
        assertEquals("Sunrise", new Gson().fromJson(pref("hostel"), Hostel.class).hostelName);
        assertEquals(OWNER, pref("mobileNo"));
        Constants.storeBoolean(app(), "isLoggedIn", false);
        phone = start(LoginPhoneNumber.class, viaLogin(Constants.USER_ADMIN, null, "9876500002", "secret1"));
        assertEquals(".Activity.Admin.AdminRegisterActivity", nextName(phone));
        assertTrue(flag("isLoggedIn"));
        assertFalse(flag("profileUpdated"));
    }

    // ---------- Contact us ----------

    @Test
    public void contactUsShowsDetailsDialsAndOpensWebsite() {
        // The contact screen shows two numbers and an email, and opens no dialog.
        ContactUs contact = start(ContactUs.class);
        assertEquals("+919800000001", text(contact, R.id.mobile1));
        assertEquals("+919800000002", text(contact, R.id.mobile2));
        assertEquals("support@hostelhub.example", text(contact, R.id.email));
        assertFalse(dialog().isShowing());
        // Each number dials itself, and the website link opens in a viewer.
        click(contact, R.id.mobile2);
        Intent dial = next(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919800000002", dial.getDataString());
        click(contact, R.id.mobile1);
        assertEquals("tel:+919800000001", next(contact).getDataString());
        click(contact, R.id.website);
        Intent web = next(contact);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.hostelhub.example", web.getDataString());
    }

    // ---------- helpers ----------

    /** LoginActivity as the app opens it: the role stored first; hostelMobileNo set when opened from HostelDetails. */
    private static LoginActivity openLogin(String user, String hostelMobileNo) {
        // The role is stored before the screen starts because the login screen reads it while it
        // builds the screen, for example for its title.
        Constants.storeString(app(), "USER", user);
        Intent intent = new Intent(app(), LoginActivity.class);
        if (hostelMobileNo != null) {
            intent.putExtra("isFromHostelDetails", true);
            intent.putExtra("hostelMobileNo", hostelMobileNo);
        }
        return start(LoginActivity.class, intent);
    }

    /**
     * Fills both fields, then clicks login, which runs the looper.
     */
    private static void signIn(Activity login, String mobileNo, String password) {
        type(login, R.id.mobileNo, mobileNo);
        type(login, R.id.password, password);
        click(login, R.id.login);
    }

    /** The intent LoginActivity starts for a number that is not verified yet. */
    private static Intent viaLogin(String user, String hostelMobileNo, String mobileNo, String password) {
        // Returns null when the sign-in started nothing, for example after input was refused.
        LoginActivity login = openLogin(user, hostelMobileNo);
        signIn(login, mobileNo, password);
        return next(login);
    }

    /**
     * Returns false for a flag that was never stored.
     */
    private static boolean flag(String key) {
        return Constants.getBoolean(app(), key);
    }

    /**
     * Returns null for a key that was never stored.
     */
    private static String pref(String key) {
        return Constants.getString(app(), key);
    }

    /**
     * Marks a number as verified for a role, which lets login skip the phone check for that role.
     */
    private static void verified(String mobileNo, String user) {
        VerifiedNumber number = new VerifiedNumber();
        number.mobileNo = mobileNo;
        number.user = user;
        put("verifiedNumbers/" + mobileNo, number);
    }

    /**
     * Stores the same student that studentLoggedIn uses, without logging in.
     */
    private static Student student() {
        Student student = new Student();
        student.name = "Asha";
        student.mobileNo = STUDENT;
        student.password = "secret1";
        put("students/" + STUDENT, student);
        return student;
    }
}
