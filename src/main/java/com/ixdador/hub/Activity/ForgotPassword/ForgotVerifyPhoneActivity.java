package com.ixdador.hub.Activity.ForgotPassword;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

import java.util.concurrent.TimeUnit;

public class ForgotVerifyPhoneActivity extends ParentActivity {

    private static final String TAG = "ForgotVerifyPhone";
    String mobileNo, passwordString, confirmPasswordString;
    boolean accountExists;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    void showToast(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_verify_phone);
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

        findViewById(R.id.updatePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String digits = ((EditText) findViewById(R.id.mobileNo)).getText().toString();
                passwordString = ((EditText) findViewById(R.id.EditText_user_password)).getText().toString();
                confirmPasswordString = ((EditText) findViewById(R.id.EditText_user_confirm_password)).getText().toString();

                if (digits.length() != 10) {
                    showToast("Enter Correct Mobile Number");
                } else if (TextUtils.isEmpty(passwordString)) {
                    showToast("Enter Password");
                } else if (passwordString.length() < 6) {
                    showToast("Length of Password minimum 6");
                } else if (TextUtils.isEmpty(confirmPasswordString)) {
                    showToast("Enter Confirm Password");
                } else if (confirmPasswordString.length() < 6) {
                    showToast("Length of Confirm Password minimum 6");
                } else if (!passwordString.equals(confirmPasswordString)) {
                    showToast("New and Confirm passwords don't Match");
                } else {
                    mobileNo = "+91" + digits;
                    showProgressDialog();
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNo, 60, TimeUnit.SECONDS,
                            ForgotVerifyPhoneActivity.this, mCallbacks);
                }
            }
        });
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            updatePassword();
                        } else {
                            Log.i(TAG, "signInWithCredential:failure", task.getException());
                            dismissProgressDialog();
                            showToast("Verification Failed");
                        }
                    }
                });
    }

    private void updatePassword() {
        final boolean isAdmin = Constants.USER_ADMIN.equals(Constants.getString(context, "USER"));
        FirebaseUtils.getDatabase().getReference().child(isAdmin ? "hostels" : "students").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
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
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
