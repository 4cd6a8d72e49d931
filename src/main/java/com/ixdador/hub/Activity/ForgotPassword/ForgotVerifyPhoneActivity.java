/*
 * Resets a password after the phone number is verified. It reuses VerifyPhoneActivity's flow: it
 * supplies a layout with password fields, checks those fields before verification starts, and
 * replaces the default step after verification with updatePassword. updatePassword edits the
 * record under hostels or students, chosen by the stored "USER" preference, and returns to
 * LoginActivity when the account exists.
 */
package com.ixdador.hub.Activity.ForgotPassword;

import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.VerifyPhoneActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class ForgotVerifyPhoneActivity extends VerifyPhoneActivity {

    String passwordString, confirmPasswordString;
    /**
     * Set inside doTransaction and read in onComplete to tell a missing account apart from a
     * successful update.
     */
    boolean accountExists;

    @Override
    protected int layoutId() {
        return R.layout.activity_forgot_verify_phone;
    }

    @Override
    protected boolean inputChecked() {
        // Kept in fields because the transaction reads passwordString after verification finishes.
        passwordString = ((EditText) findViewById(R.id.EditText_user_password)).getText().toString();
        confirmPasswordString = ((EditText) findViewById(R.id.EditText_user_confirm_password)).getText().toString();
        return passwordsChecked(passwordString, confirmPasswordString);
    }

    @Override
    protected void onVerified() {
        updatePassword();
    }

    private void updatePassword() {
        final boolean isAdmin = Constants.USER_ADMIN.equals(Constants.getString(context, "USER"));
        FirebaseUtils.getDatabase().getReference().child(isAdmin ? "hostels" : "students").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // doTransaction may run more than once when local and server data differ, and each
                // run resets accountExists, so onComplete sees the result of the last run. A
                // missing record leaves the data unchanged and still returns success.
                if (isAdmin) {
                    Hostel hostel = mutableData.child(mobileNo).getValue(Hostel.class);
                    accountExists = hostel != null;
                    if (accountExists) {
                        hostel.password = passwordString;
                        mutableData.child(mobileNo).setValue(hostel);
                    }
                } else {
                    Student student = mutableData.child(mobileNo).getValue(Student.class);
                    accountExists = student != null;
                    if (accountExists) {
                        student.password = passwordString;
                        mutableData.child(mobileNo).setValue(student);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                if (databaseError != null) {
                    Log.i("Msg", databaseError.toString());
                    showToast("Something went Wrong !!! Retry ");
                } else if (!accountExists) {
                    showToast("Account doesn't exist !");
                } else {
                    showToast("Password Updated !");
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP closes any screens above an existing LoginActivity in the task, so
                    // pressing back does not lead into this flow.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
