/*
 * Shows the hostel's image URLs from the stored "hostel" JSON in a list, and lets the admin add an
 * image through CreatePost while fewer than three exist. The list, adapter, hostel and context are
 * static so that the static refresh method can rebuild the list from the stored JSON while this
 * screen exists; onDestroy clears them.
 */
package com.ixdador.hub.Activity.Admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixdador.hub.Activity.ParentActivity;
import com.ixdador.hub.Adapter.HostelImagesAdapter;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.FirebaseUtils;

public class HostelImages extends ParentActivity {


    static ListView listView ;
    static Context context ;
   static HostelImagesAdapter hostelImagesAdapter ;
    static Hostel hostel ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hostel_images);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this ;
        listView = (ListView)findViewById(R.id.hostelImages);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enforces the three-image limit: with 3 or more URLs stored, a toast shows
                // instead of CreatePost opening.
                if(hostel.imageurls.size()<3) {
                    startActivity(new Intent(HostelImages.this, CreatePost.class));
                }else{
                    Toast.makeText(context,"Hostel Can have maximum 3 Images",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so URLs saved to the stored JSON while another screen was on
        // top show up on return. With no URLs, no adapter is set.
        hostel =  new Gson().fromJson(FirebaseUtils.getSharedPreferences(context).getString("hostel", null), Hostel.class);
        if(hostel.imageurls.size()>0) {
            hostelImagesAdapter = new HostelImagesAdapter(context, hostel.imageurls);
            listView.setAdapter(hostelImagesAdapter);
        }
    }

    /**
     * Repeats the onResume reload. It needs context and listView set, so it only works after
     * onCreate and before onDestroy.
     */
    public static void refresh(){

        hostel = new Gson().fromJson(FirebaseUtils.getSharedPreferences(context).getString("hostel", null), Hostel.class);
        if(hostel.imageurls.size()>0) {
            hostelImagesAdapter = new HostelImagesAdapter(context, hostel.imageurls);
            listView.setAdapter(hostelImagesAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the statics stops them holding on to this destroyed activity and its views.
        listView = null;
        hostelImagesAdapter = null ;
        hostel = null ;
        context = null;
    }
}
