/*
 * Collects hostel search criteria (city, an optional area, gender and price order) through
 * pick-lists and a typed area field, saves them as JSON under "search" and opens StudentDash. The
 * city list comes from a listener on "locations", where each child key is a city and its value is
 * a comma separated string of areas. Area suggestions, and the check on a typed area, come from a
 * one-time query on "enabled_areas" for the chosen city that keeps only entries with a positive
 * count. A saved search is restored on start, and its city's areas are fetched again. A navigation
 * drawer with login or logout, share, rate, change password and contact items is set up only when
 * the launching intent asks for it.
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
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ChangePassword;
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.ContactUs;
import com.ixdador.hub.DTO.City;
import com.ixdador.hub.DTO.LocArea;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialogs and the area field write into one shared Search object and a set of flags, and
 * goSearch reads them when the search button is pressed.
 */
public class SearchHostelActivity extends ParentActivity implements NavigationView.OnNavigationItemSelectedListener {
    ArrayList<City> cities;
    ArrayList<String> cityName;
    ArrayList<String> gender, priceList;
    /**
     * goSearch requires isCitySelected and isGenderSelected; isAreaSelected is copied into the
     * saved search so the next screen knows whether to filter by area.
     */
    boolean isCitySelected = false, isGenderSelected = false, isAreaSelected;
    String cityNameSelected = null;
    boolean isFromSearchLoginActivity = false;

    /**
     * Index into cities used by showArea; it stays 0 until showArea finds the chosen city by name.
     */
    int citySelectedPosition = 0;
    int areaSelectedPosition = 0;
    AutoCompleteTextView areaAutoComplete;
    /**
     * Holds the dialog currently on screen; each show method dismisses it before creating its own,
     * so only one pick-list is open at a time.
     */
    private AlertDialog mAlertDialog;
    String[] mAreaArray;
    /**
     * Null until getEnabledLocations first runs, so before a city is chosen no typed area can
     * match.
     */
    ArrayList<String> areasWithHostelsEnabled;
    Search search;
    /**
     * Kept so onDestroy can detach the exact listener added in getLocations.
     */
    DatabaseReference locationsRef;
    ValueEventListener locationsListener;
    String pageUrl = "https://play.google.com/store/apps/details?id=com.ixdador.hub&hl=en";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hostel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only this launch path gets a drawer; the fourth menu item is retitled from the stored
        // isLoggedIn flag to match what tapping it will do.
        if (getIntent().getBooleanExtra("isFromSearchLoginActivity", false)) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            navigationView.setNavigationItemSelectedListener(this);

            if (Constants.getBoolean(this, "isLoggedIn"))
                navigationView.getMenu().getItem(3).setTitle("Logout");
            else navigationView.getMenu().getItem(3).setTitle("LogIn");
        } else {
            // Without the drawer, the toolbar shows the up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }

        // Reads the last search saved by goSearch; when it parses to null, a fresh Search is
        // created below and every flag stays false.
        search = new Gson().fromJson(Constants.getString(this, "search"), Search.class);

        areaAutoComplete = (AutoCompleteTextView) findViewById(R.id.area);
        areaAutoComplete.setThreshold(0);
        // A restored search counts as a chosen city and gender, so Search can run without
        // reopening those dialogs; the area is filled only when the saved flag says one was
        // chosen.
        if (search != null) {
            isCitySelected = true;
            isGenderSelected = true;
            ((TextView) findViewById(R.id.city)).setText(search.city);
            cityNameSelected = search.city;
            if(search.isAreaSelected) {
                isAreaSelected = true;
                ((TextView) findViewById(R.id.area)).setText(search.area);
            }
            ((TextView) findViewById(R.id.gender)).setText(search.gender);
            ((TextView) findViewById(R.id.price)).setText(search.priceType);
            // Refetches the enabled areas for the restored city, so the area field has suggestions
            // and the search button has a list to check against.
            getEnabledLocations();
        } else {
            search = new Search();
        }

        gender = new ArrayList<>();
        gender.add(Constants.MALE);
        gender.add(Constants.FEMALE);


        priceList = new ArrayList<>();
        priceList.add(Constants.PRICE_NO_FILTER);
        priceList.add(Constants.PRICE_LOW_HIGH);
        priceList.add(Constants.PRICE_HIGH_LOW);
        showProgressDialog();
        getLocations();



        findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCity();
            }
        });
        // The Done key only hides the keyboard; searching still needs the search button.
        areaAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrice();
            }
        });
        findViewById(R.id.gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGender();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed text must match an enabled area, ignoring case. For example, "gulberg"
                // matches a list entry "Gulberg", and the list's spelling "Gulberg" is what gets
                // stored.
                if (areaAutoComplete.getText().toString().length() > 0) {
                    boolean isAreaCorrect = false;
                    String userEnteredArea = areaAutoComplete.getText().toString();
                    if (areasWithHostelsEnabled != null) {
                        // The loop does not stop at the first match, so if two entries differ only
                        // by case, the later one's spelling is used.
                        for (String area : areasWithHostelsEnabled) {
                            if (area.equalsIgnoreCase(userEnteredArea)) {
                                isAreaCorrect = true;
                                userEnteredArea = area;
                            }
                        }
                    }
                    // If no match is found, the message depends on whether a city is chosen: with
                    // one, the area simply has no hostels; without one, the list is still null and
                    // the user is asked for both.
                    if (isAreaCorrect) {
                        isAreaSelected = true;
                        // The list's spelling is stored: StudentDash matches the area exactly.
                        search.area = userEnteredArea;
                        goSearch();
                    } else if (isCitySelected)
                        Toast.makeText(context, "No Hostels registered in selected Area", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Select city and corresponding area !", Toast.LENGTH_SHORT).show();

                } else {
                    // An empty field clears any area, so the search covers the whole city.
                    isAreaSelected = false;
                    search.area = null;
                    goSearch();
                }

            }
        });

        // Built as HTML so that "Note:" shows in red and the rest in white.
        String marker = "<font color='#EE0000'>Note: </font>";

        String text = "<font color='#ffffff'> Presently we are doing marketing and trying to cover all other remaining areas as soon as possible, apologies for inconvenience. Thanks.</font>";
        ((TextView) findViewById(R.id.note)).setText(Html.fromHtml(marker + text));



    }

    /**
     * Checks the city first, then the gender, and shows one toast for the first thing missing.
     * Only when both are set does it save the search as JSON and start StudentDash; this activity
     * stays open, so back returns here.
     */
    void goSearch() {
        if (isCitySelected)
            if (isGenderSelected) {
                search.isAreaSelected = isAreaSelected;
                Constants.storeString(this, "search", new Gson().toJson(search));
                startActivity(new Intent(this, StudentDash.class));
            } else
                Toast.makeText(context, "Please select the gender", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, "Please select the city", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills cities and cityName from the database; showCity and showArea read these lists, so they
     * are empty until the first delivery arrives.
     */
    void getLocations() {
        showProgressDialog();
        cities = new ArrayList<>();
        cityName = new ArrayList<>();

        // The reference is stored so onDestroy can remove the listener from the same location.
        DatabaseReference mDatabase = FirebaseUtils.getDatabase().getReference().child("locations");
        locationsRef = mDatabase;
        // This listener stays attached until onDestroy, so onDataChange runs again on every change
        // under "locations". Each run refills the lists created just above.
        locationsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first keeps the lists from gaining duplicate entries each time the
                // listener fires again.
                cities.clear();
                cityName.clear();
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {
                    City city = new City();
                    city.cityName = mainSnapShot.getKey();
                    // Areas of a city are stored as one comma separated string
                    String areaString = mainSnapShot.getValue().toString();
                    // A city with an empty value gets no area list and keeps whatever default City
                    // gives it.
                    if (!TextUtils.isEmpty(areaString)) {
                        // The pattern also trims spaces around each comma, so "A , B,C" becomes
                        // ["A", "B", "C"].
                        List<String> items = Arrays.asList(areaString.split("\\s*,\\s*"));
                        city.areas = new ArrayList<>(items);
                    }
                    cityName.add(city.cityName);
                    cities.add(city);
                }
                // Dismissed after every delivery, including the first one that closes the dialog
                // opened by getLocations.
                dismissProgressDialog();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so database changes no longer refill the lists once the activity
        // is gone.
        locationsRef.removeEventListener(locationsListener);
    }

    /**
     * Lists cityName as it is at the moment of the click; if the locations data has not arrived
     * yet, the list is empty.
     */
    void showCity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select City");
        builder.setItems(cityName.toArray(new String[cityName.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Choosing a city clears the area flag and starts a fetch of that city's enabled
                // areas. Any area text in the field is kept, and it is checked again against the
                // new list when Search is pressed.
                citySelectedPosition = position;
                search.city = cityName.get(position);
                isCitySelected = true;
                isAreaSelected = false;
                ((TextView) findViewById(R.id.city)).setText(cityName.get(position));
                ((TextView) findViewById(R.id.area)).setHint("Enter text to search Area");
                getEnabledLocations();
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Finds the chosen city's index by name. For example, with cities [Lahore, Karachi] and
     * search.city "Karachi", citySelectedPosition becomes 1. With no city chosen, the stored
     * index, which starts at 0, is used.
     */
    void showArea() {
        if (isCitySelected) {
            for (int i = 0; i < cities.size(); i++) {
                City city = cities.get(i);
                if (city.cityName.equals(search.city)) {
                    citySelectedPosition = i;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Area");

        builder.setItems(cities.get(citySelectedPosition).areas.toArray(new
                String[
                cities.get(citySelectedPosition).areas.size()
                ]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                areaSelectedPosition = position;
                isAreaSelected = true;
                // Stores the picked area's name in the search and shows it in the field, which the
                // search button then checks against the enabled list.
                search.area = cities.get(citySelectedPosition).areas.get(position);
                ((TextView) findViewById(R.id.area)).setText(cities.get(citySelectedPosition).areas.get(position));
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * The price order is stored in the search, but goSearch does not require it.
     */
    void showPrice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Price Type");
        builder.setItems(priceList.toArray(new String[priceList.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                search.priceType = priceList.get(position);
                ((TextView) findViewById(R.id.price)).setText(priceList.get(position));
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Picking a gender sets the second flag that goSearch requires.
     */
    void showGender() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Gender");
        builder.setItems(gender.toArray(new String[gender.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {

                search.gender = gender.get(position);
                isGenderSelected = true;
                ((TextView) findViewById(R.id.gender)).setText(gender.get(position));
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    void getEnabledLocations() {
        showProgressDialog();
        // A new empty list replaces the old one before the query runs, so areas from a previously
        // chosen city no longer pass the search check.
        areasWithHostelsEnabled = new ArrayList<>();
        // Returns only the children of "enabled_areas" whose cityName child equals the chosen
        // city.
        Query query = FirebaseUtils.getDatabase().getReference("enabled_areas")
                .orderByChild("cityName")
                .equalTo(search.city);


        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", "" + dataSnapshot.getChildrenCount());
                // With no matching children, a toast is shown and the area field keeps whatever
                // adapter it had, while the check list stays empty.
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        Log.i("Data", data.getValue().toString());
                        // Each child maps to a LocArea, whose count and areaName decide whether it
                        // is offered.
                        LocArea locArea = data.getValue(LocArea.class);
                        // Only areas with at least one hostel are offered
                        if (locArea.count > 0)
                            areasWithHostelsEnabled.add(locArea.areaName);
                    }
                    Log.i("Areas", areasWithHostelsEnabled.toString());
                    // The adapter is built from this array, so suggestions show only the areas
                    // with at least one hostel.
                    mAreaArray = areasWithHostelsEnabled.toArray(new String[areasWithHostelsEnabled.size()]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchHostelActivity.this, android.R.layout.simple_list_item_1, mAreaArray);
                    areaAutoComplete.setAdapter(adapter);

                } else
                    Toast.makeText(SearchHostelActivity.this, "No Hostels Enabled for the " + search.city, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // nav_camera is the login/logout item, retitled in onCreate. When logged in, it clears
        // preferences, signs out and restarts from SplashActivity; otherwise it opens
        // LoginActivity. Either way this activity finishes.
        if (id == R.id.nav_camera) {
            if (Constants.getBoolean(this, "isLoggedIn")) {
                // Keep the notification id across logout
                boolean isNotificationIdAvailable = Constants.getBoolean(context, "isNotificationIdAvailable");
                String notificationId = Constants.getString(context, "notificationId");
                SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(context);
                sharedPreferences.edit().clear().apply();
                Constants.storeBoolean(context, "isNotificationIdAvailable", isNotificationIdAvailable);
                Constants.storeString(context, "notificationId", notificationId);
                FirebaseAuth.getInstance().signOut();

                // Unsubscribes from the "student" messaging topic, so this device stops getting
                // that topic's messages after logout.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("student");
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        } else if (id == R.id.nav_share) {
            invite();

        } else if (id == R.id.rateApp) {
            rateUsDialog(false);
        } else if (id == R.id.changePassword) {
            startActivity(new Intent(this, ChangePassword.class));
        }else if (id == R.id.contactUs) {
            startActivity(new Intent(this, ContactUs.class));
        }

        // The drawer closes after every item, and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shares the page address as plain text through a chooser; if no app can receive it, the
     * exception is caught and nothing happens.
     */
    private void invite() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
        try {
            startActivity(Intent.createChooser(shareIntent, "Select an action"));
        } catch (ActivityNotFoundException ex) {
        }
    }
    /**
     * Shows the rate_us layout. Ok opens the store listing through a market URI and falls back to
     * the web page when no app handles that URI; LATER just closes the dialog.
     */
    protected void rateUsDialog(boolean finishActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.rate_us);


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // By the time a button is clicked, mAlertDialog refers to this dialog, since it is
                // assigned below before show.
                mAlertDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.ixdador.hub"));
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
        // Any pick-list still open is dismissed first, which keeps the one-dialog-at-a-time rule
        // the show methods follow.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
