/*
 * Binds a list of Interest records to list rows that show the student name, mobile number, room
 * type and a read or unread icon. Tapping the number opens the phone dialer. Tapping an unread row
 * runs a Realtime Database transaction that sets isRead to true under interest/<interestId>. The
 * list is held in one field, which updateDataList swaps out. The adapter never changes an Interest
 * itself, so a row's icon only flips when a new list is supplied.
 */
package com.ixdador.hub.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.ixdador.hub.DTO.Interest;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.FirebaseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.ArrayList;
import java.util.List;

public class InterestAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    private List<Interest> interests = new ArrayList<>();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.category_loading)
            .showImageOnFail(R.drawable.category_loading)
            .showImageForEmptyUri(R.drawable.category_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    String filterString = null;
    Context context;
    ImageAware imageAware1;

    public InterestAdapter(Context context, ArrayList<Interest> interests) {
        this.interests = interests;
        this.context = context;
        // The static inflater comes from the context passed here, and getView uses it to create
        // new rows.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void updateDataList(ArrayList<Interest> interests) {
        this.interests = interests;
        // Signals the attached view that the old data is no longer valid, so its rows are rebuilt
        // from the new list.
        notifyDataSetInvalidated();
    }


    @Override
    public int getCount() {
        return interests.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView studentName, mobileNo, roomType;
        ImageView readStatus;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        Holder holder;
        // A new row gets a fresh Holder stored as its tag, while a recycled row reuses the Holder
        // already attached to it.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.row_interest, parent, false);
            holder = new Holder();
            rowView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            rowView = convertView;
        }

        final Interest interest = interests.get(position);
        holder.studentName = (TextView) rowView.findViewById(R.id.studentName);
        holder.readStatus = (ImageView) rowView.findViewById(R.id.readStaus);
        holder.mobileNo = (TextView) rowView.findViewById(R.id.mobileNo);
        holder.roomType = (TextView) rowView.findViewById(R.id.roomType);
        // Listeners are set on every bind because a recycled row would otherwise keep the
        // listener, and the Interest, of the row it showed before.
        holder.mobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(interest.studentMobileNo);
            }
        });
        holder.studentName.setText(interest.studentName);

        // Concatenating with an empty string turns a null number into the text null.
        holder.mobileNo.setText("" + interest.studentMobileNo);
        // A roomType of Double, for example, is shown as Double Sharing.
        holder.roomType.setText(interest.roomType + " Sharing");
        if (interest.isRead) {
            holder.readStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_checked));
        } else {
            holder.readStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_unchecked));
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only rows whose local Interest is unread start a database update, and read rows
                // just show a toast.
                if (interest.isRead) {
                    Toast.makeText(context, "Already read !", Toast.LENGTH_SHORT).show();
                } else {
                    updateReadStatus(position, interest);
                }

            }
        });

        return rowView;
    }

    void updateReadStatus(int position, Interest interest) {
        // The transaction sets isRead to true whatever the stored value is, so a retried or
        // repeated run leaves the same result.
        FirebaseUtils.getDatabase().getReference().child("interest").child(interest.interestId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child("isRead").setValue(true);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, " Status Updated !", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    void call(String mobileNo) {
        Uri number = Uri.parse("tel:" + mobileNo);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        context.startActivity(callIntent);
    }


}
