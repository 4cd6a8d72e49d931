/*
 * Lets an admin edit the hostel record kept as JSON under the "hostel" shared preference. onCreate
 * fills the form from it, getLocations loads the city and area choices from the "locations" node,
 * and the city, area and address pickers write straight into the hostel object. The register
 * button runs loadRegister, which copies the typed fields into that same object, checks them, and
 * calls insertHostel to write it under "hostels" keyed by mobileNo. On success the new JSON
 * replaces the stored one and the admin home opens in a fresh task. The pickers and the checks
 * share isCitySelected, isSubAreaSelected and citySelectedPosition.
 */
package com.ixdador.hub.Activity.Admin;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.City;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditHostelDetails extends ParentActivity {
    ImageView image1,image2 ;
    Hostel hostel ;
    Context context;
    RadioGroup radioGroup;
    RadioButton rb ;
    /**
     * Request code passed to startActivityForResult in openPlacePicker and matched again in
     * onActivityResult.
     */
    private int PLACE_PICKER_REQUEST = 1;
    private GoogleApiClient mGoogleApiClient;
    boolean allDetailsFilled=true;
    /**
     * Both selection flags start true, so the stored city and area pass the checks untouched.
     * Picking a new city sets isSubAreaSelected false until an area of that city is picked.
     */
    boolean isSubAreaSelected = true;

    ArrayList<City> cities ;
    ArrayList<String> cityName ;
    /**
     * Index into both cities and cityName. getLocations sets it to the stored city's index,
     * showCity sets it to the picked city, and showArea reads that city's areas through it.
     */
    int citySelectedPosition = 0 ;
    int areaSelectedPosition = 0 ;
    boolean isCitySelected = true ;
    private StorageReference mStorageRef;
    /**
     * The one picker dialog kept, so showCity and showArea can dismiss the previous one before
     * opening another.
     */
    private AlertDialog mAlertDialog ;
    /**
     * Kept together with locationsListener so onDestroy can detach the listener that getLocations
     * adds.
     */
    DatabaseReference locationsRef ;
    ValueEventListener locationsListener ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_hostel_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this ;
        radioGroup = (RadioGroup)findViewById( R.id.radioGroup);

        // The hostel object is parsed from the JSON under "hostel"; every later step reads and
        // writes this one instance.
        hostel = new Gson().fromJson(FirebaseUtils.getSharedPreferences(context).getString("hostel", null), Hostel.class);


        TextView categoryName = (TextView) findViewById(R.id.categoryName);
        categoryName.setText(hostel.category);

        // Any category other than Constants.MALE checks the female button.
        if(hostel.category.equals(Constants.MALE)) {
            ((RadioButton)  radioGroup.findViewById(R.id.male)).setChecked(true);
            ((RadioButton)  radioGroup.findViewById(R.id.female)).setChecked(false);

        }else {
            ((RadioButton)  radioGroup.findViewById(R.id.male)).setChecked(false);
            ((RadioButton)  radioGroup.findViewById(R.id.female)).setChecked(true);

        }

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
                showArea();
            }
        });

        // Builds the Places client that the place picker uses. enableAutoManage ties the client to
        // this activity, and the connection-failure callback does nothing.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, 0 /* clientId */, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();




        ((EditText)findViewById( R.id.ownerName)).setText(hostel.ownerName);
        ((EditText)findViewById( R.id.hostelName)).setText(hostel.hostelName);
        ((EditText)findViewById( R.id.area)).setText(hostel.area);
        ((EditText)findViewById( R.id.city)).setText(hostel.city);
        ((EditText)findViewById( R.id.hostelDescription)).setText(hostel.description);
        ((EditText)findViewById( R.id.hostelAddress)).setText(hostel.address);

        // With a city picked but no area since, a toast asks for a valid area. In every other case
        // loadRegister runs its full checks, including "Select City".
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCitySelected){
                    if(isSubAreaSelected) {
                        loadRegister();
                    }else {
                        Toast.makeText(context,"Please select Valid Area ! ",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    loadRegister();
                }
            }
        });

        // The progress stays shown until the locations listener answers, either with data or with
        // an error.
        showProgressDialog();
        getLocations();



    }

    /**
     * Reads owner name, hostel name, city and description from the form, and the category from the
     * checked button; area and address come from the hostel object as the pickers set them. It
     * then checks hostel name, owner name, city, area and address in that order, toasts the first
     * one that fails, and calls insertHostel only when all of them pass.
     */
    void loadRegister(){
        hostel.ownerName = ((EditText)findViewById( R.id.ownerName)).getText().toString();
        hostel.hostelName = ((EditText)findViewById( R.id.hostelName)).getText().toString();
        hostel.city = ((EditText)findViewById( R.id.city)).getText().toString();
        rb = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        // A button label starting with "b" (any case) maps to Constants.MALE and any other label
        // maps to Constants.FEMALE.
        if(rb.getText().toString().toLowerCase().startsWith("b")){
            hostel.category = Constants.MALE;
        }else {
            hostel.category = Constants.FEMALE;
        }
        hostel.description = ((EditText)findViewById( R.id.hostelDescription)).getText().toString();

        if (!TextUtils.isEmpty(hostel.hostelName)){
            if (!TextUtils.isEmpty(hostel.ownerName)) {

                if (isCitySelected){
                    if(isSubAreaSelected) {
                        if (!TextUtils.isEmpty(hostel.address)){
                            insertHostel();
                        }else {
                            showToast("Enter Address");
                        }
                    }else {
                        showToast("Select Area");
                    }
                }else {
                    showToast("Select City");
                }
            } else {
                showToast("Enter Owner Name");
            }
        }else {
            showToast("Enter Hostel name");
        }
    }

    /**
     * Opens the Places picker, whose result arrives in onActivityResult under
     * PLACE_PICKER_REQUEST. If Play services are missing or need repair, the exception is only
     * printed and no picker opens.
     */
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
        // A cancelled pick or any other result leaves the address and coordinates as they were.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK){
            Place place = PlacePicker.getPlace(data, this);
            hostel.latitude = place.getLatLng().latitude;
            hostel.longitude =  place.getLatLng().longitude;
            // String.format turns the picked CharSequence address into the String that
            // loadRegister checks and insertHostel saves.
            hostel.address = String.format("%s", place.getAddress());
            ((EditText)findViewById( R.id.hostelAddress)).setText(hostel.address);
            ((EditText)findViewById( R.id.hostelAddress)).setFocusable(true);


        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the client is connected only while the screen is visible.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener that getLocations added, so no further updates reach this
        // destroyed screen.
        locationsRef.removeEventListener(locationsListener);
    }


    /**
     * Builds cities and cityName in step, so index i in each refers to the same city. The listener
     * stays attached until the screen is destroyed and rebuilds the lists on every change under
     * "locations".
     */
    void getLocations(){

        showProgressDialog();
        cities = new ArrayList<>();
        cityName = new ArrayList<>() ;
        locationsRef = FirebaseUtils.getDatabase().getReference().child("locations");

        locationsListener = locationsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each update replace the lists instead of appending to them.
                cities.clear();
                cityName.clear();
                for(DataSnapshot mainSnapShot : dataSnapshot.getChildren()){
                    City city = new City() ;
                    city.cityName = mainSnapShot.getKey();
                    // Each child is keyed by city name and holds that city's areas as one
                    // comma-separated string.
                    String areaString  = mainSnapShot.getValue().toString();
                    if (!TextUtils.isEmpty(areaString))
                    {
                        // The split also removes spaces around commas: "Alpha, Beta ,Gamma" gives
                        // Alpha, Beta and Gamma. An empty string leaves city.areas unset.
                        List<String> items = Arrays.asList(areaString.split("\\s*,\\s*"));
                        city.areas = new ArrayList<>(items);
                    }

                    cityName.add(city.cityName);
                    cities.add(city);
                }
                // If the stored city is not among the keys, citySelectedPosition keeps its current
                // value, which is 0 at first.
                if (cityName.contains(hostel.city)) citySelectedPosition = cityName.indexOf(hostel.city);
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
     * Lists the city names in the order getLocations loaded them; before the first data arrives
     * the list is empty.
     */
    void showCity(){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditHostelDetails.this);
        builder.setTitle("Select City");
        builder.setItems(cityName.toArray(new String[cityName.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // A new city voids the area choice, so register asks for an area until showArea
                // sets isSubAreaSelected again.
                citySelectedPosition = position;
                hostel.city = cityName.get(position);
                isCitySelected  = true ;
                isSubAreaSelected   = false;
                ((EditText)findViewById( R.id.city)).setText(cityName.get(position));
            }
        });
        // Closing the previous picker keeps at most one of these dialogs open at a time.
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    void showArea(){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditHostelDetails.this);
        builder.setTitle("Select Area");
        // Areas are looked up by citySelectedPosition, the position of the hostel's city or of the
        // city picked.
        builder.setItems(cities.get(citySelectedPosition).areas.toArray(new String[cities.get(citySelectedPosition).areas.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                areaSelectedPosition = position;
                isSubAreaSelected = true;
                // The area string goes straight into hostel because loadRegister does not read the
                // area field.
                hostel.area = cities.get(citySelectedPosition).areas.get(position);
                ((EditText)findViewById(R.id.area)).setText(cities.get(citySelectedPosition).areas.get(position));
            }
        });
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }



    /**
     * Shows progress, copies the description again, then writes the whole hostel object under
     * hostels/<mobileNo> in a transaction.
     */
    private void insertHostel() {
        showProgressDialog();
        DatabaseReference mDatabase = FirebaseUtils.getDatabase().getReference().child("hostels");
        hostel.description = ((EditText)findViewById( R.id.hostelDescription)).getText().toString();
        // The transaction runs over the whole "hostels" node and may be retried. Each retry copies
        // status from the current server record when there is one, so an edit keeps that record's
        // status.
        mDatabase.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // mobileNo is the record key. When no record exists there yet, status keeps
                // whatever the hostel object already holds.
                Hostel hostelValue = mutableData.child(hostel.mobileNo).getValue(Hostel.class);

                if (hostelValue != null) hostel.status = hostelValue.status ;
                mutableData.child(hostel.mobileNo).setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // On error the progress is dismissed and the screen stays open, so the admin can
                // press register again.
                if(databaseError != null){
                    Log.d("Msg", databaseError.toString());
                    Toast.makeText(getApplicationContext(), "Something went Wrong !!! Retry ", Toast.LENGTH_LONG).show();
                    dismissProgressDialog();
                }else {
                    // On success the login flag and the new hostel JSON are stored, so other
                    // screens that read them see the edited values.
                    Constants.storeBoolean(context,"isLoggedIn",true);

                    Toast.makeText(context," Hostel Updated Successfully !! ",Toast.LENGTH_LONG).show();
                    Constants.storeString(context,"hostel",new Gson().toJson(hostel));

                    Intent intent = new Intent(context, NavAdmin.class);
                    // NEW_TASK together with CLEAR_TASK empties the task, so pressing back from
                    // NavAdmin does not return to this form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();



                }
            }
        });

    }

    void showToast(String msg){
        // Prefixing "" turns a null message into the text "null" instead of passing null.
        Toast.makeText(this, ""+msg, Toast.LENGTH_SHORT).show();
    }
}
