/*
 * Lists a hostel's image URLs for an admin, each row with the image and a delete button. A delete
 * reads the hostel saved as JSON in shared preferences under "hostel", removes the URL at that
 * row's index, and writes the hostel to the Firebase node hostels/<mobileNo> in a transaction. On
 * success the new JSON is stored again, the adapter shows the shorter list and
 * HostelImages.refresh runs; on failure a toast asks to retry. A row's position must therefore
 * match the index of the same URL in the stored hostel's imageurls.
 */
package com.ixdador.hub.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.ixdador.hub.Activity.Admin.HostelImages;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class HostelImagesAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    ImageAware imageAware;
    /**
     * Set by updateHostel from shared preferences and used by the transaction callbacks.
     */
    Hostel hostel;
    String filterString = null;
    Context context;
    private List<String> images = new ArrayList<String>();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * The placeholder shows while loading, on failure and for an empty URL, and images are cached
     * in memory and on disk.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.category_loading).showImageOnFail(R.drawable
                    .category_loading)
            .showImageForEmptyUri(R.drawable.category_loading).cacheInMemory(true).cacheOnDisk
                    (true)
            .build();

    /**
     * The list is held by reference, not copied.
     */
    public HostelImagesAdapter(Context context, ArrayList<String> images){
        this.images = images;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class Holder {
        TextView price, vacancy;
        ImageView hostelImage;
        Button delete;
    }

    /**
     * After a delete this receives hostel.imageurls, so the adapter then shows the stored hostel's
     * own list.
     */
    public void updateDataList(ArrayList<String> images){
        this.images = images;
        this.notifyDataSetInvalidated();
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_hostel_images, parent, false);
            holder = new Holder();
            rowView.setTag(holder);
        } else {
            holder = ((Holder) rowView.getTag());
        }

        final String image = images.get(position);

        holder.delete = (Button) rowView.findViewById(R.id.deleteImage);
        holder.hostelImage = (ImageView) rowView.findViewById(R.id.hostelImage);
        imageAware = new ImageViewAware(holder.hostelImage, false);
        // Each bind loads the URL at this position into the row's ImageView.
        mImageLoader.displayImage(image, imageAware, mImageOptions);


        // The listener is set again on each bind because a recycled row now stands for a different
        // position.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one image must remain. With 2 images a delete goes ahead and leaves 1,
                // and with 1 only the toast is shown.
                if(images.size()>1){
                    updateHostel(position);
                }else{
                    Toast.makeText(context, "Minimum 1 image is required !" ,Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        return rowView;
    }

    // removes the image at the given index from the stored hostel and saves it to the database
    private void updateHostel(final int index) {
        // The hostel is read fresh from shared preferences on each delete, so the removal applies
        // to the last saved hostel.
        hostel =  new Gson().fromJson(FirebaseUtils.getSharedPreferences(context)
                .getString("hostel",null), Hostel.class);
        // remove(int) removes by position. For example index 1 of [a, b, c] leaves [a, c].
        hostel.imageurls.remove(index);
        FirebaseDatabase firebaseDatabase = FirebaseUtils.getDatabase();
        // The hostel is stored under its mobile number as the node key.
        DatabaseReference mDatabase = firebaseDatabase.getReference().child("hostels").child(hostel.mobileNo);
        // The whole node under the mobile number is overwritten with the local hostel, keeping the
        // stored record's status. Firebase may run doTransaction more than once, which does no harm
        // here because it writes the same value each time.
        mDatabase.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Hostel hostelValue = mutableData.getValue(Hostel.class);
                if (hostelValue != null) hostel.status = hostelValue.status;
                mutableData.setValue(hostel);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, final DataSnapshot
                    dataSnapshot) {
                // On error nothing is saved locally, so shared preferences still hold the old
                // image list.
                if(databaseError!=null){
                    Log.d("Msg",databaseError.toString());
                    Toast.makeText(context, "Something went Wrong !!! Retry " ,Toast
                            .LENGTH_LONG)
                            .show();
                }else{
                    // The JSON is saved before the list and the screen are refreshed, so shared
                    // preferences match the database when they redraw.
                    Constants.storeString(context, "hostel", new Gson().toJson(hostel));
                    Toast.makeText(context, "Image Deleted" ,Toast.LENGTH_SHORT).show();
                    updateDataList(hostel.imageurls);
                    HostelImages.refresh();
                }
            }
        });
    }
}
