/*
 * Tests phone verification, student and hostel registration, and forgotten and changed passwords.
 * A number is verified on VerifyPhoneActivity, and the USER preference then picks the next screen:
 * StudentRegisterActivity or AdminRegisterActivity. The says helper types field pairs, clears
 * earlier toasts, clicks and returns the toast. Typed fields stay filled between calls, so the
 * validation tests add one field per step and walk the error messages in the order the screen
 * checks them. Results are read back from the server paths (verifiedNumbers, students, hostels)
 * and from preferences.
 */
package com.ixdador.hub;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.Admin.AdminRegisterActivity;
import com.ixdador.hub.Activity.Admin.NavAdmin;
import com.ixdador.hub.Activity.ChangePassword;
import com.ixdador.hub.Activity.ForgotPassword.ForgotVerifyPhoneActivity;
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.Activity.Student.SearchHostelActivity;
import com.ixdador.hub.Activity.Student.StudentDash;
import com.ixdador.hub.Activity.Student.StudentRegisterActivity;
import com.ixdador.hub.Activity.VerifyPhoneActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.DTO.VerifiedNumber;
import com.ixdador.hub.Util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-7 and 9: registering a number, a student, a hostel; forgotten and changed passwords. */
public class RegistrationTest extends AppTest {
    /**
     * The +91 form of the 10 digits typed as "9876522222". The verify screen stores numbers with
     * this prefix, as OWNER is for "9876500001".
     */
    private static final String NEW = "+919876522222";
    /**
     * Password and confirm field ids, shared by the registration, forgot-password and
     * change-password forms.
     */
    private static final int PW = R.id.EditText_user_password, CONFIRM = R.id.EditText_user_confirm_password;
    /**
     * Tests mask an intent's flags with this and compare, so extra flags do not matter.
     */
    private static final int CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /** Types the (id, text) pairs, clicks the button and gives the toast then shown (null when none). */
    private static String says(Activity a, int button, Object... fields) {
        // fields alternate an Integer view id and a String text, so its length must be even.
        for (int i = 0; i < fields.length; i += 2) type(a, (Integer) fields[i], (String) fields[i + 1]);
        // Without the reset, toast() would return an earlier toast when the click shows none.
        ShadowToast.reset();
        click(a, button);
        return toast();
    }

    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static boolean flag(String key) {
        return Constants.getBoolean(app(), key);
    }

    /** Verifies the 10 digits as the given user on VerifyPhoneActivity started by the intent. */
    private static VerifyPhoneActivity verify(String user, Intent intent, String digits) {
        // USER must be stored before the screen starts, since it decides where verification leads.
        Constants.storeString(app(), "USER", user);
        VerifyPhoneActivity v = start(VerifyPhoneActivity.class, intent);
        says(v, R.id.verify, R.id.mobileNo, digits);
        return v;
    }

    @Test
    public void registerVerifiesNumberAndSendsStudentToRegister() {
        Constants.storeString(app(), "USER", Constants.USER_STUDENT);
        // The preset profileUpdated is cleared by verification, marking the new account as not yet
        // registered.
        Constants.storeBoolean(app(), "profileUpdated", true);
        LoginActivity login = start(LoginActivity.class, new Intent(app(), LoginActivity.class)
                .putExtra("isFromHostelDetails", true).putExtra("hostelMobileNo", OWNER));
        click(login, R.id.register);
        // Coming from hostel details, login finishes as it opens verification; otherwise it stays,
        // as the next test shows.
        assertTrue(login.isFinishing());
        VerifyPhoneActivity v = verify(Constants.USER_STUDENT, next(login), "9876522222");
        VerifiedNumber number = read("verifiedNumbers/" + NEW, VerifiedNumber.class);
        assertEquals(NEW, number.mobileNo);
        assertEquals(Constants.USER_STUDENT, number.user);
        assertEquals(NEW, Constants.getString(app(), "mobileNo"));
        assertTrue(flag("isLoggedIn"));
        assertFalse(flag("profileUpdated"));
        Intent intent = next(v);
        assertEquals(StudentRegisterActivity.class.getName(), cls(intent));
        // Both extras pass through login and verification to the registration screen.
        assertTrue(intent.getBooleanExtra("isFromHostelDetails", false));
        assertEquals(OWNER, intent.getStringExtra("hostelMobileNo"));
        assertTrue(v.isFinishing());
    }

    @Test
    public void verifyChecksNumberAndSendsOwnerToAdminRegister() {
        Constants.storeString(app(), "USER", Constants.USER_ADMIN);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.register);
        assertFalse(login.isFinishing());
        Intent intent = next(login);
        assertEquals(VerifyPhoneActivity.class.getName(), cls(intent));
        VerifyPhoneActivity v = start(VerifyPhoneActivity.class, intent);
        // Nine digits are refused as a wrong number. Ten characters with a space pass the length
        // check but fail verification, and neither writes anything or logs in.
        assertEquals("Enter Correct Mobile Number", says(v, R.id.verify, R.id.mobileNo, "987650000"));
        assertEquals("Verification Failed", says(v, R.id.verify, R.id.mobileNo, "98765 0000"));
        assertNull(read("verifiedNumbers", Object.class));
        assertFalse(flag("isLoggedIn"));
        assertNull(next(v));
        says(v, R.id.verify, R.id.mobileNo, "9876500001");
        assertEquals(Constants.USER_ADMIN, read("verifiedNumbers/" + OWNER + "/user", String.class));
        assertEquals(OWNER, Constants.getString(app(), "mobileNo"));
        assertEquals(AdminRegisterActivity.class.getName(), cls(next(v)));
    }

    @Test
    public void studentRegisterStoresStudentAndOpensSearch() {
        Intent intent = next(verify(Constants.USER_STUDENT, new Intent(app(), VerifyPhoneActivity.class), "9876522222"));
        StudentRegisterActivity r = start(StudentRegisterActivity.class, intent);
        // The toast includes its trailing space. The Gson check shows the student is cached in the
        // "student" preference too.
        assertEquals("Registered Successfully !! ", says(r, R.id.register, R.id.name, "Ravi", PW, "secret9", CONFIRM, "secret9"));
        Student s = read("students/" + NEW, Student.class);
        assertEquals("Ravi", s.name);
        assertEquals(NEW, s.mobileNo);
        assertEquals("secret9", s.password);
        assertTrue(flag("profileUpdated"));
        assertTrue(flag("isLoggedIn"));
        assertEquals("Ravi", new Gson().fromJson(Constants.getString(app(), "student"), Student.class).name);
        Intent search = next(r);
        assertEquals(SearchHostelActivity.class.getName(), cls(search));
        assertEquals(CLEAR, search.getFlags() & CLEAR);
        assertTrue(r.isFinishing());
    }

    @Test
    public void studentRegisterChecksInputAndReturnsToHostelDetails() {
        login(Constants.USER_STUDENT, NEW);
        StudentRegisterActivity r = start(StudentRegisterActivity.class, new Intent(app(), StudentRegisterActivity.class)
                .putExtra("isFromHostelDetails", true).putExtra("hostelMobileNo", OWNER));
        int b = R.id.register;
        // Each step fixes the previous error and exposes the next: name, name length at least 2,
        // password, length at least 6, confirm, its length, then match.
        assertEquals("Enter Name Password", says(r, b, R.id.name, ""));
        assertEquals("Length of Name  minimum 2", says(r, b, R.id.name, "R"));
        assertEquals("Enter Password", says(r, b, R.id.name, "Ravi"));
        assertEquals("Length of Password minimum 6", says(r, b, PW, "12345"));
        assertEquals("Enter Confirm Password", says(r, b, PW, "123456"));
        assertEquals("Length of Confirm Password minimum 6", says(r, b, CONFIRM, "12345"));
        assertEquals("New and Confirm passwords don't Match", says(r, b, CONFIRM, "123457"));
        assertNull(read("students", Object.class));
        assertFalse(r.isFinishing());
        // Opened from hostel details, a successful registration finishes without starting a
        // screen, returning to the one below.
        says(r, b, CONFIRM, "123456");
        assertEquals("123456", read("students/" + NEW + "/password", String.class));
        assertTrue(r.isFinishing());
        assertNull(next(r));
    }

    @Test
    public void studentRegisterLogoutSignsOutButKeepsNotificationId() {
        Intent intent = next(verify(Constants.USER_STUDENT, new Intent(app(), VerifyPhoneActivity.class), "9876522222"));
        // Verification leaves a signed-in auth user, which logout must sign out.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "token-1");
        StudentRegisterActivity r = start(StudentRegisterActivity.class, intent);
        // Logout clears the session keys but keeps the notification keys, then restarts at the
        // splash screen with a cleared task.
        click(r, R.id.logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(flag("isLoggedIn"));
        assertNull(Constants.getString(app(), "USER"));
        assertNull(Constants.getString(app(), "mobileNo"));
        assertTrue(flag("isNotificationIdAvailable"));
        assertEquals("token-1", Constants.getString(app(), "notificationId"));
        Intent splash = next(r);
        assertEquals(SplashActivity.class.getName(), cls(splash));
        assertEquals(CLEAR, splash.getFlags() & CLEAR);
        assertTrue(r.isFinishing());
    }

    /** Picks the city and area through their dialogs. */
    private static void place(Activity a, int city, int area) {
        click(a, R.id.city);
        pick(city);
        click(a, R.id.area);
        pick(area);
    }

    @Test
    public void adminRegisterStoresDisabledHostelAndOpensNavAdmin() {
        Intent intent = next(verify(Constants.USER_ADMIN, new Intent(app(), VerifyPhoneActivity.class), "9876500001"));
        // The token stored after verification is written into the new hostel's notificationId.
        Constants.storeBoolean(app(), "isNotificationIdAvailable", true);
        Constants.storeString(app(), "notificationId", "token-1");
        AdminRegisterActivity a = start(AdminRegisterActivity.class, intent);
        type(a, R.id.hostelName, "Lotus");
        type(a, R.id.ownerName, "Meera");
        click(a, R.id.female);
        // Indices follow dialog order: city 1 is Pune, area 2 is Hinjewadi.
        place(a, 1, 2);
        assertEquals("Pune", text(a, R.id.city));
        assertEquals("Hinjewadi", text(a, R.id.area));
        click(a, R.id.hostelAddress);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("address", "7 Hill Road")
                .putExtra("latitude", 18.59).putExtra("longitude", 73.73));
        assertEquals("7 Hill Road", text(a, R.id.hostelAddress));
        type(a, R.id.hostelDescription, "Quiet rooms");
        assertEquals("Registered Successfully !! ", says(a, R.id.register, PW, "owner12", CONFIRM, "owner12"));
        Hostel h = read("hostels/" + OWNER, Hostel.class);
        assertEquals("Lotus", h.hostelName);
        assertEquals("Meera", h.ownerName);
        assertEquals(Constants.FEMALE, h.category);
        assertEquals("Pune", h.city);
        assertEquals("Hinjewadi", h.area);
        assertEquals("7 Hill Road", h.address);
        assertEquals(18.59, h.latitude, 1e-9);
        assertEquals(73.73, h.longitude, 1e-9);
        assertEquals("Quiet rooms", h.description);
        assertEquals("owner12", h.password);
        assertEquals(OWNER, h.mobileNo);
        assertEquals("token-1", h.notificationId);
        // A new hostel is saved with status false and a numeric timestamp.
        assertFalse(h.status);
        assertTrue(h.timestamp instanceof Number);
        assertTrue(flag("profileUpdated"));
        assertEquals("Lotus", new Gson().fromJson(Constants.getString(app(), "hostel"), Hostel.class).hostelName);
        Intent nav = next(a);
        assertEquals(NavAdmin.class.getName(), cls(nav));
        assertEquals(CLEAR, nav.getFlags() & CLEAR);
        assertTrue(a.isFinishing());

        // Once enabled, a student's search lists it with the default image as its thumbnail.
        assertEquals(java.util.Collections.singletonList(Constants.IMAGE_URL), h.imageurls);
        // Enabling the hostel on the server lets a student search for Pune, Hinjewadi and female
        // find it.
        put("hostels/" + OWNER + "/status", true);
        search("Pune", "Hinjewadi", Constants.FEMALE, null);
        ListView list = start(StudentDash.class).findViewById(R.id.hostels);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lotus", ((TextView) row.findViewById(R.id.hostelName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.hostelImage)).getDrawable());
    }

    @Test
    public void adminRegisterChecksInputInOrder() {
        login(Constants.USER_ADMIN, OWNER);
        AdminRegisterActivity a = start(AdminRegisterActivity.class);
        int b = R.id.register;
        // Opening the area chooser before a city is picked is refused.
        assertEquals("Select City", says(a, R.id.area));
        assertEquals("Enter Hostel name", says(a, b));
        assertEquals("Enter Owner Name", says(a, b, R.id.hostelName, "Lotus"));
        assertEquals("Select City", says(a, b, R.id.ownerName, "Meera"));
        place(a, 0, 1);
        assertEquals("Indiranagar", text(a, R.id.area));
        // Changing the city clears the chosen area, so area becomes the next error.
        click(a, R.id.city);
        pick(1);
        assertEquals("", text(a, R.id.area));
        assertEquals("Select Area", says(a, b));
        click(a, R.id.area);
        android.widget.ListAdapter areas = ((android.support.v7.app.AlertDialog) dialog()).getListView().getAdapter();
        assertEquals(3, areas.getCount());
        assertEquals("Kothrud", areas.getItem(0));
        pick(0);
        click(a, R.id.hostelAddress);
        // A cancelled picker sets no address.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Enter Address", says(a, b));
        click(a, R.id.hostelAddress);
        // An address alone, without coordinates, satisfies the address check.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("address", "7 Hill Road"));
        assertEquals("Enter Password", says(a, b));
        assertEquals("Length of Password minimum 6", says(a, b, PW, "12345"));
        assertEquals("Enter Confirm Password", says(a, b, PW, "123456"));
        assertEquals("Length of Confirm Password minimum 6", says(a, b, CONFIRM, "12345"));
        assertEquals("New and Confirm passwords don't Match", says(a, b, CONFIRM, "123457"));
        // Every refusal so far wrote nothing to hostels.
        assertNull(read("hostels", Object.class));
        says(a, b, CONFIRM, "123456");
        Hostel h = read("hostels/" + OWNER, Hostel.class);
        assertEquals("Kothrud", h.area);
        // No gender was clicked, so the category defaults to male. No token was stored, so
        // notificationId stays null.
        assertEquals(Constants.MALE, h.category);
        assertNull(h.notificationId);
    }

    @Test
    public void forgotPasswordReplacesPasswordOfTheStoredUser() {
        // USER decides which account the reset targets: hostels for the admin, students for the
        // student.
        Hostel stored = hostel(OWNER, "Sunrise", "Bangalore", "Koramangala", Constants.MALE, true);
        put("hostels/" + OWNER, stored);
        Constants.storeString(app(), "USER", Constants.USER_ADMIN);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.forgetPassword_);
        ForgotVerifyPhoneActivity f = start(ForgotVerifyPhoneActivity.class, next(login));
        assertEquals("Password Updated !", says(f, R.id.verify,
                R.id.mobileNo, "9876500001", PW, "fresh12", CONFIRM, "fresh12"));
        // Only the password changes; the name and status stay, and the screen returns to login and
        // finishes.
        Hostel h = read("hostels/" + OWNER, Hostel.class);
        assertEquals("fresh12", h.password);
        assertEquals("Sunrise", h.hostelName);
        assertTrue(h.status);
        Intent back = next(f);
        assertEquals(LoginActivity.class.getName(), cls(back));
        assertTrue(f.isFinishing());

        Student s = new Student();
        s.name = "Asha";
        s.mobileNo = STUDENT;
        s.password = "secret1";
        put("students/" + STUDENT, s);
        Constants.storeString(app(), "USER", Constants.USER_STUDENT);
        f = start(ForgotVerifyPhoneActivity.class);
        assertEquals("Password Updated !", says(f, R.id.verify,
                R.id.mobileNo, "9876511111", PW, "fresh34", CONFIRM, "fresh34"));
        assertEquals("fresh34", read("students/" + STUDENT + "/password", String.class));
        assertEquals("Asha", read("students/" + STUDENT + "/name", String.class));
    }

    @Test
    public void forgotPasswordChecksInputAndMissingAccount() {
        put("hostels/" + OWNER, hostel(OWNER, "Sunrise", "Bangalore", "Koramangala", Constants.MALE, true));
        // USER is student while the number exists only as a hostel, so the reset reports a missing
        // account. It writes to neither the students path nor the hostel password.
        Constants.storeString(app(), "USER", Constants.USER_STUDENT);
        ForgotVerifyPhoneActivity f = start(ForgotVerifyPhoneActivity.class);
        int b = R.id.verify;
        assertEquals("Enter Correct Mobile Number", says(f, b, R.id.mobileNo, "987650000"));
        assertEquals("Enter Password", says(f, b, R.id.mobileNo, "9876500001"));
        assertEquals("Length of Password minimum 6", says(f, b, PW, "12345"));
        assertEquals("Enter Confirm Password", says(f, b, PW, "123456"));
        assertEquals("Length of Confirm Password minimum 6", says(f, b, CONFIRM, "12345"));
        assertEquals("New and Confirm passwords don't Match", says(f, b, CONFIRM, "123457"));
        assertEquals("Account doesn't exist !", says(f, b, CONFIRM, "123456"));
        assertNull(read("students", Object.class));
        assertEquals("secret1", read("hostels/" + OWNER + "/password", String.class));
        assertFalse(f.isFinishing());
        assertNull(next(f));
    }

    @Test
    public void changePasswordForStudentAndOwner() {
        studentLoggedIn();
        // The name is changed on the server after login and must survive the password save.
        put("students/" + STUDENT + "/name", "Asha K");
        ChangePassword c = start(ChangePassword.class);
        int b = R.id.changePassword;
        assertEquals(" Password Updated !", says(c, b, R.id.oldPassword, "secret1", PW, "newpw12", CONFIRM, "newpw12"));
        assertEquals("newpw12", read("students/" + STUDENT + "/password", String.class));
        assertEquals("Asha K", read("students/" + STUDENT + "/name", String.class));
        assertEquals("newpw12", new Gson().fromJson(Constants.getString(app(), "student"), Student.class).password);

        // Switching to the owner session, the hostel save keeps the server's new name and the room
        // data and updates the cached JSON. The student's earlier change is untouched.
        ownerLoggedIn();
        put("hostels/" + OWNER + "/hostelName", "Sunrise Inn");
        c = start(ChangePassword.class);
        assertEquals(" Password Updated !", says(c, b, R.id.oldPassword, "secret1", PW, "newpw34", CONFIRM, "newpw34"));
        Hostel h = read("hostels/" + OWNER, Hostel.class);
        assertEquals("newpw34", h.password);
        assertEquals("Sunrise Inn", h.hostelName);
        assertEquals(6000, h.singleRoom.monthlyFees);
        assertEquals("newpw34", new Gson().fromJson(Constants.getString(app(), "hostel"), Hostel.class).password);
        assertTrue(c.isFinishing());
        assertEquals("newpw12", read("students/" + STUDENT + "/password", String.class));
    }

    @Test
    public void changePasswordChecksInputAndOldPassword() {
        ownerLoggedIn();
        ChangePassword c = start(ChangePassword.class);
        int b = R.id.changePassword;
        assertEquals("Enter Old Password", says(c, b));
        assertEquals("Length of old Password minimum 6", says(c, b, R.id.oldPassword, "12345"));
        // "wrong12" passes the length check. The mismatch with the stored secret1 is reported only
        // after every field check passes, and nothing is saved.
        assertEquals("Enter New Password", says(c, b, R.id.oldPassword, "wrong12"));
        assertEquals("Length of new Password minimum 6", says(c, b, PW, "12345"));
        assertEquals("Enter Confirm Password", says(c, b, PW, "123456"));
        assertEquals("Length of Confirm Password minimum 6", says(c, b, CONFIRM, "12345"));
        assertEquals("New and Confirm passwords don't Match", says(c, b, CONFIRM, "123457"));
        assertEquals("Passwords do not match", says(c, b, CONFIRM, "123456"));
        assertEquals("secret1", read("hostels/" + OWNER + "/password", String.class));
        assertFalse(c.isFinishing());

        // A wrong old password is refused the same way for a student.
        studentLoggedIn();
        c = start(ChangePassword.class);
        assertEquals("Passwords do not match", says(c, b, R.id.oldPassword, "wrong12", PW, "123456", CONFIRM, "123456"));
        assertEquals("secret1", read("students/" + STUDENT + "/password", String.class));
    }
}
