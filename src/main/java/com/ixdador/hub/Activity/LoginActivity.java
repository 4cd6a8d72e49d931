/*
 * Login screen for three roles: hostel owner (admin), student and super admin, where the role
 * comes from the "USER" preference and not from the form. onCreate sends users already logged in
 * straight to their home screen, sets up the role-specific UI, and starts a live listener that
 * loads the super admin phone numbers. A login click validates the form and stores mobileNo and
 * password in fields. Super admin numbers then go to getSuperAdmin; every other number first
 * passes getIsNumberVerified, and performAccToUserType hands it to getAdmin or getStudent. Each
 * successful path writes session data to preferences through Constants before moving to the next
 * screen, and the async callbacks read the shared fields as set by the latest click.
 */
package com.ixdador.hub.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.Admin.NavAdmin;
import com.ixdador.hub.Activity.ForgotPassword.ForgotVerifyPhoneActivity;
import com.ixdador.hub.Activity.Student.SearchHostelActivity;
import com.ixdador.hub.Activity.Student.StudentRegisterActivity;
import com.ixdador.hub.Activity.SuperAdmin.HostelList;
import com.ixdador.hub.ContactUs;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.DTO.SuperAdmin;
import com.ixdador.hub.DTO.VerifiedNumber;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends ParentActivity {
    /**
     * Set by getAdmin to the last hostel record read for the entered number.
     */
    Hostel hostel;
    /**
     * Set on each login click and read later by the async database callbacks; mobileNo always
     * carries the "+91" prefix, while the EditText holds the digits without it.
     */
    String mobileNo, password;
    /**
     * Read from the launching intent. It controls whether Skip is offered, whether registration
     * forwards the hostel number, and whether a student login just finishes to return to the
     * previous screen.
     */
    boolean isFromHostelDetails = false;
    /**
     * Stays empty until the listener's first onDataChange, so a login click before then treats
     * every number as a non-super-admin.
     */
    ArrayList<String> superAdminNumberList;
    /**
     * The reference and listener are kept in fields so onDestroy can detach the persistent
     * listener added in getSuperAdminNumberList.
     */
    DatabaseReference superAdminListRef;
    ValueEventListener superAdminListListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the value listener stays registered and keeps calling back into a destroyed
        // activity whenever super_admin_list changes.
        superAdminListRef.removeEventListener(superAdminListListener);
    }

    void showToast(String msg) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to makeText.
        Toast.makeText(LoginActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The HTML is rendered by Html.fromHtml below: black explanatory text followed by a bold
        // red "Contact Us".
        String text = "<font color='#EE0000'><b>Contact Us </b></font>";
        String text2 = "<font color='#000000'> If you have any queries please </font>";
        ((TextView) findViewById(R.id.contactUs)).setText(Html.fromHtml(text2 + text));
        ((TextView) findViewById(R.id.contactUs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,ContactUs.class));
            }
        });
        findViewById(R.id.forgetPassword_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotVerifyPhoneActivity.class));
            }
        });
        isFromHostelDetails = getIntent().getBooleanExtra("isFromHostelDetails", false);
        // Auto-login: a stored admin goes to NavAdmin and a stored student goes to
        // SearchHostelActivity. finish() does not return, so the rest of onCreate still runs
        // afterwards.
        if (Constants.getBoolean(LoginActivity.this, "isLoggedIn")) {
            dismissProgressDialog();
            if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_ADMIN)) {
                startActivity(new Intent(LoginActivity.this, NavAdmin.class));
                finish();
            } else if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_STUDENT)) {
                Intent intent = new Intent(LoginActivity.this, SearchHostelActivity.class);
                intent.putExtra("isFromSearchLoginActivity", true);
                startActivity(intent);
                finish();
            }
        }
        // The super admin redirect is checked separately. Its clear-task flags drop this screen
        // and everything under it from the back stack.
        if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_SUPERADMIN)) {

            if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getBoolean("isLoggedIn",false)) {
                Intent intent = new Intent(LoginActivity.this, HostelList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
        // The Skip option and its "or" separator appear only for students who did not come from
        // hostel details; Skip opens the search without finishing this screen.
        if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_STUDENT)) {
            ((TextView) findViewById(R.id.title_text)).setText("Hostel Hub");
            if (!isFromHostelDetails) {
                findViewById(R.id.skip).setVisibility(View.VISIBLE);
                findViewById(R.id.orLay).setVisibility(View.VISIBLE);
                findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(LoginActivity.this, SearchHostelActivity.class);
                        intent.putExtra("isFromSearchLoginActivity", true);
                        startActivity(intent);
                    }
                });
            }
        } else {
            ((TextView) findViewById(R.id.title_text)).setText("Hostel Hub Admin");
            // Any role other than student gets the owner-facing titles.
            getSupportActionBar().setTitle("Hostel Owner Login");
        }

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From hostel details, the hostel number is forwarded and this screen finishes, so
                // registration does not return here; otherwise login stays on the back stack.
                Intent intent = new Intent(LoginActivity.this, VerifyPhoneActivity.class);
                if (isFromHostelDetails) {
                    intent.putExtra("isFromHostelDetails", isFromHostelDetails);
                    intent.putExtra("hostelMobileNo", getIntent().getStringExtra("hostelMobileNo"));
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The typed digits get "+91" in front, so the length check of 13 below accepts
                // exactly 10 typed characters, e.g. "9876543210" becomes "+919876543210".
                mobileNo = "+91" + ((EditText) findViewById(R.id.mobileNo)).getText().toString();
                password = ((EditText) findViewById(R.id.password)).getText().toString();
                if (!TextUtils.isEmpty(mobileNo))
                    if (mobileNo.length() == 13) {
                        if (!TextUtils.isEmpty(password)) {
                            // Passwords shorter than 6 characters are rejected before any database
                            // read.
                            if (password.length() >= 6) {

                                if (!TextUtils.isEmpty(mobileNo) && !TextUtils.isEmpty(mobileNo)) {
                                    // Numbers in the loaded super admin list skip the
                                    // verified-number check and are looked up directly under
                                    // super_admin.
                                    if(superAdminNumberList.contains(mobileNo)){
                                        getSuperAdmin(mobileNo, password);
                                    }else {
                                        getIsNumberVerified();
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, "Enter mobile number and password !", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                showToast("Enter valid password");
                            }
                        } else {
                            showToast("Enter Password");
                        }
                    } else {
                        showToast("Enter Correct Mobile Number");
                    }
                else {
                    Toast.makeText(LoginActivity.this, "Enter mobile number", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Started last in onCreate. The progress dialog it shows is dismissed by its first
        // callback.
        getSuperAdminNumberList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Resets the list, shows the progress dialog and attaches a persistent listener, so
     * onDataChange runs once with the current data and again on every later change.
     */
    void getSuperAdminNumberList() {
        superAdminNumberList = new ArrayList<>();
        showProgressDialog();
        superAdminListRef = FirebaseUtils.getDatabase().getReference()
                .child("super_admin_list");
        superAdminListListener = superAdminListRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child holds a comma-separated string; the regex also drops spaces around
                // commas, so "a , b" becomes [a, b]. Each non-empty child replaces the whole list,
                // so with several children only the numbers of the last non-empty one remain.
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {
                    String numbersString = mainSnapShot.getValue().toString();
                    if (!TextUtils.isEmpty(numbersString)) {
                        List<String> items = Arrays.asList(numbersString.split("\\s*,\\s*"));
                        superAdminNumberList = new ArrayList<>(items);
                    }
                }
                dismissProgressDialog();
                Log.i("Facility", superAdminNumberList.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }

    /**
     * Reads super_admin/<number> once; a record counts as present only if it has children. The
     * stored password is compared exactly with the entered one.
     */
    void getSuperAdmin(String superAdminMobileNo, String enteredPassword) {
        DatabaseReference userRef = FirebaseUtils.getDatabase().getReference("super_admin").child(superAdminMobileNo);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", dataSnapshot.getChildrenCount() + "");
                if (dataSnapshot.getChildrenCount() > 0) {
                    Log.i("Data", "" + dataSnapshot.getKey());
                    final SuperAdmin superAdmin = dataSnapshot.getValue(SuperAdmin.class);
                    if (superAdmin.password.equals(enteredPassword)) {
                        // On a match the device subscribes to the superAdmin messaging topic, and
                        // role, record JSON, login flag and number are stored before navigating.
                        FirebaseMessaging.getInstance().subscribeToTopic("superAdmin");
                        Toast.makeText(LoginActivity.this, "Logged In as Super Admin", Toast.LENGTH_SHORT).show();
                        Constants.storeString(context, "USER", Constants.USER_SUPERADMIN);
                        Constants.storeString(LoginActivity.this, "superAdmin", new Gson().toJson(superAdmin));
                        Constants.storeBoolean(LoginActivity.this, "isLoggedIn", true);
                        // Writes null under "search" so no value stored by an earlier session
                        // carries over.
                        Constants.storeString(LoginActivity.this, "search", null);
                        Constants.storeString(LoginActivity.this, "mobileNo", superAdmin.mobileNo);
                        // If a notification id is stored, navigation waits for the token to be
                        // registered; otherwise it happens at once.
                        if (Constants.getBoolean(context, "isNotificationIdAvailable")) {
                            sendRegistrationToServerForSuperAdmin(Constants.getString(context, "notificationId"));
                        } else
                            goSuperAdmin();
                    } else {
                        Toast.makeText(LoginActivity.this, "Enter valid Password", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is dismissed after both a password match and a mismatch; the
                    // missing-record branch below only shows a toast.
                    dismissProgressDialog();
                } else {
                    Toast.makeText(LoginActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }


    /**
     * push() creates a new unique key under UniqueAppInstalls for every call, so each super admin
     * login adds a new entry holding the token. The map is written by setValue and then again
     * inside the transaction.
     */
    private void sendRegistrationToServerForSuperAdmin(String token) {
        final DatabaseReference mDatabaseReference = FirebaseUtils.getDatabase().getReference().child("UniqueAppInstalls").push();
        String uniqueInstallKey = mDatabaseReference.getKey();
        Log.e("UniqueInstallKey", uniqueInstallKey);
        final Map<String, String> post = new HashMap<String, String>();
        post.put("NotificationToken", token);
        mDatabaseReference.setValue(post);
        mDatabaseReference.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.setValue(post);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                    showToast(databaseError.getMessage());
                } else {
                    goSuperAdmin();
                }
            }
        });
    }

    void goSuperAdmin() {
        // The clear-task flags make HostelList the only screen in the task, so Back cannot return
        // to login.
        Intent intent = new Intent(LoginActivity.this, HostelList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Dispatches on the stored role: admin to getAdmin, student to getStudent, and any other value
     * to getSuperAdmin with the current fields.
     */
    void performAccToUserType() {
        if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_ADMIN)) {
            getAdmin();
        } else if (FirebaseUtils.getSharedPreferences(LoginActivity.this).getString("USER", null).equals(Constants.USER_STUDENT)) {
            getStudent();
        } else {
            getSuperAdmin(mobileNo, password);
        }
    }

    void getIsNumberVerified() {
        // The query matches mobileNo against the full "+91" number, as the verifiedNumbers entries
        // are compared in that form.
        Query query = FirebaseUtils.getDatabase().getReference("verifiedNumbers").orderByChild("mobileNo").equalTo(mobileNo);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        VerifiedNumber verifiedNumber = snapshot.getValue(VerifiedNumber.class);
                        // A verified number registered under a different role is reported as
                        // missing. Each matching entry is handled in turn, so several matches
                        // trigger several dispatches or toasts.
                        if (verifiedNumber.user.equals(Constants.getString(context, "USER"))) {
                            performAccToUserType();
                        } else {
                            showToast("Account doesn't exist !");
                        }
                    }
                } else {
                    // Not verified yet: verify the phone, then log in with the password
                    Intent intent = new Intent(LoginActivity.this, LoginPhoneNumber.class);
                    // Passes the digits as typed, without "+91", together with the password so the
                    // next screen can finish the login.
                    intent.putExtra("mobileNo", ((EditText) findViewById(R.id.mobileNo)).getText().toString());
                    intent.putExtra("password", password);
                    if (isFromHostelDetails) {
                        intent.putExtra("isFromHostelDetails", true);
                        intent.putExtra("hostelMobileNo", getIntent().getStringExtra("hostelMobileNo"));
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }

    void getAdmin() {
        // Looks up hostels whose mobileNo equals the entered "+91" number; each match is checked
        // against the entered password.
        Query query = FirebaseUtils.getDatabase().getReference("hostels").orderByChild("mobileNo").equalTo(mobileNo);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Admin Count", dataSnapshot.getChildrenCount() + "");
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Log.i("Data", "" + snapshot.getKey());
                        hostel = snapshot.getValue(Hostel.class);
                        if (hostel.password.equals(password)) {
                            // On success the hostel JSON and number are stored first, because
                            // updateNotificationForHostel rebuilds the record from these
                            // preferences.
                            Constants.storeBoolean(context, "profileUpdated", true);
                            Constants.storeString(context, "hostel", new Gson().toJson(hostel));
                            Constants.storeBoolean(context, "isLoggedIn", true);
                            Constants.storeString(context, "mobileNo", hostel.mobileNo);
                            if (Constants.getBoolean(context, "isNotificationIdAvailable"))
                                updateNotificationForHostel();
                            else
                                goAdmin();
                        } else {
                            // This toast appears once for each matching hostel whose password
                            // differs.
                            Toast.makeText(context, "Enter valid Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // An unregistered hostel number with the default password verifies the phone, then registers
                    if (password.equalsIgnoreCase("YOUR_DEFAULT_PASSWORD")) {
                        // The number passed on is the raw typed text without the "+91" prefix.
                        Intent intent = new Intent(context, LoginPhoneNumber.class);
                        intent.putExtra("mobileNo", ((EditText) findViewById(R.id.mobileNo)).getText().toString());
                        intent.putExtra("password", password);
                        startActivity(intent);
                    } else {
                        showToast("The password entered is invalid");
                    }
                }
                // Reached on every branch of onDataChange, so the dialog closes whether the login
                // succeeded, failed or moved on to phone verification.
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }

    /**
     * Runs a transaction over the whole hostels node. It rebuilds the hostel from the JSON stored
     * by getAdmin, sets its notificationId from preferences and writes it under the stored
     * mobileNo key. It must run only after getAdmin has saved "hostel" and "mobileNo".
     */
    void updateNotificationForHostel() {
        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Hostel hostel = new Gson().fromJson(Constants.getString(context, "hostel"), Hostel.class);
                hostel.notificationId = Constants.getString(context, "notificationId");
                mutableData.child(Constants.getString(context, "mobileNo")).setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // On error the message is only printed and the user stays here without a toast; on
                // success the admin home opens.
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    goAdmin();
                }
            }
        });
    }

    void goAdmin() {
        // The clear-task flags leave NavAdmin as the only screen in the task.
        Intent intent = new Intent(context, NavAdmin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    void getStudent() {
        // The device subscribes to the student topic before the query runs, so this happens even
        // if the login then fails.
        FirebaseMessaging.getInstance().subscribeToTopic("student");
        // Looks up students whose mobileNo equals the entered "+91" number; each match is compared
        // with the entered password.
        Query query = FirebaseUtils.getDatabase().getReference("students").orderByChild("mobileNo").equalTo(mobileNo);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", dataSnapshot.getChildrenCount() + "");
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Log.i("Data", "" + snapshot.getKey());
                        Student student = snapshot.getValue(Student.class);
                        if (student.password.equals(password)) {
                            Constants.storeString(context, "student", new Gson().toJson(student));
                            Constants.storeBoolean(context, "isLoggedIn", true);
                            Constants.storeString(context, "mobileNo", student.mobileNo);
                            Constants.storeBoolean(context, "profileUpdated", true);
                            // From hostel details, finishing returns the now logged-in student to
                            // that screen; otherwise search opens and this screen closes.
                            if (isFromHostelDetails)
                                finish();
                            else {
                                Intent intent = new Intent(context, SearchHostelActivity.class);
                                intent.putExtra("isFromSearchLoginActivity", true);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Toast.makeText(context, "Enter valid Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // With no student record, the user is still marked logged in with this number,
                    // but profileUpdated is false, unlike the found-record branch, which stores
                    // true.
                    Constants.storeBoolean(context, "profileUpdated", false);
                    Constants.storeBoolean(context, "isLoggedIn", true);
                    Constants.storeString(context, "mobileNo", mobileNo);
                    if (FirebaseUtils.getSharedPreferences(context).getString("USER", null).equals(Constants.USER_STUDENT)) {
                        Intent intent = new Intent(context, StudentRegisterActivity.class);
                        // Registration gets the hostel details context when present, and this
                        // screen then finishes; otherwise login stays under the registration
                        // screen.
                        if (isFromHostelDetails) {
                            intent.putExtra("isFromHostelDetails", isFromHostelDetails);
                            intent.putExtra("hostelMobileNo", getIntent().getStringExtra("hostelMobileNo"));
                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(intent);
                        }
                    }
                }
                // Reached on both the found and not-found branches, so the dialog always closes
                // after the lookup.
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read closes the dialog and shows the database error; no preferences
                // are written.
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }
}
