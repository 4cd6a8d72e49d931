/*
 * Admin home screen: tiles open the food, preview and room-management screens, a drawer menu opens
 * the other admin screens, and a banner ad stays hidden until it loads. On every resume getAdmin
 * finds the hostel whose mobileNo matches the stored one, caches it in serverHostel and as JSON in
 * preferences, marks the user logged in, and hands off to updateNotificationForHostel. That method
 * writes the hostel back through a transaction with the device's notification id. The drawer
 * header is built once in onCreate from whatever hostel JSON was already stored. Logout clears
 * preferences but keeps the notification fields.
 */
package com.ixdador.hub.Activity.Admin;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ChangePassword;
import com.ixdador.hub.Activity.HostelDetails;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.ContactUs;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class NavAdmin extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this in onCreate and used by the Firebase callbacks and the Constants preference
     * helpers.
     */
    Context context;
    /**
     * Null until getAdmin finds a match; the transaction reads it and may change its
     * notificationId before writing it.
     */
    Hostel serverHostel;
    AdView mAdView = null;
    String pageUrl = "https://play.google.com/store/apps/details?id=com.ixdador.hub&hl=en";
    /**
     * Kept so the rate dialog's buttons and a repeat call to rateUsDialog can dismiss the dialog.
     */
    private AlertDialog mAlertDialog;
    /**
     * Created on the first showProgressDialog call and reused after that.
     */
    public ProgressDialog mDialog;
    NavigationView navigation_view;
    View header;

    @Override
    protected void onResume() {
        // The hostel is looked up again each time the screen comes to the foreground, including
        // right after onCreate, so the stored copy is refreshed on every return.
        super.onResume();
        getAdmin();
    }

    private void loadBannerAds() {
        mAdView = (AdView) findViewById(R.id.ad_view);
        // The ad is hidden until onAdLoaded shows it, so a failed load leaves no empty banner
        // space.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .setGender(AdRequest.GENDER_FEMALE)
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_admin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.context = this;
        // A notification tap opens the interest screen straight away, but this screen still
        // finishes setting up underneath, so going back returns here.
        boolean fromNotificationClicked = getIntent().getBooleanExtra("fromNotificationClicked", false);
        if (fromNotificationClicked) {
            startActivity(new Intent(context, InterestActivity.class));
        }
        loadBannerAds();
        findViewById(R.id.foodLay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NavAdmin.this.startActivity(new Intent(NavAdmin.this, FoodDetails.class));
            }
        });
        findViewById(R.id.previewLay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NavAdmin.this.startActivity(new Intent(NavAdmin.this, HostelDetails.class));
            }
        });
        // The three sharing tiles open the same RoomManagement screen and differ only in the
        // "roomType" extra they pass.
        findViewById(R.id.singleSharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavAdmin.this, RoomManagement.class);
                intent.putExtra("roomType", Constants.SINGLE_SHARING);
                startActivity(intent);
            }
        });
        findViewById(R.id.doubleSharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavAdmin.this, RoomManagement.class);
                intent.putExtra("roomType", Constants.DOUBLE_SHARING);
                startActivity(intent);
            }
        });
        findViewById(R.id.multipleSharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavAdmin.this, RoomManagement.class);
                intent.putExtra("roomType", Constants.MULTIPLE_SHARING);
                startActivity(intent);
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This runs before onResume's query, so on a fresh login the header shows the hostel
        // stored by an earlier session, or the default text.
        setNavigationHeader();
    }

    void getAdmin() {
        // The query matches children of "hostels" whose mobileNo equals the stored one. It is read
        // once, not watched, so later server changes are not picked up until the next resume.
        Query query = FirebaseUtils.getDatabase().getReference("hostels").orderByChild("mobileNo").equalTo(Constants.getString(context, "mobileNo"));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Admin Count", dataSnapshot.getChildrenCount() + "");
                // With no match, nothing is stored and isLoggedIn is left as it was.
                if (dataSnapshot.getChildrenCount() > 0) {
                    // Each match overwrites serverHostel and the stored "hostel" JSON and
                    // starts its own transaction, so with several matches the last one read is
                    // what stays stored.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Log.i("Data", snapshot.getValue().toString());
                        serverHostel = snapshot.getValue(Hostel.class);
                        Log.i("Server Hostel", serverHostel.toString());
                        Constants.storeBoolean(context, "isLoggedIn", true);
                        Constants.storeString(context, "hostel", new Gson().toJson(serverHostel));
                        updateNotificationForHostel();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes serverHostel back under hostels/<mobileNo>, adding the device's notification id
     * when one has been stored.
     */
    void updateNotificationForHostel() {
        // The transaction is run on the whole "hostels" node. Firebase may call doTransaction more
        // than once if the node changes at the same time, and each call rewrites only the child
        // keyed by serverHostel.mobileNo.
        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Without the flag, serverHostel keeps the notificationId it was read with, and
                // that value is written back unchanged.
                if (Constants.getBoolean(context, "isNotificationIdAvailable")) {
                    serverHostel.notificationId = Constants.getString(context, "notificationId");
                }
                mutableData.child(serverHostel.mobileNo).setValue(serverHostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // The progress dialog is dismissed whether the write succeeded or failed.
                dismissProgressDialog();
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:"
                            + databaseError.getMessage());
                } else {
                    Log.i("Notification", Constants.getString(context, "notificationId"));
                }
            }
        });
    }

    public void showProgressDialog() {
        // Only one dialog is ever built. It cannot be cancelled, so it stays up until
        // dismissProgressDialog is called.
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage("Loading. Please wait...");
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    public void dismissProgressDialog() {
        // The isShowing check makes this a no-op when the dialog was never created or never shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setNavigationHeader() {
        SharedPreferences sharedPref = FirebaseUtils.getSharedPreferences(this);
        Gson gson = new Gson();
        // Gson returns null when nothing is stored, so hostel is only read when isLoggedIn is
        // true.
        Hostel hostel = gson.fromJson(sharedPref.getString("hostel", null), Hostel.class);
        navigation_view = (NavigationView) findViewById(R.id.nav_view);
        // A new header view is inflated and added on every call, and this activity calls the
        // method only once, from onCreate.
        header = LayoutInflater.from(this).inflate(R.layout.nav_header_nav_admin, null);
        navigation_view.addHeaderView(header);
        TextView user_name = (TextView) header.findViewById(R.id.username);
        TextView mobileNumber = (TextView) header.findViewById(R.id.mobileNo);
        // isLoggedIn is set to true by getAdmin in the same pass that stores the "hostel" JSON.
        if (Constants.getBoolean(this, "isLoggedIn")) {
            mobileNumber.setText(hostel.mobileNo);
            user_name.setText(hostel.hostelName);
        } else {
            mobileNumber.setText("");
            user_name.setText("Hostel Hub");
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch, including an unknown id, ends by closing the drawer and returning true, so
        // the tapped item is treated as handled.
        int id = item.getItemId();
        if (id == R.id.images) {
            startActivity(new Intent(this, HostelImages.class));
        } else if (id == R.id.changePassword) {
            startActivity(new Intent(this, ChangePassword.class));
        } else if (id == R.id.contactUs) {
            startActivity(new Intent(this, ContactUs.class));
        } else if (id == R.id.updateHostel) {
            startActivity(new Intent(this, EditHostelDetails.class));
        } else if (id == R.id.previewHostel) {
            startActivity(new Intent(this, HostelDetails.class));
        } else if (id == R.id.updateFoodDetails) {
            startActivity(new Intent(this, FoodDetails.class));
        } else if (id == R.id.notification) {
            startActivity(new Intent(this, InterestActivity.class));
        } else if (id == R.id.logout) {
            // The notification flag and id are read before the clear and written back after it.
            // This lets them survive logout, so the next login's transaction can attach them to
            // the hostel again.
            boolean isNotificationIdAvailable = Constants.getBoolean(context, "isNotificationIdAvailable");
            String notificationId = Constants.getString(context, "notificationId");
            SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(context);
            sharedPreferences.edit().clear().commit();
            Constants.storeBoolean(context, "isNotificationIdAvailable", isNotificationIdAvailable);
            Constants.storeString(context, "notificationId", notificationId);
            FirebaseAuth.getInstance().signOut();
            // finish removes this screen, so going back from the splash screen does not return to
            // the admin view.
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else if (id == R.id.nav_share) {
            invite();
        } else if (id == R.id.rateApp) {
            rateUsDialog(false);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }


    private void invite() {
        // The store page address is shared as plain text through a chooser. If no app can handle
        // it, the exception is caught and nothing happens.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, pageUrl);
        try {
            startActivity(Intent.createChooser(i, "Select an action"));
        } catch (ActivityNotFoundException ex) {
        }
    }


    protected void rateUsDialog(final boolean finishActivity) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(R.layout.rate_us);
        mBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW);
                // The market scheme opens the store app directly. If no app handles it, the catch
                // opens the store's web page instead.
                myAppLinkToMarket.setData(Uri.parse("market://details?id=" + "com.ixdador.hub"));
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                }
            }
        });
        mBuilder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });
        // Any earlier dialog is dismissed before the reference is replaced, so only one rate
        // dialog is on screen at a time.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        mAlertDialog = mBuilder.create();
        mAlertDialog.show();
    }
}
