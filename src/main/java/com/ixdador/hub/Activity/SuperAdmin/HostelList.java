/*
 * Shows every hostel under "hostels" to the super admin, narrowed by the filter saved under
 * "search" and listed newest first. A live listener rebuilds two parallel lists on each update:
 * the hostels and their mobile numbers. `isLoaded` decides whether an update creates the adapter
 * or refreshes it. Text typed in the search box narrows the rows through the adapter's filter. The
 * menu logs out, opens the filter screen, or clears the filter and reloads.
 */
package com.ixdador.hub.Activity.SuperAdmin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.Adapter.AllHostelAdapter;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Search;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HostelList extends ParentActivity {

    /**
     * Becomes true once a non-empty list has been shown; after that, empty results still refresh
     * the adapter.
     */
    boolean isLoaded = false;
    ListView listView;
    AllHostelAdapter allHostelAdapter;
    /**
     * Holds the same number of entries as `hostels`, in the same order, so an index found here
     * removes or replaces the matching hostel.
     */
    ArrayList<String> hostelMobileNumberList;
    ArrayList<Hostel> hostels;
    Search search;
    /**
     * Kept so a reload or onDestroy can detach the listener attached to it.
     */
    DatabaseReference userRef;
    ValueEventListener hostelsListener;

    EditText inputSearch;
    ImageView cancelSearchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hostel_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Hostels List");
        hostelMobileNumberList = new ArrayList<>();
        hostels = new ArrayList<>();
        // Null when no filter is saved; the listener then keeps every hostel.
        search = new Gson().fromJson(Constants.getString(this,"search"), Search.class);
        listView = (ListView) findViewById(R.id.hostelList);
        hostels = new ArrayList<>();

        // Clears the text filter and the search box, then hides the keyboard. The adapter check is
        // needed because the adapter exists only after the first non-empty update.
        findViewById(R.id.hideKeyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allHostelAdapter!=null)
                    allHostelAdapter.getFilter().filter("");
                inputSearch.setText(null);
                inputSearch.clearFocus();
                hideKeyBoard();
            }
        });

        inputSearch = (EditText) findViewById(R.id.search);
        cancelSearchButton = (ImageView) findViewById(R.id.imageView3);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `hostels` only becomes non-empty inside the callback that also creates the
                // adapter, so the adapter exists whenever this check passes.
                if (hostels != null && hostels.size() > 0) {
                    allHostelAdapter.getFilter().filter("");
                    inputSearch.setText(null);
                }
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the rows again, and the cursor moves back to the end of
                // the text.
                if (s.toString() != null) {
                    if (allHostelAdapter!=null)
                        allHostelAdapter.getFilter().filter(s.toString());
                    inputSearch.setSelection(inputSearch.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The keyboard's search key applies the current text as a filter and hides the keyboard.
        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (inputSearch.getText().toString() != null && allHostelAdapter != null) {
                        allHostelAdapter.getFilter().filter(inputSearch.getText().toString());
                    }
                    hideKeyBoard();
                    handled = true;
                }
                return handled;
            }
        });

        // Records the user role as super admin in the shared preferences each time this screen
        // opens.
        FirebaseUtils.getSharedPreferences(this).edit().putString("USER", Constants.USER_SUPERADMIN).commit();
        getHostelLists();
    }

    /**
     * The listener stays attached until the screen is destroyed, so every change under "hostels"
     * rebuilds the list from all children through the filter. A reload replaces the earlier
     * listener. The mobile number acts as a hostel's identity: an entry already listed with that
     * number is replaced at that number's index instead of being added again.
     */
    void getHostelLists() {

        // On the first call `hostelsListener` is null, so `userRef` is used only after it has been
        // set.
        showProgressDialog();
        if (hostelsListener != null) {
            userRef.removeEventListener(hostelsListener);
        }
        userRef = FirebaseUtils.getDatabase().getReference("hostels");

        hostelsListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child",dataSnapshot.getChildrenCount()+"");
                // Each callback holds every hostel, so deleted ones drop out and the numbers keep
                // the order of the hostels.
                hostelMobileNumberList.clear();
                hostels.clear();
                // A node with no children goes to the else branch, which empties a list shown
                // earlier.
                if (dataSnapshot.getChildrenCount()>0) {
                    for (DataSnapshot snapshot:dataSnapshot.getChildren()) {
                        Log.i("Data",snapshot.getValue().toString());
                        // Each child is mapped onto Hostel by Firebase's field matching.
                        Hostel hostel = snapshot.getValue(Hostel.class);
                        // search functionality
                        if (search != null) {
                            boolean toBeAdded = true;
                            // City is always checked once a filter exists. "" + hostel.city turns a
                            // missing city into the text "null", which then never matches.
                            if (!search.city.equals(""+hostel.city)) {
                                toBeAdded = false;
                            }
                            // Area and gender are compared only when the filter marked them
                            // chosen; the enabled status is compared as text.
                            if (search.isAreaSelected) {
                                if (!search.area.equals(hostel.area)) {
                                    toBeAdded = false;
                                }
                            }
                            if (search.isGenderSelected) {
                                if (!search.gender.equals(hostel.category)) {
                                    toBeAdded = false;
                                }
                            }
                            if (search.isEnabledSelected) {
                                if (!search.enabledType.equals(""+hostel.status)) {
                                    toBeAdded = false;
                                }
                            }
                            // A hostel that passes is added once, even if its number comes again.
                            if (toBeAdded) {
                                if (hostelMobileNumberList.contains(hostel.mobileNo)) {
                                    int position = hostelMobileNumberList.indexOf(hostel.mobileNo);
                                    hostels.set(position,hostel);
                                }else {
                                    hostelMobileNumberList.add(hostel.mobileNo);
                                    hostels.add(hostel);
                                }
                            }else {
                                // A hostel that does not pass, for example after its status
                                // changed, is left out, and dropped if listed under its number.
                                if (hostelMobileNumberList.contains(hostel.mobileNo)) {
                                    int index = hostelMobileNumberList.indexOf(hostel.mobileNo);
                                    hostelMobileNumberList.remove(index);
                                    hostels.remove(index);
                                }
                            }
                        }else {
                            // With no filter, every hostel is kept, and each mobile number appears
                            // once.
                            if (hostelMobileNumberList.contains(hostel.mobileNo)) {
                                int position = hostelMobileNumberList.indexOf(hostel.mobileNo);
                                hostels.set(position,hostel);
                            }else {
                                hostelMobileNumberList.add(hostel.mobileNo);
                                hostels.add(hostel);
                            }
                        }
                    }

                    // Once shown, an emptied list is shown too.
                    if (hostels != null && (hostels.size() != 0 || isLoaded)) {
                        HostelList.this.getSupportActionBar().setTitle("Hostels List : ("+hostels.size()+")");
                        // Sorted by timestamp in ascending order and then reversed, so timestamps
                        // 100, 300, 200 end up as 300, 200, 100. A comparison that throws counts
                        // the pair as equal.
                        Collections.sort(hostels, new Comparator<Hostel>() {
                            @Override
                            public int compare(Hostel o1, Hostel o2) {
                                int sort =0;
                                try {
                                    sort = ((Long) o1.timestamp).compareTo((Long) o2.timestamp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return sort;
                            }

                        });
                        Collections.reverse(hostels);
                        // The first shown update creates the adapter over `hostels`; later ones
                        // pass the rebuilt list to updateDataList.
                        if (!isLoaded) {
                            isLoaded = true;
                            allHostelAdapter = new AllHostelAdapter(HostelList.this, hostels);
                            listView.setAdapter(allHostelAdapter);
                        }else {
                            allHostelAdapter.updateDataList(hostels);
                        }
                    }
                }
                else {
                    // Shown only when the node has no children at all; a list shown earlier is
                    // emptied.
                    if (isLoaded) {
                        HostelList.this.getSupportActionBar().setTitle("Hostels List : (0)");
                        allHostelAdapter.updateDataList(hostels);
                    }
                    Toast.makeText(HostelList.this, "No Interests ", Toast.LENGTH_SHORT).show();
                }
                dismissProgressDialog();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only closes the progress dialog; the list shown stays as it
                // was.
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates after the screen is gone.
        userRef.removeEventListener(hostelsListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.super_admin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.logout:
                // The notification values are read before the preferences are cleared and written
                // back afterwards, so they outlive the logout.
                boolean isNotificationIdAvailable = Constants.getBoolean(context, "isNotificationIdAvailable");
                String notificationId = Constants.getString(context, "notificationId");

                SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(context);
                sharedPreferences.edit().clear().commit();

                Constants.storeBoolean(context, "isNotificationIdAvailable", isNotificationIdAvailable);
                Constants.storeString(context, "notificationId", notificationId);

                // unsubscribing super admin user from updates
                FirebaseMessaging.getInstance().unsubscribeFromTopic("superAdmin");

                startActivity(new Intent(HostelList.this, SplashActivity.class));
                finish();
                break;

            case R.id.filter:
                // This screen finishes because the filter screen starts a new HostelList when it
                // saves.
                startActivity(new Intent(HostelList.this, AdminFilterHostelActivity.class));
                finish();
                break;

            case R.id.clearFilter:
                // `search` is a field read on every callback, so nulling it and re-attaching the
                // listener lists all hostels again.
                Constants.storeString(this, "search", null);
                search = null;
                getHostelLists();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
