/*
 * Edits one room type of the stored hostel: single, double or multiple sharing, chosen by the
 * "roomType" extra. onCreate picks that room on the hostel, or creates it, and seeds
 * facilitiesSelected from it. It fills in vacancy and fees when the room was saved before, and
 * loads the facility list from the database into the list view. Save checks both numbers, copies
 * them and the selected facilities into the room, marks it added, calls hostel.updateLowest and
 * writes the whole hostel through saveHostel.
 */
package com.ixdador.hub.Activity.Admin;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Adapter.FacilitiesAdapter;
import com.ixdador.hub.DTO.DoubleRoom;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.MultipleRoom;
import com.ixdador.hub.DTO.Room;
import com.ixdador.hub.DTO.SingleRoom;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RoomManagement extends ParentActivity {

    /**
     * Public and static, so code outside this screen can reach it. Each onCreate resets it from
     * the room's stored list, and it is copied into room.facilities only on save.
     */
    public static ArrayList<String> facilitiesSelected = new ArrayList<>();
    Hostel hostel;
    /**
     * Points at one of the hostel's three room fields, so changes to it change the hostel that
     * saveHostel writes.
     */
    Room room;
    EditText vacancy, monthlyFees;

    void showToast(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_management);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String roomType = getIntent().getStringExtra("roomType");
        getSupportActionBar().setTitle(roomType + " Sharing");

        hostel = new Gson().fromJson(Constants.getString(this, "hostel"), Hostel.class);
        // Any value other than SINGLE_SHARING or DOUBLE_SHARING, including a missing extra, edits
        // the multiple room.
        if (Constants.SINGLE_SHARING.equals(roomType)) {
            if (hostel.singleRoom == null) hostel.singleRoom = new SingleRoom();
            room = hostel.singleRoom;
        } else if (Constants.DOUBLE_SHARING.equals(roomType)) {
            if (hostel.doubleRoom == null) hostel.doubleRoom = new DoubleRoom();
            room = hostel.doubleRoom;
        } else {
            if (hostel.multipleRoom == null) hostel.multipleRoom = new MultipleRoom();
            room = hostel.multipleRoom;
        }
        // A copy, so selections made before saving leave room.facilities unchanged.
        facilitiesSelected = room.facilities == null ? new ArrayList<String>() : new ArrayList<>(room.facilities);

        vacancy = (EditText) findViewById(R.id.vacancy);
        monthlyFees = (EditText) findViewById(R.id.monthlyFees);
        // The fields stay empty for a room that was never saved; isAdded is set only on save.
        if (room.isAdded) {
            vacancy.setText(room.vacancy + "");
            monthlyFees.setText(room.monthlyFees + "");
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(vacancy.getText().toString())) {
                    showToast("Enter Vacancy");
                } else if (TextUtils.isEmpty(monthlyFees.getText().toString())) {
                    showToast("Enter Monthly Fees");
                } else {
                    room.vacancy = Integer.parseInt(vacancy.getText().toString());
                    room.monthlyFees = Integer.parseInt(monthlyFees.getText().toString());
                    room.facilities = new ArrayList<>(facilitiesSelected);
                    room.isAdded = true;
                    // Called after the room values change and before the write, so the saved
                    // hostel includes its result.
                    hostel.updateLowest();
                    showProgressDialog();
                    saveHostel(hostel, "Room Details Updated !!");
                }
            }
        });

        getFacilities();
    }

    /**
     * Each child of "facilities" holds a comma-separated list, and all children are merged into
     * one list, skipping empty values. For example, children "Wifi, Mess" and "Gym" give Wifi,
     * Mess and Gym. Duplicates across children are kept.
     */
    void getFacilities() {
        showProgressDialog();
        FirebaseUtils.getDatabase().getReference().child("facilities").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> facilities = new ArrayList<>();
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {
                    String facilitiesString = mainSnapShot.getValue().toString();
                    if (!TextUtils.isEmpty(facilitiesString)) {
                        facilities.addAll(Arrays.asList(facilitiesString.split("\\s*,\\s*")));
                    }
                }
                Log.i("Facility", facilities.toString());
                ((ListView) findViewById(R.id.facilities)).setAdapter(new FacilitiesAdapter(RoomManagement.this, facilities));
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read leaves the list view without an adapter.
                dismissProgressDialog();
            }
        });
    }
}
