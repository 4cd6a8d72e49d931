/*
 * Base class that the app's screens extend. It keeps the activity as context, makes the toolbar
 * home button act as back, and provides one reusable progress dialog along with helpers for the
 * keyboard, view visibility, joining lists, password checks and hostel saves. Subclasses show the
 * dialog before starting async work, and saveHostel dismisses it when the write completes. context
 * is set only in onCreate, so helpers that use it must run after that.
 */
package com.ixdador.hub.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.ArrayList;

/**
 * Helpers shared by the app's screens.
 */
public class ParentActivity extends AppCompatActivity {
    public Context context;
    public ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; subclass callbacks use this field as their Context.
        context = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created once and reused, so repeated calls show the same dialog. It can't be cancelled, so
     * it stays until dismissProgressDialog.
     */
    public void showProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage("Loading. Please wait...");
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog exists or the dialog is already hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void hideKeyBoard() {
        // Needs the focused view's window token; with no focused view the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void viewGone(View view) {
        view.setVisibility(View.GONE);
    }

    public void viewVisibile(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Joins items with bare commas: [a, b, c] gives "a,b,c" and an empty list gives "". The comma
     * depends on the builder's length, so an empty first item adds none: ["", b] gives "b".
     */
    public String arrayListToCommaSeperated(ArrayList<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            if (builder.length() > 0) builder.append(",");
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Checks a new password and its confirmation, and shows the first problem found.
     */
    public boolean passwordsChecked(String password, String confirmPassword) {
        // Checks run in order and stop at the first problem; for example, "abc12" fails the length
        // check before it is compared with the confirmation.
        String problem;
        if (TextUtils.isEmpty(password)) {
            problem = "Enter Password";
        } else if (password.length() < 6) {
            problem = "Length of Password minimum 6";
        } else if (TextUtils.isEmpty(confirmPassword)) {
            problem = "Enter Confirm Password";
        } else if (confirmPassword.length() < 6) {
            problem = "Length of Confirm Password minimum 6";
        } else if (!password.equals(confirmPassword)) {
            problem = "New and Confirm passwords don't Match";
        } else {
            return true;
        }
        Toast.makeText(context, problem, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Writes the hostel under hostels/<mobileNo>, with the status of the stored record when there
     * is one. Once written it is stored as "hostel", the message is shown and the screen closes.
     */
    public void saveHostel(final Hostel hostel, final String doneMessage) {
        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reading the stored record inside the transaction keeps its status, so edits from
                // these screens don't change it. For example, stored true and local false writes
                // true; with no stored record, the local status is written.
                Hostel hostelValue = mutableData.child(hostel.mobileNo).getValue(Hostel.class);
                if (hostelValue != null) hostel.status = hostelValue.status;
                mutableData.child(hostel.mobileNo).setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // Callers show the progress dialog before calling, and this closes it on both
                // outcomes.
                dismissProgressDialog();
                if (databaseError != null) {
                    Log.i("Msg", databaseError.toString());
                    Toast.makeText(context, "Something went Wrong !!! Retry ", Toast.LENGTH_SHORT).show();
                } else {
                    // The updated copy replaces the "hostel" preference that CreatePost and
                    // RoomManagement load.
                    Constants.storeString(context, "hostel", new Gson().toJson(hostel));
                    Toast.makeText(context, doneMessage, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
