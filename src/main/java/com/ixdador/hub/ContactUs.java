/*
 * Shows contact details read once from the "contact_us" node of the Firebase Realtime Database and
 * lets the user open the website or dial either phone number. onCreate wires the taps and then
 * starts the load. The loaded ContactUsDto is kept in a field so the website tap can use it. The
 * phone taps dial whatever text the two views currently show.
 */
package com.ixdador.hub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.DTO.ContactUsDto;
import com.ixdador.hub.Util.FirebaseUtils;

public class ContactUs extends ParentActivity {

    /**
     * Null until the load delivers a record; the website tap does nothing before then.
     */
    ContactUsDto contactUsDto;
    String websiteUrl = "http://www.company.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactUsDto != null)
                    launchUrl(contactUsDto.website);
            }
        });

        findViewById(R.id.mobile1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the number from the view, so it dials what the load wrote there, or the
                // view's earlier text if nothing has loaded yet.
                String mobileNoText = ((TextView) findViewById(R.id.mobile1)).getText().toString();
                call(mobileNoText);
            }
        });
        findViewById(R.id.mobile2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNoText = ((TextView) findViewById(R.id.mobile2)).getText().toString();
                call(mobileNoText);
            }
        });
        getContactUs();
    }


    void getContactUs() {
        showProgressDialog();
        DatabaseReference databaseReference = FirebaseUtils.getDatabase().getReference("contact_us");
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child overwrites the DTO and the three views, so with several children the
                // last one is shown. With none, the views keep their current text and the DTO
                // stays null.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    contactUsDto = ds.getValue(ContactUsDto.class);
                    ((TextView) findViewById(R.id.mobile1)).setText(contactUsDto.mobile_p);
                    ((TextView) findViewById(R.id.mobile2)).setText(contactUsDto.mobile_s);
                    ((TextView) findViewById(R.id.email)).setText(contactUsDto.email);
                }
                dismissProgressDialog();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure only the dialog closes; the views keep their current text and the DTO
                // is unchanged.
                dismissProgressDialog();
            }
        });
    }

    void launchUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    void call(String mobileNo) {
        Uri number = Uri.parse("tel:" + mobileNo);
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);
    }
}
