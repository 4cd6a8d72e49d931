/*
 * Edits the breakfast, lunch and dinner text of the stored hostel. onCreate fills the three fields
 * from the JSON under "hostel", and the update button writes them to the server record and, on
 * success, to the stored JSON before closing the screen.
 */
package com.ixdador.hub.Activity.Admin;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class FoodDetails extends ParentActivity {

    Hostel hostel ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Reads the same "hostel" JSON that the other admin screens store; its mobileNo keys the
        // server record.
        hostel =  new Gson().fromJson(Constants.getString(this,"hostel"),Hostel.class);


        ((EditText)findViewById(R.id.dinner)).setText(hostel.dinner);
        ((EditText)findViewById(R.id.lunch)).setText(hostel.lunch);
        ((EditText)findViewById(R.id.breatfast)).setText(hostel.breakfast);
        findViewById(R.id.updateFoodDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertFoodDetails();
            }
        });
    }



    /**
     * The meal fields are copied before the transaction, so every retry writes the same values.
     * Only the three meal fields of the stored record are replaced; its other fields, status
     * included, stay as the server has them.
     */
    private void insertFoodDetails() {
        showProgressDialog();
        DatabaseReference mDatabase = FirebaseUtils.getDatabase().getReference().child("hostels");
        hostel.dinner = ((EditText)findViewById(R.id.dinner)).getText().toString();
        hostel.lunch = ((EditText)findViewById(R.id.lunch)).getText().toString();
        hostel.breakfast = ((EditText)findViewById(R.id.breatfast)).getText().toString();

        mDatabase.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                // The three values go under hostels/<mobileNo>; if no record exists there, this
                // creates one holding only the meals.
                mutableData.child(hostel.mobileNo).child("breakfast").setValue(hostel.breakfast);
                mutableData.child(hostel.mobileNo).child("lunch").setValue(hostel.lunch);
                mutableData.child(hostel.mobileNo).child("dinner").setValue(hostel.dinner);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // On failure the progress dialog closes and the form keeps its text for another
                // try.
                if(databaseError != null){
                    Log.d("Msg", databaseError.toString());
                    Toast.makeText(getApplicationContext(), "Something went Wrong !!! Retry ", Toast.LENGTH_LONG).show();
                    dismissProgressDialog();
                }else {

                    Toast.makeText(FoodDetails.this,"Food Details Updated !! ",Toast.LENGTH_LONG).show();
                    // Saving the JSON lets screens that read "hostel" see the new meals without
                    // another fetch.
                    Constants.storeString(FoodDetails.this,"hostel",new Gson().toJson(hostel));
                    finish();
                }
            }
        });
    }



}
