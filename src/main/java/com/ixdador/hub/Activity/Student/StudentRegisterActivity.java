/*
 * Registers a student from a name and a password, keyed by the mobile number stored earlier in the
 * app's preferences. The register button checks the fields in a fixed order and calls
 * insertStudent only when every check passes. insertStudent writes the record through a Firebase
 * transaction on the "students" node. On success it stores the login flag, the student JSON and a
 * profile flag, then either returns to the caller or opens the hostel search on a fresh task. Both
 * the logout button and the back key restart SplashActivity with the task cleared.
 */
package com.ixdador.hub.Activity.Student;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Activity.SplashActivity;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class StudentRegisterActivity extends ParentActivity {

    Student student;
    EditText name,password,confirmPassword;
    String nameString,passwordString,confirmPasswordString;
    /**
     * Read from the launching intent. It decides whether a successful registration just finishes
     * or opens SearchHostelActivity.
     */
    boolean isFromHostelDetails;

    /**
     * Restarts SplashActivity as a new task with the old task cleared, so back never returns to
     * the screens below this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent loginIntent = new Intent(context, SplashActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * The "" + msg concatenation turns a null message into the text "null" instead of throwing.
     */
    void showToast(String msg){
        Toast.makeText(this, ""+msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        name = (EditText)findViewById(R.id.name);
        password = (EditText)findViewById(R.id.EditText_user_password);
        confirmPassword = (EditText)findViewById(R.id.EditText_user_confirm_password);

        isFromHostelDetails = getIntent().getBooleanExtra("isFromHostelDetails",false);

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same preserve-and-restore order as the drawer logout: read the notification
                // values, clear the preferences, write the values back, then sign out.
                boolean isNotificationIdAvailable = Constants.getBoolean(context, "isNotificationIdAvailable");
                String notificationId = Constants.getString(context, "notificationId");

                final SharedPreferences sharedPreferences = FirebaseUtils.getSharedPreferences(context);
                sharedPreferences.edit().clear().commit();

                Constants.storeBoolean(context, "isNotificationIdAvailable", isNotificationIdAvailable);
                Constants.storeString(context, "notificationId", notificationId);

                FirebaseAuth.getInstance().signOut();

                Intent loginIntent = new Intent(context, SplashActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                finish();

            }
        });

        // Checks run in this order: name present, name at least 2 characters, password present,
        // password at least 6, confirmation present, confirmation at least 6, then the two
        // passwords equal. The first failure shows its toast and stops. For example, name "Al",
        // password "abc123" and confirmation "abc124" pass every length check and end on the
        // mismatch toast.
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                nameString = name.getText().toString();
                passwordString = password.getText().toString();
                confirmPasswordString = confirmPassword.getText().toString();

                if (!TextUtils.isEmpty(nameString)) {
                    if (nameString.length() >= 2) {
                        if (!TextUtils.isEmpty(passwordString)) {
                            if (passwordString.length() >= 6) {
                                if (!TextUtils.isEmpty(confirmPasswordString)) {
                                    if (confirmPasswordString.length() >= 6) {
                                        if (passwordString.equals(confirmPasswordString)) {

                                            insertStudent();

                                        } else {
                                            showToast("New and Confirm passwords don't Match");
                                        }
                                    } else {
                                        showToast("Length of Confirm Password minimum 6");
                                    }
                                } else {
                                    showToast("Enter Confirm Password");
                                }
                            } else {
                                showToast("Length of Password minimum 6");
                            }
                        } else {
                            showToast("Enter Password");
                        }
                    } else {
                        showToast("Length of Name  minimum 2");
                    }
                } else {
                    showToast("Enter Name Password");
                }
            }
        });
    }

    /**
     * The name and password are read again from the views rather than from the strings captured by
     * the click handler. The record key is the stored "mobileNo" value.
     */
    private void insertStudent() {

        showProgressDialog();

        final DatabaseReference mDatabase = FirebaseUtils.getDatabase().getReference().child("students");
        student = new Student();

        student.mobileNo = Constants.getString(context,"mobileNo");
        student.name = ((EditText) findViewById(R.id.name)).getText().toString();
        student.password = ((EditText) findViewById(R.id.EditText_user_password)).getText().toString();

        // The transaction covers the whole "students" node. Firebase may call doTransaction
        // several times with fresh data, and each call sets the same child to the same value.
        mDatabase.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                mutableData.child(student.mobileNo).setValue(student);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    Log.d("Msg", databaseError.toString());
                    Toast.makeText(getApplicationContext(),
                            "Something went Wrong !!! Retry ", Toast.LENGTH_LONG).show();
                    dismissProgressDialog();
                } else {

                    Constants.storeBoolean(StudentRegisterActivity.this, "isLoggedIn", true);

                    Toast.makeText(StudentRegisterActivity.this, "Registered Successfully !! ", Toast.LENGTH_LONG).show();

                    // Stored under "student", the same key name StudentDash reads to fill the
                    // drawer header and to decide which menu items to show.
                    Constants.storeString(StudentRegisterActivity.this, "student", new Gson().toJson(student));
                    Constants.storeBoolean(StudentRegisterActivity.this, "profileUpdated", true);

                    // When opened from hostel details, finishing returns to that screen. Otherwise
                    // SearchHostelActivity starts on a cleared task, so back cannot reach
                    // registration.
                    if(isFromHostelDetails){
                        finish();
                    }else {
                        Intent intent = new Intent(StudentRegisterActivity.this, SearchHostelActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }
}
