/*
 * Uploads one chosen image for the stored hostel and adds its download URL to the hostel record.
 * onCreate loads the hostel saved as "hostel" and wires two buttons. selectImage opens a content
 * picker whose result sets imageUri and shows a preview; upload runs uploadImage only once
 * imageUri is set. uploadImage stores the file, fetches its URL, adds it to imageurls and passes
 * the hostel to saveHostel, which writes it, updates the local copy and closes the screen.
 */
package com.ixdador.hub.Activity.Admin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;

public class CreatePost extends ParentActivity {

    private static final int PICK_IMAGE_REQUEST = 2;
    Hostel hostel;
    Uri imageUri;

    void showToast(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Local copy written by AdminRegisterActivity and saveHostel; its mobileNo names the
        // uploaded file and is the database key.
        hostel = new Gson().fromJson(Constants.getString(this, "hostel"), Hostel.class);

        findViewById(R.id.selectImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUri == null) {
                    showToast("Select an Image");
                } else {
                    uploadImage();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this request that carries a URI replaces the current
        // selection.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            ((ImageView) findViewById(R.id.image)).setImageURI(imageUri);
        }
    }

    void uploadImage() {
        showProgressDialog();
        // Shared by the upload and the URL lookup, so either failure closes the dialog and offers
        // a retry.
        final OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i("Upload", e.toString());
                dismissProgressDialog();
                showToast("Something went Wrong !!! Retry ");
            }
        };
        // The millisecond suffix gives repeated uploads from one hostel separate names under
        // hostelImages, in the form <mobileNo>_<currentTimeMillis>.
        final StorageReference ref = FirebaseStorage.getInstance().getReference().child("hostelImages")
                .child(hostel.mobileNo + "_" + System.currentTimeMillis());
        ref.putFile(imageUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL can be requested only after the upload finishes, so the request
                // sits inside the success callback.
                ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        hostel.imageurls.add(uri.toString());
                        // saveHostel dismisses the progress dialog that uploadImage showed at the
                        // start.
                        saveHostel(hostel, "Image Uploaded");
                    }
                }).addOnFailureListener(onFailure);
            }
        }).addOnFailureListener(onFailure);
    }
}
