/*
 * Lists the hostels that match a search saved earlier as JSON, and provides the student's
 * navigation drawer. onCreate reads the search, builds the drawer and the search box, then calls
 * getHostel. getHostel runs a single Firebase query, keeps only the matching hostels, sorts them
 * by lowest price and hands them to a HostelAdapter. The search box, the cancel icon and the
 * hide-keyboard button all drive that adapter's filter once it exists. The drawer header and the
 * visibility of two menu items depend on the stored login flag, the user type and a stored student
 * record.
 */
package com.ixdador.hub.Activity.Student;

import android.content.ActivityNotFoundException;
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ChangePassword;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.Adapter.HostelAdapter;
import com.ixdador.hub.ContactUs;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StudentDash extends ParentActivity implements NavigationView.OnNavigationItemSelectedListener {

    ListView listView;
    Search search;
    HostelAdapter hostelAdapter;
    /**
     * getHostel only appends to this list and never clears it, so it holds the results of the one
     * query made in onCreate.
     */
    ArrayList<Hostel> hostels;
    EditText inputSearch;
    ImageView cancelSearchButton;
    /**
     * Kept as a field so the dialog's own buttons can dismiss it, and so a second call can close
     * the earlier dialog before making a new one.
     */
    private AlertDialog mAlertDialog;
    AdView mAdView = null;
    /**
     * Used both as the shared text in invite and as the browser fallback in rateUsDialog when no
     * app handles the market: link.
     */
    String pageUrl = "https://play.google.com/store/apps/details?id=com.ixdador.hub&hl=en";
    /**
     * Both fields point to the same nav_view. setNavigationHeader sets navigation_view, and
     * hideItem and visibleItem set navigationView.
     */
    NavigationView navigation_view,navigationView;
    View header;

    /**
     * The banner starts GONE and is shown only from onAdLoaded, so an ad that never loads leaves
     * no empty space in the layout.
     */
    private void loadBannerAds() {
        mAdView = (AdView) findViewById(R.id.ad_view);
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

        });

        // Ad request for banner ad loading
        AdRequest adRequest = new AdRequest.Builder()
                .setGender(AdRequest.GENDER_FEMALE)
                .build();
        // Loading the ads
        mAdView.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_dash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Hostels List");

        // Gson returns null when the "search" key is absent. getHostel reads search's fields with
        // no null check, so the key must be stored before this screen opens.
        search = new Gson().fromJson(FirebaseUtils.getSharedPreferences(this).getString("search", null), Search.class);

        hostels = new ArrayList<>();

        listView = (ListView) findViewById(R.id.hostels);

        loadBannerAds();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Clears the text, drops focus and resets the filter so the full list shows again.
        // inputSearch is assigned a few lines below, but a click can only arrive after onCreate
        // has returned.
        findViewById(R.id.hideKeyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostelAdapter != null) {
                    hostelAdapter.getFilter().filter(""); //filter hostel list by an empty string
                }
                inputSearch.setText(null);
                inputSearch.clearFocus();
                hideKeyBoard();
            }
        });

        inputSearch = (EditText) findViewById(R.id.search);
        cancelSearchButton = (ImageView) findViewById(R.id.imageView3);

        // hostelAdapter is created only when at least one hostel matched, so the non-empty check
        // on hostels also guards the adapter call.
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostels != null && hostels.size() > 0){
                    hostelAdapter.getFilter().filter(""); //filter hostel list by an empty string
                    inputSearch.setText(null);
                }
            }
        });

        // The list is refiltered on every keystroke, while the adapter may still be null until the
        // query returns.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if(cs.toString() != null){
                    if(hostelAdapter != null) {
                        hostelAdapter.getFilter().filter(cs.toString());
                    }
                    // Moves the cursor to the end of the text after each change.
                    inputSearch.setSelection(inputSearch.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the keyboard's search action is consumed. Returning false for any other action
        // leaves it to the default handling.
        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(inputSearch.getText().toString() != null && hostelAdapter != null){
                        hostelAdapter.getFilter().filter(inputSearch.getText().toString());
                    }
                    hideKeyBoard();
                    handled = true;
                }
                return handled;
            }
        });

        // The query is asynchronous, so the list fills in after onCreate has returned.
        getHostel();
        setNavigationHeader();

    }

    /**
     * Inflates a new header and adds it to the drawer on each call. With the login flag set, the
     * user type is student and a student record is stored, the header shows that record's name and
     * mobile number. A missing record or a false login flag shows "Hostel Hub" and an empty
     * number. Any other user type leaves the header's fields as the layout defines them.
     */
    public void setNavigationHeader() {
        Student student = new Gson().fromJson(FirebaseUtils.getSharedPreferences(this).getString("student", null), Student.class);

        navigation_view = (NavigationView) findViewById(R.id.nav_view);
        navigation_view.setItemIconTintList(null);
        header = LayoutInflater.from(this).inflate(R.layout.nav_header_student_dash, null);
        navigation_view.addHeaderView(header);
        TextView user_name = (TextView) header.findViewById(R.id.username);
        TextView mobileNumber = (TextView) header.findViewById(R.id.mobileNo);
        if(Constants.getBoolean(StudentDash.this, "isLoggedIn")){
            if (Constants.getString(this, "USER").equals(Constants.USER_STUDENT)) {
                if (student != null) {
                    mobileNumber.setText(student.mobileNo);
                    user_name.setText(student.name);
                } else {
                    mobileNumber.setText("");
                    user_name.setText("Hostel Hub");
                }
            }
        }else{
            mobileNumber.setText("");
            user_name.setText("Hostel Hub");
        }
    }

    /**
     * Applies the same three-way check as the header on every resume, so the change-password and
     * logout items appear or disappear after the user returns from other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Student student = new Gson().fromJson(FirebaseUtils.getSharedPreferences(this).getString("student", null), Student.class);

        if(Constants.getBoolean(StudentDash.this, "isLoggedIn")){
            if (Constants.getString(this, "USER").equals(Constants.USER_STUDENT)) {
                if (student != null) {
                    visibleItem();
                } else {
                    hideItem();
                }
            }
        }else{
            hideItem();
        }
    }

    private void hideItem() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.changePassword).setVisible(false);
        nav_Menu.findItem(R.id.nav_camera).setVisible(false);
    }

    private void visibleItem() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.changePassword).setVisible(true);
        nav_Menu.findItem(R.id.nav_camera).setVisible(true);
    }

    /**
     * Back closes an open drawer first, and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.student_dash, menu);
        return true;
    }

    /**
     * The filter action opens SearchHostelActivity with "isFromSearchLoginActivity" set to false.
     * The method still returns the superclass result for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.filter){
            Intent intent = new Intent(StudentDash.this, SearchHostelActivity.class);
            intent.putExtra("isFromSearchLoginActivity",false);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles logout, share, rate, change password and contact us. Every branch then closes the
     * drawer and returns true, so the item is marked as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_camera) {

            // The notification flag and id are read before the clear and written back after it.
            // Reading them later would return the cleared values.
            boolean isNotificationIdAvailable = Constants.getBoolean(context, "isNotificationIdAvailable");
            String notificationId = Constants.getString(context, "notificationId");

            final SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(context);
            // commit() writes synchronously, so the clear is finished before the two saved values
            // are stored again.
            sharedPreferences.edit().clear().commit();

            Constants.storeBoolean(context, "isNotificationIdAvailable", isNotificationIdAvailable);
            Constants.storeString(context, "notificationId", notificationId);

            FirebaseAuth.getInstance().signOut();

            // Stops this device receiving messages sent to the "student" topic once the user has
            // signed out.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("student");

            startActivity(new Intent(StudentDash.this, SplashActivity.class));
            finish();

        } else if (id == R.id.nav_share) {

            invite();

        }else if(id == R.id.rateApp){

            rateUsDialog(false);

        }else if(id == R.id.changePassword){
            startActivity(new Intent(StudentDash.this, ChangePassword.class));
        }else if(id == R.id.contactUs){
            startActivity(new Intent(this, ContactUs.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows a progress dialog and runs one single-value query on "hostels". The query matches
     * "area" when search.isAreaSelected is true, and "city" otherwise. Each returned hostel is
     * then kept only if its category equals search.gender, its city equals search.city (both
     * ignoring case) and status is true. A hostel that matches the selected area but lies in
     * another city is therefore dropped. Both callbacks dismiss the progress dialog.
     */
    void getHostel() {

        showProgressDialog();

        DatabaseReference userRef = FirebaseUtils.getDatabase().getReference("hostels");

        Query query;
        if (search.isAreaSelected) {
            query = userRef.orderByChild("area").equalTo(search.area);
        } else {
            query = userRef.orderByChild("city").equalTo(search.city);
        }

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.i("Data Child", "" + dataSnapshot.getChildrenCount());
                // Two cases end in the "No hostels" toast with no adapter set: an empty snapshot,
                // or a snapshot where every child failed the checks. In both cases the search box
                // has nothing to filter.
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        Log.i("Data", d.getValue().toString());

                        Hostel hostel = d.getValue(Hostel.class);
                        if (hostel.category.equalsIgnoreCase(search.gender) && hostel.city.equalsIgnoreCase(search.city) && hostel.status) {
                            hostels.add(hostel);
                        }
                    }

                    if(hostels != null){
                        if(hostels.size() == 0)
                            Toast.makeText(StudentDash.this, "No hostels ", Toast.LENGTH_SHORT).show();
                        else {
                            // Sorts in ascending order of getLowestPrice. For lowest prices 500,
                            // 300 and 800, PRICE_LOW_HIGH gives 300, 500, 800, and PRICE_HIGH_LOW
                            // sorts the same way and then reverses to 800, 500, 300. Any other
                            // priceType keeps the order the query returned.
                            class PriceComparator implements Comparator<Hostel> {
                                @Override
                                public int compare(Hostel hostel1, Hostel hostel2) {
                                    return hostel1.getLowestPrice() - hostel2.getLowestPrice();
                                }
                            }

                            if(Constants.PRICE_LOW_HIGH.equals(search.priceType)){
                                Collections.sort(hostels, new PriceComparator());
                            }else if(Constants.PRICE_HIGH_LOW.equals(search.priceType)){
                                Collections.sort(hostels, new PriceComparator());
                                Collections.reverse(hostels);
                            }

                            hostelAdapter = new HostelAdapter(StudentDash.this, hostels);

                            listView.setAdapter(hostelAdapter);
                        }
                    }

                } else {
                    Toast.makeText(StudentDash.this, "No hostels ", Toast.LENGTH_SHORT).show();
                }

                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });

    }

    /**
     * Offers the store link through a share chooser. If no activity can receive it, the exception
     * is ignored and nothing is shown.
     */
    private void invite() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,pageUrl);
        sendIntent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(sendIntent, "Select an action"));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Any dialog already showing is dismissed before the new one replaces it in mAlertDialog. "Ok"
     * tries the store app's market: link first and falls back to opening pageUrl in a browser.
     */
    protected void rateUsDialog(final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setView(R.layout.rate_us);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                mAlertDialog.dismiss();

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.ixdador.hub"));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                }

            }
        });

        builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                mAlertDialog.dismiss();

            }
        });

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
