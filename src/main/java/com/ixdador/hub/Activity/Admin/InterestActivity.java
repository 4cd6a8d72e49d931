/*
 * Lists the interest records whose hostelMobileNo matches the stored hostel and shows how many are
 * unread. getInterest runs one query with a lasting listener. Each update rebuilds the list,
 * recounts the unread entries, and either builds the adapter the first time or hands the new list
 * to it. onDestroy detaches that listener through the query and listener fields.
 */
package com.ixdador.hub.Activity.Admin;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Adapter.InterestAdapter;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Interest;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Collections;

public class InterestActivity extends ParentActivity {
    ListView listView ;
    ArrayList<Interest> interests ;
    InterestAdapter interestAdapter ;
    /**
     * Set on the first non-empty update, when the adapter is built; later updates reuse that
     * adapter through updateDataList.
     */
    boolean isLoaded = false ;
    Hostel hostel;
    /**
     * Number of unread interests in the latest update.
     */
    int count = 0 ;
    Query query ;
    ValueEventListener listener ;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // query and listener are set by getInterest, which onCreate calls.
        query.removeEventListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        listView = (ListView)findViewById(R.id.interest);
        interests = new ArrayList<>();
        hostel = new Gson().fromJson(Constants.getString(this,"hostel"),Hostel.class);
        getInterest();

    }

    void getInterest(){
        showProgressDialog();
        // The listener stays attached until the screen is destroyed, so the list and count refresh
        // on every matching change under "interest".
        query = FirebaseUtils.getDatabase().getReference("interest").orderByChild("hostelMobileNo").equalTo(hostel.mobileNo);
        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", ""+dataSnapshot.getChildrenCount());
                    if (dataSnapshot.getChildrenCount()>0){
                        interests = new ArrayList<>();
                        for(DataSnapshot snapshot : dataSnapshot.getChildren()){

                            Log.i("Data",snapshot.getValue().toString());
                            String key = snapshot.getKey();
                            // The snapshot key is copied into interestId, so each entry knows
                            // which record it came from.
                            Interest interest = snapshot.getValue(Interest.class);
                            interest.interestId = key;
                            interests.add(interest);
                        }

                        if(interests!=null){
                            if(interests.size()==0){
                                Toast.makeText(InterestActivity.this,"No Interests ",Toast.LENGTH_SHORT).show();
                            }else {
                                // Counted afresh on each update: three interests with isRead
                                // false, true and false show 2.
                                count = 0 ;
                                for (Interest interest : interests){
                                    if(!interest.isRead){
                                        count++;
                                    }
                                }
                                ((TextView)findViewById(R.id.count)).setText(""+count);
                                if(!isLoaded){
                                    isLoaded = true;
                                    // All matching records share hostelMobileNo, so they arrive
                                    // ordered by key; reversing puts the highest key first.
                                    Collections.reverse(interests);
                                    interestAdapter = new InterestAdapter(InterestActivity.this, interests);
                                    listView.setAdapter(interestAdapter);
                                }else {
                                    Collections.reverse(interests);
                                    interestAdapter.updateDataList(interests);
                                }
                            }
                        }
                    } else{
                            // When there are no matches, the count and the list are emptied.
                            interests = new ArrayList<>();
                            ((TextView)findViewById(R.id.count)).setText("0");
                            // The adapter exists only after a first non-empty load, which is why
                            // isLoaded is checked here.
                            if(isLoaded) interestAdapter.updateDataList(interests);
                            Toast.makeText(InterestActivity.this,"No Interests ",Toast.LENGTH_SHORT).show();
                        }
                // Runs for both data and empty results. onCancelled also dismisses the dialog, but
                // shows no message.
                dismissProgressDialog();
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });

    }
}
