/*
 * Lets an admin or a student change the password stored for them in the Firebase Realtime
 * Database. A click on the change button reads the three fields and runs a chain of checks. It
 * then picks a branch from the "USER" role in shared preferences: admins go through getAdmin and
 * updatePasswordAdmin on the "hostels" node, and everyone else goes through getStudent and
 * updatePassword on the "students" node. Each branch first queries by the stored mobile number and
 * compares the record's password with the old one typed. Only on a match does it write the record
 * back with the new password and refresh the cached JSON in preferences. A progress dialog is
 * shown before the query and dismissed once the query fails, finds no match, or the write
 * completes.
 */
package com.ixdador.hub.Activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class ChangePassword extends ParentActivity {
    /**
     * Record being edited: first filled from the cached JSON in preferences, then replaced by the
     * database copy whose password matched.
     */
    Student student;
    Hostel hostel;

    EditText oldPassword;
    EditText password;
    EditText confirmPassword;

    /**
     * Form values captured on each click; the fetch methods re-read the old password from the
     * field itself rather than using these.
     */
    String oldpasswordString;
    String passwordString;
    String confirmPasswordString;

    /**
     * Role string from the "USER" preference; compared with Constants.USER_ADMIN to choose the
     * hostel or the student path.
     */
    String user;

    /**
     * Prefixing with an empty string turns a null message into the text "null" instead of passing
     * null to Toast.
     */
    void showToast(String str) {
        Toast.makeText(this, "" + str, Toast.LENGTH_SHORT).show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Read once here, so a role change made while this screen is open is not seen until the
        // activity is created again.
        this.user = FirebaseUtils.getSharedPreferences(this).getString("USER", null);
        this.oldPassword = findViewById(R.id.oldPassword);
        this.password = findViewById(R.id.EditText_user_password);
        this.confirmPassword = findViewById(R.id.EditText_user_confirm_password);
        findViewById(R.id.changePassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                oldpasswordString = oldPassword.getText().toString();
                passwordString = password.getText().toString();
                confirmPasswordString = confirmPassword.getText().toString();

                // Checks run in order, and the first failure shows its toast and stops the click.
                // For example, old "abc12" with new and confirm both "abcdef" stops at the
                // old-password length check, since 5 < 6. Each empty check comes before its length
                // check, so an empty field gets the "Enter" message, not the length one.
                if (TextUtils.isEmpty(oldpasswordString)) {
                    showToast("Enter Old Password");
                } else if (oldpasswordString.length() < 6) {
                    showToast("Length of old Password minimum 6");
                } else if (TextUtils.isEmpty(passwordString)) {
                    showToast("Enter New Password");
                } else if (passwordString.length() < 6) {
                    showToast("Length of new Password minimum 6");
                } else if (TextUtils.isEmpty(confirmPasswordString)) {
                    showToast("Enter Confirm Password");
                } else if (confirmPasswordString.length() < 6) {
                    showToast("Length of Confirm Password minimum 6");
                } else if (!passwordString.equals(confirmPasswordString)) {
                    showToast("New and Confirm passwords don't Match");
                } else if (user.equals(Constants.USER_ADMIN)) {
                    // This cached hostel is only a starting value; getAdmin replaces it when a
                    // matching database record is found.
                    hostel = new Gson().fromJson(FirebaseUtils.getSharedPreferences(ChangePassword.this).getString("hostel", null), Hostel.class);
                    getAdmin();
                } else {
                    student = new Gson().fromJson(FirebaseUtils.getSharedPreferences(ChangePassword.this).getString("student", null), Student.class);
                    getStudent();
                }

            }
        });
    }

    void changeAdmin() {
    }

    void changeStudent() {
    }

    /**
     * Queries students whose mobileNo child equals the stored mobile number. The single-value
     * listener fires once, so the screen does not keep watching the node.
     */
    void getStudent() {
        showProgressDialog();
        // Made final so the anonymous listener below can capture it.
        final String oldPasswordString = oldPassword.getText().toString();


        Query query = FirebaseUtils.getDatabase().getReference("students").orderByChild("mobileNo")
                .equalTo(Constants.getString(context, "mobileNo"));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", "" + dataSnapshot.getChildrenCount());

                // Zero children means no student record has that mobile number.
                if (dataSnapshot.getChildrenCount() > 0) {

                    // Each matching record is checked on its own. If several share the mobile
                    // number, each one whose password matches starts its own update, and each
                    // mismatch shows its own toast.
                    for (DataSnapshot snp : dataSnapshot.getChildren()) {
                        // Log only the key; the record holds the password
                        Log.i("Data", "" + snp.getKey());
                        Student std = snp.getValue(Student.class);

                        // Exact comparison of the stored password with the typed old one.
                        if (std.password.equals(oldPasswordString)) {
                            student = std;
                            updatePassword();
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(ChangePassword.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                        }
                    }


                } else {
                    dismissProgressDialog();
                    showToast("Account doesn't exist !");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }

    /**
     * Puts the new password into the matched student and saves the whole object at
     * students/<mobileNo>. The transaction runs on the whole "students" node, and Firebase may
     * call doTransaction again with fresh data if the node changes meanwhile. Each run sets only
     * this one child, so a repeat gives the same result.
     */
    void updatePassword() {
        String newPassword = password.getText().toString();
        student.password = newPassword;

        FirebaseUtils.getDatabase().getReference().child("students").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The record is keyed by its mobile number, so this overwrites the child named by
                // student.mobileNo.
                mutableData.child(student.mobileNo).setValue(student);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                // On failure the cached copy in preferences is left unchanged and no success toast
                // is shown.
                if (firebaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + firebaseError.getMessage());
                    return;
                }
                // Keeps the "student" preference, which the click handler reads, in step with the
                // database. This path stays on the screen, unlike the admin path, which calls
                // finish().
                Constants.storeString(ChangePassword.this, "student", new Gson().toJson(student));
                Toast.makeText(ChangePassword.this, " Password Updated !", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Same lookup and comparison as getStudent, but against the "hostels" node and the Hostel
     * type.
     */
    void getAdmin() {
        showProgressDialog();
        final String oldPasswordString = oldPassword.getText().toString();


        Query query = FirebaseUtils.getDatabase().getReference("hostels").orderByChild("mobileNo")
                .equalTo(Constants.getString(context, "mobileNo"));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Data Child", "" + dataSnapshot.getChildrenCount());

                if (dataSnapshot.getChildrenCount() > 0) {

                    for (DataSnapshot snp : dataSnapshot.getChildren()) {
                        // Log only the key; the record holds the password
                        Log.i("Data", "" + snp.getKey());
                        Hostel hst = snp.getValue(Hostel.class);

                        if (hst.password.equals(oldPasswordString)) {
                            hostel = hst;
                            updatePasswordAdmin();
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(ChangePassword.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                        }
                    }


                } else {
                    dismissProgressDialog();
                    showToast("Account doesn't exist !");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                showToast(databaseError.getMessage());
            }
        });
    }

    /**
     * Mirror of updatePassword for the hostel record stored under hostels/<mobileNo>.
     */
    void updatePasswordAdmin() {
        String newPassword = password.getText().toString();
        hostel.password = newPassword;

        FirebaseUtils.getDatabase().getReference().child("hostels").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child(hostel.mobileNo).setValue(hostel);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                if (firebaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + firebaseError.getMessage());
                    return;
                }
                Constants.storeString(ChangePassword.this, "hostel", new Gson().toJson(hostel));
                Toast.makeText(ChangePassword.this, " Password Updated !", Toast.LENGTH_SHORT).show();
                // Closes the screen only after a successful admin save.
                finish();
            }
        });

    }

}
