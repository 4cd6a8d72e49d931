/*
 * Collects a new hostel's details and writes them as the hostel record for the verified mobile
 * number. onCreate wires the form. Tapping the address field opens the place picker, whose result
 * fills the coordinates and address. The city and area fields open pick lists built from the
 * "locations" data that getLocations loads once, and register runs loadRegister. The shared hostel
 * object gathers these choices; loadRegister checks it, then insertHostel writes it, stores it
 * locally as "hostel" and opens NavAdmin as a fresh task. A city must be picked before an area,
 * because showArea reads the areas at citySelectedPosition.
 */
package com.ixdador.hub.Activity.Admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.City;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AdminRegisterActivity extends ParentActivity {

    /**
     * Request code that onActivityResult matches to pick out the place picker's result.
     */
    private int PLACE_PICKER_REQUEST = 1;
    /**
     * Places client tied to this activity; onStart connects it and onStop disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The city or area dialog now open. showCity and showArea dismiss it before showing a new one,
     * so only one list is on screen at a time.
     */
    private AlertDialog mAlertDialog;
    /**
     * Filled in as the user picks a city, an area and a place, then completed from the text fields
     * in loadRegister.
     */
    Hostel hostel = new Hostel();
    RadioGroup radioGroup;
    /**
     * cities and cityName are parallel lists filled in the same loop, so index i in the city
     * dialog names cities.get(i); showArea relies on this.
     */
    ArrayList<City> cities;
    ArrayList<String> cityName;
    /**
     * Index of the chosen city in cities. It stays 0 until a city is picked, but the area field
     * won't open while hostel.city is empty.
     */
    int citySelectedPosition = 0;

    void showToast(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        findViewById(R.id.hostelAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlacePicker();
            }
        });
        findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCity();
            }
        });
        findViewById(R.id.area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Areas belong to a city, so the area list opens only after a city has been
                // chosen.
                if (TextUtils.isEmpty(hostel.city)) {
                    showToast("Select City");
                } else {
                    showArea();
                }
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRegister();
            }
        });

        // Adds the Places geo-data and place-detection APIs, which the place picker uses; the
        // connection-failed listener takes no action.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();

        // Starts loading cities at creation so the city list is ready when the user taps it; the
        // progress dialog blocks input until the load ends.
        getLocations();
    }

    /**
     * Reads the text fields into hostel and checks them in form order, showing a Toast for the
     * first gap. insertHostel runs only when every field and both passwords pass.
     */
    void loadRegister() {
        hostel.hostelName = ((EditText) findViewById(R.id.hostelName)).getText().toString();
        hostel.ownerName = ((EditText) findViewById(R.id.ownerName)).getText().toString();
        hostel.description = ((EditText) findViewById(R.id.hostelDescription)).getText().toString();
        RadioButton rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        // The checked button's label sets the category: a label starting with "b", in either case,
        // gives MALE, and anything else gives FEMALE.
        hostel.category = rb.getText().toString().toLowerCase().startsWith("b") ? Constants.MALE : Constants.FEMALE;
        String passwordString = ((EditText) findViewById(R.id.EditText_user_password)).getText().toString();
        String confirmPasswordString = ((EditText) findViewById(R.id.EditText_user_confirm_password)).getText().toString();

        if (TextUtils.isEmpty(hostel.hostelName)) {
            showToast("Enter Hostel name");
        } else if (TextUtils.isEmpty(hostel.ownerName)) {
            showToast("Enter Owner Name");
        } else if (TextUtils.isEmpty(hostel.city)) {
            showToast("Select City");
        } else if (TextUtils.isEmpty(hostel.area)) {
            showToast("Select Area");
        } else if (TextUtils.isEmpty(hostel.address)) {
            // address is set only from the place picker result, so this message appears until a
            // place has been picked.
            showToast("Enter Address");
        } else if (passwordsChecked(passwordString, confirmPasswordString)) {
            hostel.password = passwordString;
            insertHostel();
        }
    }

    void openPlacePicker() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code leaves the hostel unchanged.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, this);
            hostel.latitude = place.getLatLng().latitude;
            hostel.longitude = place.getLatLng().longitude;
            // Formatting with %s turns the address CharSequence into a String.
            hostel.address = String.format("%s", place.getAddress());
            ((EditText) findViewById(R.id.hostelAddress)).setText(hostel.address);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Reads "locations" once. Each child's key is a city name and its value a comma-separated list
     * of areas; for example, "North , East,West" splits on commas and the spaces around them into
     * North, East and West. Both lists are reset first, so a second call doesn't duplicate
     * entries. A cancelled read only dismisses the dialog and leaves the lists empty.
     */
    void getLocations() {
        showProgressDialog();
        cities = new ArrayList<>();
        cityName = new ArrayList<>();
        FirebaseUtils.getDatabase().getReference().child("locations").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {
                    City city = new City();
                    city.cityName = mainSnapShot.getKey();
                    city.areas = new ArrayList<>(Arrays.asList(mainSnapShot.getValue().toString().split("\\s*,\\s*")));
                    cityName.add(city.cityName);
                    cities.add(city);
                }
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });
    }

    void showCity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select City");
        builder.setItems(cityName.toArray(new String[cityName.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Remembered so showArea can find this city's areas at the same index.
                citySelectedPosition = position;
                hostel.city = cityName.get(position);
                // A new city makes the old area invalid, so both the value and its field are
                // cleared and the area must be picked again.
                hostel.area = null;
                ((EditText) findViewById(R.id.city)).setText(hostel.city);
                ((EditText) findViewById(R.id.area)).setText("");
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    void showArea() {
        // Final so the click listener below maps the tapped position back to the same list that
        // was shown.
        final ArrayList<String> areas = cities.get(citySelectedPosition).areas;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Area");
        builder.setItems(areas.toArray(new String[areas.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                hostel.area = areas.get(position);
                ((EditText) findViewById(R.id.area)).setText(hostel.area);
            }
        });
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Completes the record and writes it under hostels/<mobileNo>, replacing whatever is stored at
     * that key.
     */
    private void insertHostel() {
        showProgressDialog();
        // VerifyPhoneActivity stores this preference after verifying the number, and it also
        // serves as the record's key.
        hostel.mobileNo = Constants.getString(context, "mobileNo");
        // New hostels start with status false; saveHostel later carries over whatever status is
        // stored.
        hostel.status = false;
        // Placeholder that the database replaces with its own clock time when it writes.
        hostel.timestamp = ServerValue.TIMESTAMP;
        // Gives the record one image URL when no image has been uploaded.
        if (hostel.imageurls.isEmpty()) hostel.imageurls.add(Constants.IMAGE_URL);
        if (Constants.getBoolean(context, "isNotificationIdAvailable")) {
            hostel.notificationId = Constants.getString(context, "notificationId");
        }
        // The transaction runs on the whole hostels node but only sets this hostel's child.
        // doTransaction may run more than once and writes the same value each time.
        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child(hostel.mobileNo).setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                if (databaseError != null) {
                    Log.i("Msg", databaseError.toString());
                    showToast("Something went Wrong !!! Retry ");
                } else {
                    Toast.makeText(context, "Registered Successfully !! ", Toast.LENGTH_LONG).show();
                    // CreatePost and RoomManagement later read this local copy. Its timestamp
                    // field still holds the server placeholder, not the time that was stored.
                    Constants.storeString(context, "hostel", new Gson().toJson(hostel));
                    Constants.storeBoolean(context, "profileUpdated", true);
                    Constants.storeBoolean(context, "isLoggedIn", true);
                    Intent intent = new Intent(context, NavAdmin.class);
                    // NEW_TASK with CLEAR_TASK removes registration and earlier screens from the
                    // back stack, so pressing back in NavAdmin does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
