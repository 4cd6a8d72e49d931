/*
 * Signs a user in by phone number, then checks the typed password against the stored record for
 * that number. onCreate reads the number and password from the launching intent, shows a progress
 * dialog and starts SMS verification. The callbacks pass a completed credential to
 * signInWithPhoneAuthCredential. On success, the stored "USER" role picks getAdmin or getStudent.
 * Each runs one query keyed on the signed-in phone number and then either stores the matched
 * record and opens the home screen, signs out on a password mismatch, or sends the user to
 * registration when no record exists.
 */
package com.ixdador.hub.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.Admin.AdminRegisterActivity;
import com.ixdador.hub.Activity.Admin.NavAdmin;
import com.ixdador.hub.Activity.Student.SearchHostelActivity;
import com.ixdador.hub.Activity.Student.StudentRegisterActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.concurrent.TimeUnit;

public class LoginPhoneNumber extends ParentActivity {

    private static final String TAG = "PhoneAuthActivity";
    /**
     * Read from the "isFromHostelDetails" extra, defaulting to false when absent. When true, a
     * student who logs in returns to the caller by finishing instead of opening the search screen,
     * and a new student's registration screen receives this flag and the hostel number.
     */
    boolean isFromHostelDetails = false;

    private FirebaseAuth mAuth;

    EditText mPhoneNumberField;
    Button mStartButton;
    Button mResendButton;
    Button mVerifyButton;
    Intent intent;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Saved from onCodeSent together with mVerificationId; a forced resend request would need this
     * token.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * enteredPassword is compared with the password on the matched database record after phone
     * sign-in succeeds. enteredMobileNumber holds the number without the "+91" prefix, which is
     * prepended wherever it is used.
     */
    String mVerificationId, enteredPassword, enteredMobileNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone_number);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        isFromHostelDetails = getIntent().getBooleanExtra("isFromHostelDetails", false);

        mPhoneNumberField = findViewById(R.id.field_phone_number);

        enteredMobileNumber = getIntent().getStringExtra("mobileNo");
        enteredPassword = getIntent().getStringExtra("password");

        Log.i("MOB", enteredMobileNumber);

        // The field shows the same prefixed string that is sent for verification at the end of
        // onCreate, so a ten-digit entry appears as "+91" followed by those ten digits.
        mPhoneNumberField.setText("+91" + enteredMobileNumber);

        mAuth = FirebaseAuth.getInstance();

        // These callbacks must be assigned before startPhoneNumberVerification runs below, because
        // that call is handed this object.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:" + credential);

                // Both situations end here with a ready credential, so no code-entry step is
                // needed and sign-in goes ahead at once.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
// This callback is invoked in an invalid request for verification is made,
// for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);
                // Closes the dialog opened in onCreate so the user is not left behind it after a
                // failed request.
                dismissProgressDialog();
                Toast.makeText(LoginPhoneNumber.this, "Verification Failed", Toast.LENGTH_SHORT).show();

                // Only the too-many-requests case adds a Snackbar; an invalid-credentials failure
                // shows just the toast above.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
// The SMS verification code has been sent to the provided phone number, we
// now need to ask the user to enter the code and then construct a credential
// by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);
                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                // The progress dialog stays up here; it is closed only by a later failure, query
                // result or cancellation.
                mResendToken = token;
            }
        };


        // Dismissed by whichever failure, query or cancel path ends the flow.
        showProgressDialog();

        startPhoneNumberVerification("+91" + enteredMobileNumber);


    }

    /**
     * Signs in with the credential. On success it saves the verified phone number under "mobileNo"
     * and branches on the "USER" preference: admin goes to getAdmin, student goes to getStudent,
     * and any other value opens NavAdmin directly. The listener is bound to this activity, so it
     * is removed when the activity stops.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            // Stored before the role branch. getAdmin and getStudent overwrite
                            // this key with the number from the matched record when the password
                            // matches.
                            Constants.storeString(LoginPhoneNumber.this, "mobileNo", task.getResult().getUser().getPhoneNumber());

                            if (FirebaseUtils.getSharedPreferences(LoginPhoneNumber.this).getString("USER", null).equals(Constants.USER_ADMIN)) {
                                getAdmin();
                            } else if (FirebaseUtils.getSharedPreferences(LoginPhoneNumber.this).getString("USER", null).equals(Constants.USER_STUDENT))
                                getStudent();
                            else
                                startActivity(new Intent(LoginPhoneNumber.this, NavAdmin.class));
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // Neither query runs on this path, so the dialog has to be closed
                            // here.
                            dismissProgressDialog();
                            Toast.makeText(LoginPhoneNumber.this, "Verification Failed", Toast.LENGTH_SHORT).show();
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                        }
                    }
                });
    }

    /**
     * Starts SMS verification with a 60-second timeout. Results arrive through mCallbacks, bound
     * to this activity's lifecycle.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads, once, the "hostels" entries whose mobileNo equals the signed-in phone number. For
     * each match, a wrong password shows a toast, signs out and finishes. A correct password
     * stores the hostel as JSON under "hostel", marks the user logged in with a completed profile,
     * and opens NavAdmin. With no match, the user stays signed in, is flagged profileUpdated false
     * and is sent to AdminRegisterActivity.
     */
    void getAdmin() {
        Query query = FirebaseUtils.getDatabase().getReference("hostels").orderByChild("mobileNo")
                .equalTo(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", dataSnapshot.getChildrenCount() + "");

                // Zero children means no hostel is registered under this phone number yet.
                if (dataSnapshot.getChildrenCount() > 0) {


                    for (DataSnapshot keyId : dataSnapshot.getChildren()) {
                        Log.i("Data", keyId.getKey());

                        Hostel mHostel = keyId.getValue(Hostel.class);

                        if (!mHostel.password.equals(enteredPassword)) {
                            Toast.makeText(LoginPhoneNumber.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                            mAuth.signOut();
                            finish();
                        } else {
                            Constants.storeBoolean(LoginPhoneNumber.this, "profileUpdated", true);
                            // Serializing the whole Hostel with Gson lets later screens rebuild it
                            // from preferences without another query.
                            Constants.storeString(LoginPhoneNumber.this, "hostel", new Gson().toJson(mHostel));
                            Constants.storeBoolean(LoginPhoneNumber.this, "isLoggedIn", true);
                            // Replaces the number saved after sign-in with the one stored on the
                            // hostel record.
                            Constants.storeString(LoginPhoneNumber.this,"mobileNo",mHostel.mobileNo);

                            // NEW_TASK together with CLEAR_TASK leaves NavAdmin as the only
                            // activity, so Back does not return to login or splash.
                            Intent intent = new Intent(LoginPhoneNumber.this, NavAdmin.class);

                            // To clean up all activities
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    Constants.storeBoolean(LoginPhoneNumber.this, "isLoggedIn", true);
                    Constants.storeBoolean(LoginPhoneNumber.this, "profileUpdated", false);
                    startActivity(new Intent(LoginPhoneNumber.this, AdminRegisterActivity.class));
                }
                // Runs after either branch, including after finish(), so the dialog is never left
                // showing.
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                // Cancellation only closes the dialog and shows the database message; the user
                // remains signed in with Firebase.
                Toast.makeText(LoginPhoneNumber.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Subscribes to the "student" messaging topic, then performs the same one-time lookup as
     * getAdmin, but against "students". A matching password stores the student JSON and the login
     * flags, then either returns to the caller or opens SearchHostelActivity on a cleared task. A
     * mismatch signs out and finishes. With no record, registration opens only when the stored
     * role is still student.
     */
    void getStudent() {
        // The subscription happens before the password check, so it also runs for a login that
        // then fails.
        FirebaseMessaging.getInstance().subscribeToTopic("student");

        Query query = FirebaseUtils.getDatabase().getReference("students").orderByChild("mobileNo")
                .equalTo(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", dataSnapshot.getChildrenCount() + "");

                if (dataSnapshot.getChildrenCount() > 0) {


                    for (DataSnapshot keyId : dataSnapshot.getChildren()) {
                        Log.i("Data", keyId.getKey());

                        Student mStudent = keyId.getValue(Student.class);

                        if (!mStudent.password.equals(enteredPassword)) {
                            Toast.makeText(LoginPhoneNumber.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                            mAuth.signOut();
                            finish();
                        } else {
                            // The stored JSON lets later screens restore the Student without
                            // querying again.
                            Constants.storeString(LoginPhoneNumber.this, "student", new Gson().toJson(mStudent));
                            Constants.storeBoolean(LoginPhoneNumber.this, "isLoggedIn", true);
                            Constants.storeString(LoginPhoneNumber.this,"mobileNo",mStudent.mobileNo);
                            Constants.storeBoolean(LoginPhoneNumber.this, "profileUpdated", true);

                            // When launched from hostel details, finishing returns the user to
                            // that screen, now signed in.
                            if (isFromHostelDetails) {
                                finish();
                            } else {
                                Intent intent = new Intent(LoginPhoneNumber.this, SearchHostelActivity.class);

                                // To clean up all activities
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                } else {
                    // Unlike the admin no-record branch, this one does not set isLoggedIn.
                    Constants.storeBoolean(LoginPhoneNumber.this, "profileUpdated", false);
                    // Registration opens only when the stored role is student; with any other role
                    // this branch just closes the dialog.
                    if (FirebaseUtils.getSharedPreferences(LoginPhoneNumber.this).getString("USER", null).equals(Constants.USER_STUDENT)) {

                        Intent mIntent = new Intent(LoginPhoneNumber.this, StudentRegisterActivity.class);

                        // From hostel details, this activity finishes and the registration screen
                        // gets the flag and the "hostelMobileNo" extra from this activity's
                        // launching intent. Otherwise this activity stays beneath registration.
                        if(isFromHostelDetails){
                            mIntent.putExtra("isFromHostelDetails",isFromHostelDetails);
                            mIntent.putExtra("hostelMobileNo",getIntent().getStringExtra("hostelMobileNo"));
                            startActivity(mIntent);
                            finish();
                        }else{
                            startActivity(mIntent);
                        }


                    }
                }
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                Toast.makeText(LoginPhoneNumber.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
