/*
 * Reacts to a refreshed Firebase instance ID token by saving it through Constants and, when a user
 * is logged in, writing it to the Realtime Database. An admin's token goes into that admin's
 * hostel record under hostels, keyed by the stored mobile number. A super admin's token goes into
 * a new pushed entry under UniqueAppInstalls. Other user types, or no login, only store it through
 * Constants.
 */
package com.ixdador.hub.Notification;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private String mUserId;
    private Context context;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("Notificationid", refreshedToken);
        // context is set before storeBoolean and sendToken, because their helpers and transaction
        // callbacks read stored values through it.
        context = this;
        Constants.storeString(this, "notificationId", refreshedToken);
        Constants.storeBoolean(context, "isNotificationIdAvailable", true);
        sendToken(refreshedToken);
    }

    void sendToken(String refreshedToken) {
        Constants.storeString(this, "notificationId", refreshedToken);
        Constants.storeBoolean(context, "isNotificationIdAvailable", true);
        // Nothing is written to the database unless isLoggedIn is stored as true, and the stored
        // USER value picks which node gets the token.
        if (Constants.getBoolean(context, "isLoggedIn")) {
            if (Constants.getString(context, "USER").equals(Constants.USER_ADMIN)) {
                updateNotificationForHostelAdmin(refreshedToken);
            } else if (Constants.getString(context, "USER").equals(Constants.USER_SUPERADMIN)) {
                sendRegistrationToServerForSuperAdmin(refreshedToken);
            }
        }
    }

    void updateNotificationForHostelAdmin(final String refreshedToken) {
        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Gson gson = new Gson();
                Hostel hostel = gson.fromJson(Constants.getString(context, "hostel"), Hostel.class);
                hostel.notificationId = refreshedToken;
                // The whole cached Hostel object replaces the child keyed by the stored mobile
                // number, not just its notificationId field.
                mutableData.child(Constants.getString(context, "mobileNo")).setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                }
            }
        });
    }

    private void sendRegistrationToServerForSuperAdmin(String token) {
        DatabaseReference mDatabaseReference;
        // push() creates a new child with a unique, time-ordered key, so each call adds a record
        // instead of overwriting one.
        mDatabaseReference = FirebaseUtils.getDatabase().getReference().child("UniqueAppInstalls").push();
        String uniqueInstallKey = mDatabaseReference.getKey();
        Log.e("UniqueInstallKey", uniqueInstallKey);
        Map<String, String> post = new HashMap<>();
        post.put("NotificationToken", token);
        mDatabaseReference.setValue(post);


        // Reads the new entry once after the write and logs each child key and value; a cancelled
        // read is ignored.
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot mainSnapShot : dataSnapshot.getChildren()) {


                    Log.e("mainsnap key ", mainSnapShot.getKey());
                    Log.e("tyre child ", mainSnapShot.getValue().toString());

                }

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });

    }
}
