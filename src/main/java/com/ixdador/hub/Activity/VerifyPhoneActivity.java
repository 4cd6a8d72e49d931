/*
 * Verifies a ten-digit mobile number through phone sign-in, then runs a step after verification.
 * Tapping verify checks the length and inputChecked, puts "+91" in front of the digits to form
 * mobileNo, and starts verification. Automatic completion signs in with the credential, and a
 * successful sign-in calls onVerified. Subclasses override layoutId, inputChecked and onVerified.
 * By default, onVerified records the number under verifiedNumbers, stores login preferences and
 * opens the student or admin registration screen according to the stored "USER" role. The progress
 * dialog shown on tap stays up until a failure or the final write completes.
 */
package com.ixdador.hub.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.ixdador.hub.Activity.Admin.AdminRegisterActivity;
import com.ixdador.hub.Activity.Student.StudentRegisterActivity;
import com.ixdador.hub.DTO.VerifiedNumber;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.concurrent.TimeUnit;

public class VerifyPhoneActivity extends ParentActivity {

    private static final String TAG = "VerifyPhoneActivity";
    /**
     * Set just before verification starts and read after sign-in, both here and by subclasses, as
     * the full number and database key.
     */
    protected String mobileNo;
    /**
     * Handles only automatic completion, which leads to sign-in, and failure.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    protected void showToast(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    /** The screen's layout; its button R.id.verify starts the verification. */
    protected int layoutId() {
        return R.layout.activity_verify_phone;
    }

    /** Checks the screen's other fields once the number is right; false stops after its Toast. */
    protected boolean inputChecked() {
        return true;
    }

    /** Runs once the number is verified and signed in. */
    protected void onVerified() {
        saveVerifiedNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.i(TAG, "onVerificationFailed", e);
                dismissProgressDialog();
                showToast("Verification Failed");
            }
        };

        findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String digits = ((EditText) findViewById(R.id.mobileNo)).getText().toString();
                // The raw field must be exactly ten characters; only then does inputChecked run,
                // and it may stop the flow with its own Toast.
                if (digits.length() != 10) {
                    showToast("Enter Correct Mobile Number");
                } else if (inputChecked()) {
                    // Ten digits become "+91" followed by those digits, thirteen characters in
                    // all.
                    mobileNo = "+91" + digits;
                    showProgressDialog();
                    // Verification times out after 60 seconds, and the callbacks are tied to this
                    // activity.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNo, 60, TimeUnit.SECONDS,
                            VerifyPhoneActivity.this, mCallbacks);
                }
            }
        });
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // onVerified is reached only after a successful sign-in; a failure ends
                        // the flow with a Toast.
                        if (task.isSuccessful()) {
                            onVerified();
                        } else {
                            Log.i(TAG, "signInWithCredential:failure", task.getException());
                            dismissProgressDialog();
                            showToast("Verification Failed");
                        }
                    }
                });
    }

    /**
     * Writes verifiedNumbers/<mobileNo> with the user role, replacing any earlier entry for that
     * number.
     */
    private void saveVerifiedNumber() {
        final VerifiedNumber verifiedNumber = new VerifiedNumber();
        verifiedNumber.mobileNo = mobileNo;
        verifiedNumber.user = Constants.getString(context, "USER");

        FirebaseUtils.getDatabase().getReference().child("verifiedNumbers").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child(mobileNo).setValue(verifiedNumber);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                if (databaseError != null) {
                    Log.i("Msg", databaseError.toString());
                    showToast("Something went Wrong !!! Retry ");
                } else {
                    // AdminRegisterActivity later reads mobileNo as the hostel key; profileUpdated
                    // starts false here, and AdminRegisterActivity sets it true after registering.
                    Constants.storeString(context, "mobileNo", mobileNo);
                    Constants.storeBoolean(context, "isLoggedIn", true);
                    Constants.storeBoolean(context, "profileUpdated", false);
                    if (Constants.USER_STUDENT.equals(verifiedNumber.user)) {
                        Intent intent = new Intent(context, StudentRegisterActivity.class);
                        // Passes this screen's hostel extras on, so the student registration
                        // screen receives the same values.
                        intent.putExtra("isFromHostelDetails", getIntent().getBooleanExtra("isFromHostelDetails", false));
                        intent.putExtra("hostelMobileNo", getIntent().getStringExtra("hostelMobileNo"));
                        startActivity(intent);
                    } else {
                        // Any role other than USER_STUDENT goes to admin registration.
                        startActivity(new Intent(context, AdminRegisterActivity.class));
                    }
                    finish();
                }
            }
        });
    }
}
