/*
 * Lets the super admin build a hostel filter and hands it to the hostel list. The "locations" node
 * is read into parallel lists of cities and city names, and the chosen city's areas feed the
 * autocomplete box. Dialogs fill the shared `search` object and the selection flags. The search
 * button checks the typed area against those areas, requires a city and a gender, saves `search`
 * as JSON under "search" and opens HostelList. On start, a filter saved earlier is read back into
 * the fields and flags.
 */
package com.ixdador.hub.Activity.SuperAdmin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.City;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdminFilterHostelActivity extends ParentActivity {

    /**
     * Areas of the chosen city, rebuilt on every locations update and city pick; a typed area is
     * accepted only if it appears here.
     */
    ArrayList<String> areasWithHostelsEnabled;
    /**
     * Holds the same names as `cities`, in the same order, so a dialog position indexes both
     * lists.
     */
    ArrayList<String> cityName;
    ArrayList<String> gender;
    ArrayList<String> hostelEnabledOptions;
    AutoCompleteTextView areaAutoComplete;
    ArrayList<City> cities;
    Search search;

    /**
     * The search button needs both the city flag and the gender flag set; the area flag only
     * decides whether an area is saved.
     */
    boolean isCitySelected = false;
    boolean isAreaSelected;
    boolean isGenderSelected = false;

    String cityNameSelected = null;
    /**
     * Index into `cities`; it starts at 0, so the first city's areas are suggested until a city is
     * chosen or restored.
     */
    int citySelectedPosition = 0;
    int areaSelectedPosition = 0;
    /**
     * At most one chooser dialog is open; each show method dismisses the earlier one before
     * creating its own.
     */
    private AlertDialog mAlertDialog;
    /**
     * Array form of the chosen city's areas, as the ArrayAdapter for the autocomplete box takes
     * it.
     */
    String[] mAreaArray;
    DatabaseReference mDatabase;
    /**
     * Kept so onDestroy can detach the same listener.
     */
    ValueEventListener locationsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_hostel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Gson returns null for a null or empty string, so with no saved filter the else branch
        // starts a new Search.
        search = new Gson().fromJson(Constants.getString(this, "search"), Search.class);
        areaAutoComplete = (AutoCompleteTextView) findViewById(R.id.area);

        // A filter is saved only after both city and gender were chosen, so a restored one counts
        // both as selected.
        if (search != null) {
            isCitySelected = true;
            isGenderSelected = true;
            ((TextView) findViewById(R.id.city)).setText(search.city);
            cityNameSelected = search.city;
            // The area is restored only when the saved filter had one.
            if (search.isAreaSelected) {
                isAreaSelected = true;
                ((TextView) findViewById(R.id.area)).setText(search.area);
            }
            ((TextView) findViewById(R.id.gender)).setText(search.gender);
            ((TextView) findViewById(R.id.price)).setText(search.priceType);

        } else {
            // A new Search has its area, gender and enabled flags false until the dialogs or the
            // search button set them.
            search = new Search();
        }


        // The chosen entry becomes `search.gender`, which HostelList compares with each hostel's
        // category.
        gender = new ArrayList<>();
        gender.add(Constants.MALE);
        gender.add(Constants.FEMALE);

        // Choosing the third entry turns the enabled filter off (see showEnabledType).
        hostelEnabledOptions = new ArrayList<>();
        // The first entry maps to enabledType "true" and the second to "false", the text
        // HostelList compares with each hostel's status.
        hostelEnabledOptions.add(Constants.HOSTEL_ENABLED);
        hostelEnabledOptions.add(Constants.HOSTEL_DISABLED);
        hostelEnabledOptions.add(Constants.PRICE_NO_FILTER);

        showProgressDialog();
        getLocations();


        // The city list stays empty until the first locations update fills `cityName`.
        findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCity();
            }
        });
        // Done only hides the keyboard; the typed area is checked when search is tapped.
        areaAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard();
                    handled = true;
                }
                return handled;
            }
        });
        // Tapping the price field opens the enabled-status chooser, not a price chooser.
        findViewById(R.id.price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnabledType();
            }
        });
        findViewById(R.id.gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGender();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed area must match one of the selected city's areas, ignoring case. On a
                // mismatch only a toast is shown, and nothing is saved.
                if (areaAutoComplete.getText().toString().length()>0) {
                    // The stored spelling replaces the typed one, so typing "downtown" saves
                    // "Downtown" and HostelList's exact equals still matches; with duplicate
                    // spellings the last match wins.
                    boolean isAreaCorrect = false;
                    String userEnteredArea = areaAutoComplete.getText().toString();

                    for (String area: areasWithHostelsEnabled) {
                        if(area.equalsIgnoreCase(userEnteredArea)) {
                            isAreaCorrect = true;
                            userEnteredArea = area;
                        }
                    }
                    if (isAreaCorrect) {
                        isAreaSelected = true;
                        search.area = userEnteredArea;
                    }
                    else {
                        Toast.makeText(context, "Please enter correct area", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                   // An empty box clears any area picked before, so the filter covers the whole
                   // city.
                   isAreaSelected = false;
                   search.area = null;
                }

                if (isCitySelected) {
                    if (isGenderSelected) {
                        // Dialogs and the typed area set only the activity fields, so the area and
                        // gender flags are copied into search just before saving.
                        search.isAreaSelected = isAreaSelected;
                        search.isGenderSelected = isGenderSelected;
                        // HostelList reads this JSON back in its onCreate; finish() keeps this
                        // screen off the back stack.
                        Constants.storeString(AdminFilterHostelActivity.this, "search", new Gson().toJson(search));
                        startActivity(new Intent(AdminFilterHostelActivity.this, HostelList.class));
                        finish();
                    } else {
                        Toast.makeText(context, "Please select the gender", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Please select the city", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Each child of "locations" is one city: its key is the name and its value is a text of areas
     * separated by commas. Every update rebuilds both lists, finds the chosen city's index by name
     * and points the autocomplete box at that city's areas.
     */
    void getLocations() {
        showProgressDialog();
        cities = new ArrayList<City>();
        cityName = new ArrayList<>();
        mDatabase = FirebaseUtils.getDatabase().getReference().child("locations");
        // The listener stays attached until the screen is destroyed, so this runs again on every
        // change under "locations" and lists the cities afresh.
        locationsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                cities.clear();
                cityName.clear();
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {
                    City city = new City();
                    city.cityName = mainSnapShot.getKey();
                    String areaString = mainSnapShot.getValue().toString();
                    if (!TextUtils.isEmpty(areaString)) {
                        // The pattern also drops spaces around commas, so "North , South,East"
                        // gives ["North", "South", "East"].
                        List<String> items = Arrays.asList(areaString.split("\\s*,\\s*"));
                        city.areas = new ArrayList<String>(items);
                    }
                    cityName.add(city.cityName);
                    cities.add(city);
                }
                dismissProgressDialog();
                // A restored or chosen city is found again by name because a new snapshot can
                // change the order; if the name is gone, the previous index stays.
                if (isCitySelected) {
                    for (int i = 0; i < cities.size(); i++) {
                        City city = cities.get(i);
                        if (city.cityName.equals(search.city)) {
                            citySelectedPosition = i;
                        }
                    }
                }


                // Copied into a new list, so later edits to the area list leave the City object
                // unchanged.
                areasWithHostelsEnabled = new ArrayList<>(cities.get(citySelectedPosition).areas);
                mAreaArray = areasWithHostelsEnabled.toArray(new String[areasWithHostelsEnabled.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdminFilterHostelActivity.this, android.R.layout.simple_list_item_1, mAreaArray);
                areaAutoComplete.setAdapter(adapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read only the progress dialog closes; the lists keep whatever
                // they held.
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops updates from reaching a destroyed screen.
        mDatabase.removeEventListener(locationsListener);
    }

    /**
     * Lists the names from the latest locations update. A pick sets the city in `search` and swaps
     * the autocomplete suggestions to that city's areas.
     */
    void showCity() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select City");
        builder.setItems(cityName.toArray(new String[cityName.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int position) {
                citySelectedPosition = position;
                search.city = cityName.get(position);
                isCitySelected = true;
                // The area flag is reset, but the search button sets it again from whatever text
                // is left in the area box.
                isAreaSelected = false;
                ((TextView) findViewById(R.id.city)).setText(cityName.get(position));

                // Because both lists are filled together, looking the name up again gives the same
                // index as `position`.
                if (isCitySelected) {
                    for (int i = 0; i < cities.size(); i++) {
                        City city = cities.get(i);
                        if (city.cityName.equals(search.city)) {
                            citySelectedPosition = i;
                        }
                    }
                }
                areasWithHostelsEnabled = new ArrayList<>(cities.get(citySelectedPosition).areas);
                mAreaArray = areasWithHostelsEnabled.toArray(new String[areasWithHostelsEnabled.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdminFilterHostelActivity.this, android.R.layout.simple_list_item_1, mAreaArray);
                areaAutoComplete.setAdapter(adapter);
            }
        });
        // A dialog still open is closed so only the new one shows.
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }


    /**
     * Finds the chosen city by name, as the other paths do, and offers its areas as a list; a pick
     * sets `search.area` and the area flag.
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
        builder.setItems(cities.get(citySelectedPosition).areas.toArray(new String[cities.get(citySelectedPosition).areas.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int position) {
                areaSelectedPosition = position;
                isAreaSelected = true;
                search.area = cities.get(citySelectedPosition).areas.get(position);
                ((TextView) findViewById(R.id.area)).setText(cities.get(citySelectedPosition).areas.get(position));
            }
        });
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Keeps the chosen label in `priceType`, which the restore step writes back into the price
     * field. It then sets `isEnabledSelected` and `enabledType` from that label.
     */
    void showEnabledType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Enabled Type");
        builder.setItems(hostelEnabledOptions.toArray(new String[hostelEnabledOptions.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int position) {

                search.priceType = hostelEnabledOptions.get(position);
                ((TextView) findViewById(R.id.price)).setText(hostelEnabledOptions.get(position));
                if (search.priceType.equals(Constants.PRICE_NO_FILTER)) {
                    search.isEnabledSelected = false;
                } else {
                    search.isEnabledSelected = true;
                    if (search.priceType.equals(Constants.HOSTEL_ENABLED)) {
                        // Stored as text because HostelList compares it with "" + hostel.status,
                        // for example "true" against a status of true.
                        search.enabledType = "" + true;
                    } else {
                        search.enabledType = "" + false;
                    }
                }

            }
        });
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Sets `search.gender` and the flag the search button requires before it saves.
     */
    void showGender() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Gender");
        builder.setItems(gender.toArray(new String[gender.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int position) {
                search.gender = gender.get(position);
                // A restored gender is also counted as chosen, so a saved filter can be saved
                // again without reopening this dialog.
                isGenderSelected = true;
                ((TextView) findViewById(R.id.gender)).setText(gender.get(position));
            }
        });
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
