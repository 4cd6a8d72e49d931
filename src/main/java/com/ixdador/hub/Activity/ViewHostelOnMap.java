/*
 * Opens a hostel's stored location in whichever map app handles a geo URI, then closes at once,
 * since it has no screen of its own.
 */
package com.ixdador.hub.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixdador.hub.DTO.Hostel;

public class ViewHostelOnMap extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hostel hostel = (Hostel) getIntent().getSerializableExtra("hostel");
        // Both coordinates at 0 count as not set, because a Hostel's doubles default to 0 until an
        // owner saves a location.
        if (hostel.latitude == 0 && hostel.longitude == 0) {
            Toast.makeText(this, "Location not available", Toast.LENGTH_SHORT).show();
        } else {
            String latLng = hostel.latitude + "," + hostel.longitude;
            // A hostel at 12.9, 77.6 named Sunrise gives "geo:12.9,77.6?q=12.9,77.6(Sunrise)";
            // encoding the name keeps spaces or parentheses in it from breaking the label.
            Uri uri = Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(hostel.hostelName) + ")");
            Log.i("Map", uri.toString());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        // Runs on both branches, so the user goes back to the calling screen whether or not a map
        // opened.
        finish();
    }
}
