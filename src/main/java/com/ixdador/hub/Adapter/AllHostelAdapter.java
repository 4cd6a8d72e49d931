/*
 * Shows a searchable list of hostels, each row with its name, mobile number, address line and an
 * availability icon. The adapter keeps two lists: completeDataSet holds everything passed in, and
 * displaySearchResult holds what is shown; getCount and getView read only the shown list.
 * ItemFilter searches the full list and its publishResults swaps the shown one, while
 * updateDataList replaces both. Tapping the number opens the dialer, and tapping a row starts
 * HostelDetails with that hostel.
 */
package com.ixdador.hub.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdador.hub.Activity.HostelDetails;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.ArrayList;
import java.util.List;

public class AllHostelAdapter extends BaseAdapter implements Filterable {

    /**
     * The inflater is static, so each new adapter of this class overwrites the one that all its
     * instances share.
     */
    private static LayoutInflater inflater = null;
    ImageAware imageAware;
    /**
     * getFilter returns this same filter every time, so the list view keeps reusing it.
     */
    private ItemFilter mFilter = new ItemFilter();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.category_loading).showImageOnFail(R.drawable
                    .category_loading)
            .showImageForEmptyUri(R.drawable.category_loading).cacheInMemory(true).cacheOnDisk
                    (true)
            .build();
    /**
     * Holds the lowercased query of the latest search.
     */
    String filterString = null;
    Context context;
    private ArrayList<Hostel> completeDataSet;
    private List<Hostel> displaySearchResult;

    /**
     * Both lists start as separate copies, so a later change to the caller's list does not show
     * here, and a search can shrink the shown list without losing entries from the full one.
     */
    public AllHostelAdapter(Context context, ArrayList<Hostel> hostelsList){
        this.displaySearchResult = new ArrayList<Hostel>(hostelsList);
        this.completeDataSet = new ArrayList<Hostel>(hostelsList);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears any search, because the shown list becomes the whole new list again.
     * notifyDataSetInvalidated tells the list view that its old data is gone.
     */
    public void updateDataList(ArrayList<Hostel> hostelsList){
        this.displaySearchResult = new ArrayList<Hostel>(hostelsList);
        this.completeDataSet = new ArrayList<Hostel>(hostelsList);
        this.notifyDataSetInvalidated();
    }

    public class Holder {
        TextView studentName, mobileNo, roomType;
        ImageView readStatus;
    }

    @Override
    public int getCount() {
        // Counts only the rows being shown, so a search shortens the list.
        return displaySearchResult.size();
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
        // A recycled row already carries its Holder as a tag, so only a new row is inflated and
        // given a Holder.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_all_hostels, parent, false);
            holder = new Holder();
            rowView.setTag(holder);
        } else {
            holder = ((Holder) rowView.getTag());
        }
        final Hostel hostel = displaySearchResult.get(position);

        // The child views are looked up again on every call and stored in the holder.
        holder.studentName = (TextView) rowView.findViewById(R.id.studentName);
        holder.readStatus = (ImageView) rowView.findViewById(R.id.readStaus);
        holder.mobileNo = (TextView) rowView.findViewById(R.id.mobileNo);
        holder.roomType = (TextView) rowView.findViewById(R.id.roomType);

        // The listener is set again on each bind, so a recycled row dials the number of the hostel
        // it shows now.
        holder.mobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(hostel.mobileNo);
            }
        });

        holder.studentName.setText(hostel.hostelName);
        holder.mobileNo.setText(""+hostel.mobileNo);
        // Joins address, area and city with tabs. For example "12 Main Rd", "Kothrud" and "Pune"
        // give "12 Main Rd\tKothrud\tPune". A null field prints as "null".
        holder.roomType.setText(""+hostel.address+"\t"
                +hostel.area+"\t"+hostel.city);
        // status true shows the available icon, and false shows the not-available one.
        if(hostel.status){
            holder.readStatus.setImageDrawable(context.getResources().getDrawable(R.drawable
                    .ic_available));
        }else{
            holder.readStatus.setImageDrawable(context.getResources().getDrawable(R.drawable
                    .ic_not_available));
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Hostel object travels in the intent as an extra, so putExtra needs Hostel to
                // be Serializable or Parcelable.
                Intent intent = new Intent(context, HostelDetails.class);
                intent.putExtra("hostel", hostel);
                context.startActivity(intent);
            }
        });
        return rowView;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user still places the
     * call. For example "9876543210" becomes tel:9876543210.
     */
    void call(String mobileNo){
        Uri number = Uri.parse("tel:"+mobileNo);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        context.startActivity(callIntent);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    private class ItemFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            filterString = charSequence.toString().toLowerCase();
            Log.i("Search Str", filterString);
            Log.i("Search mList before", "" + displaySearchResult.size());
            Log.i("Search List", "" + completeDataSet.size());

            FilterResults results = new FilterResults();
            // updateDataList may swap the list meanwhile, so the search keeps to the one it read.
            final ArrayList<Hostel> dataSet = completeDataSet;
            final int count = dataSet.size();
            ArrayList<Hostel> mListResult = new ArrayList<Hostel>();
            if(filterString.length()>0){
                Hostel hostel;
                for (int i = 0; i < count; i++) {
                    hostel = dataSet.get(i);
                    // Name and address are lowercased to match the lowercased query, while the
                    // mobile number is compared as stored. For example the query "Pune" becomes
                    // "pune" and matches the address "Pune Station".
                    String hostelName = hostel.getHostelName().toLowerCase();
                    String address = hostel.address.toLowerCase();
                    // match on mobile number, hostel name or address
                    if (hostel.mobileNo.contains(filterString) ||
                            hostelName.toLowerCase().contains(filterString) ||
                            address.contains(filterString)) {
                        mListResult.add(hostel);
                    }
                }
            }else{
                // The full list itself is returned, not a copy, so after an empty search both
                // fields point at the same list.
                mListResult = completeDataSet;
            }
            results.values = mListResult;
            results.count = mListResult.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            displaySearchResult = (ArrayList<Hostel>) filterResults.values;
            if(displaySearchResult != null){
                Log.i("Search Result", displaySearchResult.toString());
                Log.i("Search Result sz", "" + displaySearchResult.size());
            }
            notifyDataSetChanged();
        }
    }
}
