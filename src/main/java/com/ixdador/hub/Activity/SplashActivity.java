/*
 * Shows the entry screen where the user picks the admin or student role, after checking app
 * settings read once from the database. getAppData stores the "showAds" flag and compares the
 * published version with 7. A newer version with mustUpdate set shows a non-cancelable update
 * dialog; without mustUpdate it shows an optional one. The role buttons are revealed in every case
 * except the forced update. Each button routes by the saved login state and "USER" role: to the
 * matching home or registration screen, or it writes the chosen role, logging out first where
 * needed, and opens LoginActivity; LoginPhoneNumber later reads that role.
 */
package com.ixdador.hub.Activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ixdador.hub.Activity.Admin.AdminRegisterActivity;
import com.ixdador.hub.Activity.Admin.NavAdmin;
import com.ixdador.hub.Activity.Student.SearchHostelActivity;
import com.ixdador.hub.Activity.Student.StudentRegisterActivity;
import com.ixdador.hub.Activity.SuperAdmin.HostelList;
import com.ixdador.hub.DTO.AppData;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class SplashActivity extends AppCompatActivity {

    public ProgressDialog mDialog;
    SharedPreferences sharedPreferences;
    /**
     * Opened in a browser when no app can handle the store URI in the update dialogs.
     */
    String pageUrl = "https://play.google.com/store/apps/details?id=com.ixdador.hub";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialized before FirebaseUtils and FirebaseAuth are used below.
        FirebaseApp.initializeApp(this);

        sharedPreferences = FirebaseUtils.getSharedPreferences(this);

        // A logged-in admin goes to NavAdmin or AdminRegisterActivity, depending on
        // profileUpdated. A logged-in super admin goes to HostelList as the only activity. Any
        // other logged-in role is logged out, switched to admin and sent to login. A user who is
        // not logged in just gets the admin role and the login screen.
        findViewById(R.id.admin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constants.getBoolean(SplashActivity.this, "isLoggedIn")) {
                    if (Constants.getString(SplashActivity.this, "USER").equals(Constants.USER_ADMIN)) {
                        if (Constants.getBoolean(SplashActivity.this, "profileUpdated"))
                            startActivity(new Intent(SplashActivity.this, NavAdmin.class));
                        else
                            startActivity(new Intent(SplashActivity.this, AdminRegisterActivity.class));
                    } else if (Constants.getBoolean(SplashActivity.this, "isLoggedIn") && Constants.getString(SplashActivity.this, "USER").equals(Constants.USER_SUPERADMIN)) {
                        Intent intent = new Intent(SplashActivity.this, HostelList.class);

                        // To clean up all activities
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        finish();

                    } else {
                        Toast.makeText(SplashActivity.this, "Logout as User", Toast.LENGTH_SHORT).show();
                        logout();
                        // commit() writes synchronously, so the new role is saved after logout()
                        // cleared preferences and before the login flow reads "USER".
                        sharedPreferences.edit().putString("USER", Constants.USER_ADMIN).commit();
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    }

                } else {
                    sharedPreferences.edit().putString("USER", Constants.USER_ADMIN).commit();
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            }
        });
        // Mirrors the admin button but has no super-admin branch: any logged-in role other than
        // student, super admin included, is logged out and switched to student before login.
        findViewById(R.id.student).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constants.getBoolean(SplashActivity.this, "isLoggedIn")) {
                    if (Constants.getString(SplashActivity.this, "USER").equals(Constants.USER_STUDENT)) {
                        if (Constants.getBoolean(SplashActivity.this, "profileUpdated"))
                            startActivity(new Intent(SplashActivity.this, SearchHostelActivity.class));
                        else
                            startActivity(new Intent(SplashActivity.this, StudentRegisterActivity.class));
                    } else {
                        Toast.makeText(SplashActivity.this, "Logout as Admin", Toast.LENGTH_SHORT).show();
                        logout();
                        sharedPreferences.edit().putString("USER", Constants.USER_STUDENT).commit();
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    }

                } else {
                    sharedPreferences.edit().putString("USER", Constants.USER_STUDENT).commit();
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            }
        });
        getAppData();

    }

    /**
     * Reads the two notification values first, because clear() below wipes every preference. It
     * then restores them and signs out of Firebase, so only the notification state survives a
     * logout.
     */
    void logout() {
        boolean isNotificationIdAvailable = Constants.getBoolean(this, "isNotificationIdAvailable");
        String notificationId = Constants.getString(this, "notificationId");

        SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(this);
        sharedPreferences.edit().clear().commit();

        Constants.storeBoolean(this, "isNotificationIdAvailable", isNotificationIdAvailable);
        Constants.storeString(this, "notificationId", notificationId);

        FirebaseAuth.getInstance().signOut();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void getAppData() {
        showProgressDialog();

        DatabaseReference myRef = FirebaseUtils.getDatabase().getReference("AppData");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child of "AppData" is applied in turn. With several children, the last
                // one's showAds value is the one that remains, and each child can open its own
                // dialog.
                for (DataSnapshot keyId : dataSnapshot.getChildren()) {
                    AppData data = keyId.getValue(AppData.class);
                    Constants.storeBoolean(SplashActivity.this, "showAds", data.showAds);
                    dismissProgressDialog();
                    // A newer version than 7 is on the Play Store
                    if (data.playstoreVersion > 7) {
                        // With playstoreVersion 8 and mustUpdate true, only the forced dialog
                        // shows and bottom_lay stays hidden. With 8 and false, the buttons appear
                        // along with the optional dialog. With 7 or less, only the buttons appear.
                        if (data.mustUpdate) {
                            mustAppUpdate();
                        } else {
                            allOkProceed();
                            casualAppUpdate();
                        }
                    } else {
                        allOkProceed();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation the dialog closes but allOkProceed never runs, so bottom_lay is
                // not revealed.
                dismissProgressDialog();

            }
        });
    }

    /**
     * Makes bottom_lay visible; it is called only when no forced update is required.
     */
    void allOkProceed(){
        findViewById(R.id.bottom_lay).setVisibility(View.VISIBLE);
    }

    /**
     * Shared by both update dialogs; each builder dismisses the previous dialog before replacing
     * it, so at most one is showing.
     */
    private AlertDialog mAlertDialog;

    /**
     * Has no negative button and cannot be cancelled. The positive button tries the store app's
     * URI and falls back to pageUrl in a browser when no activity handles it.
     */
    protected void mustAppUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(R.layout.update_app);

        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.ixdador.hub"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                }
            }
        });
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        mAlertDialog = builder.create();
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * Cancelable variant: "Update Now" dismisses the dialog and opens the store the same way
     * mustAppUpdate does, and "Later" only dismisses it.
     */
    protected void casualAppUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(R.layout.update_app);

        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.ixdador.hub"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                }
            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();
            }
        });
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        mAlertDialog = builder.create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
    }


    /**
     * Creates the non-cancelable dialog on the first call and reuses it on later calls.
     */
    public void showProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage("Loading...");
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void dismissProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
