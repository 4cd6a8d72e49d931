/*
 * Shows hostels as rows with the name, lowest vacancy, lowest price and a thumbnail loaded by
 * Universal Image Loader, and opens HostelDetails when a row is tapped. completeDataSet holds
 * every hostel and displaySearchResult holds the rows in view. ItemFilter searches the full list
 * by name and address and publishes its result into the shown list. updateDataList replaces both
 * lists, so a search afterwards covers the new data.
 */
package com.ixdador.hub.Adapter;

import android.content.Context;
import android.content.Intent;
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
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public class HostelAdapter extends BaseAdapter implements Filterable {

    /**
     * The inflater is static, so each new adapter overwrites the one shared by all instances.
     */
    private static LayoutInflater inflater = null;
    ImageAware imageAware;
    private ItemFilter mFilter = new ItemFilter();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * The same placeholder shows while loading, on failure and for an empty URL. Loaded images are
     * cached in memory and on disk, so scrolling back does not download them again.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.category_loading).showImageOnFail(R.drawable
                    .category_loading)
            .showImageForEmptyUri(R.drawable.category_loading).cacheInMemory(true).cacheOnDisk
                    (true)
            .build();
    String filterString = null;
    Context context;
    private ArrayList<Hostel> completeDataSet;
    private ArrayList<Hostel> displaySearchResult;

    /**
     * Both lists start as separate copies of the caller's list.
     */
    public HostelAdapter(Context context, ArrayList<Hostel> hostelsList){
        this.completeDataSet = new ArrayList<Hostel>(hostelsList);
        this.displaySearchResult = new ArrayList<Hostel>(hostelsList);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The shown list is replaced by the caller's own list, and completeDataSet by a copy of it, so
     * a later search runs over the new list.
     */
    public void updateDataList(ArrayList<Hostel> hostelsList){
        this.displaySearchResult = hostelsList;
        this.completeDataSet = new ArrayList<Hostel>(hostelsList);
        this.notifyDataSetInvalidated();
    }

    public class Holder {
        TextView hostelName, vacancy, price;
        ImageView hostelImage;
    }

    @Override
    public int getCount() {
        // Counts only the shown rows, so a search shortens the list.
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
        // Only a new row is inflated, while a recycled row reuses the Holder stored in its tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_hostels, parent, false);
            holder = new Holder();
            rowView.setTag(holder);
        } else {
            holder = ((Holder) rowView.getTag());
        }
        final Hostel hostel = displaySearchResult.get(position);

        holder.hostelName = (TextView) rowView.findViewById(R.id.hostelName);
        holder.hostelImage = (ImageView) rowView.findViewById(R.id.hostelImage);
        holder.vacancy = (TextView) rowView.findViewById(R.id.vacancy);
        holder.price = (TextView) rowView.findViewById(R.id.price);

        // A new wrapper on each bind ties the load to this row's ImageView. imageurls must hold at
        // least one URL, because the first one is read below and an empty list throws.
        imageAware = new ImageViewAware(holder.hostelImage, false);

        holder.hostelName.setText(hostel.hostelName);
        // Vacancy and price become text through string concatenation, so a number such as 2500
        // shows as "2500".
        holder.vacancy.setText("" + hostel.lowestVacancy);
        holder.price.setText("" + hostel.lowestPrice);

        // first image is used as the thumbnail
        mImageLoader.displayImage(hostel.imageurls.get(0), imageAware, mImageOptions);

        // The listener is set again on each bind, so a recycled row opens the hostel it shows now.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HostelDetails.class);
                intent.putExtra("hostel", hostel);
                context.startActivity(intent);
            }
        });
        return rowView;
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
            final int count = completeDataSet.size();
            ArrayList<Hostel> mListResult = new ArrayList<Hostel>();
            if(filterString.length()>0){
                Hostel hostel;
                for (int i = 0; i < count; i++) {
                    hostel = completeDataSet.get(i);
                    String hostelName = hostel.getHostelName().toLowerCase();
                    String address = hostel.address.toLowerCase();
                    if (hostelName.toLowerCase().contains(filterString) || address.contains
                            (filterString)) {
                        mListResult.add(hostel);
                    }
                }
            }else{
                // The full list itself is returned, so after an empty search displaySearchResult
                // and completeDataSet are the same object.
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
