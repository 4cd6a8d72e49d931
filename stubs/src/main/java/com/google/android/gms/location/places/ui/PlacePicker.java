// Stand-in for Google Places' PlacePicker (a place-picking screen in Play services).
// IntentBuilder.build gives an Intent with action "com.google.android.gms.location.places.ui.PICK_PLACE".
// The picker hands its choice back in the result Intent's extras: "address" (a String),
// "latitude" and "longitude" (doubles); getPlace reads them (null when there is no result Intent).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    private static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Intent data, Context context) {
        if (data == null) return null;
        final String address = data.getStringExtra("address");
        final LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION);
        }
    }
}
