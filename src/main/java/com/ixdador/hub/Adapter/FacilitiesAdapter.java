/*
 * Shows facility names, each with a check mark telling whether it is in the selection shared
 * through RoomManagement.facilitiesSelected. Tapping a row adds the facility to that shared
 * collection or removes it, swaps the icon at once and redraws the list. The selection state lives
 * in that collection, not in the adapter.
 */
package com.ixdador.hub.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdador.hub.Activity.Admin.RoomManagement;
import com.ixdador.hub.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FacilitiesAdapter extends BaseAdapter {

    /**
     * The inflater is static, so each constructor call overwrites the one shared by every
     * instance.
     */
    private static LayoutInflater inflater = null;
    private List<String> facilities = new ArrayList<String>();
    String filterString = null;
    Context context;
    /**
     * The list is kept by reference, not copied, so changes the caller makes to it appear on the
     * next redraw.
     */
    public FacilitiesAdapter(Context context, ArrayList<String> facilities){
        this.facilities = facilities;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class Holder {
        TextView facilityName;
        ImageView isSelected;
    }

    /**
     * Replaces the list by reference and tells the view that its old data is gone.
     */
    public void updateDataList(ArrayList<String> facilities){
        this.facilities = facilities;
        this.notifyDataSetInvalidated();
    }
    @Override
    public int getCount() {
        return facilities.size();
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
            rowView = inflater.inflate(R.layout.row_facility, parent, false);
            holder = new Holder();
            rowView.setTag(holder);
        } else {
            holder = ((Holder) rowView.getTag());
        }

        final String facility = facilities.get(position);
        holder.facilityName = (TextView) rowView.findViewById(R.id.facilityName);
        holder.isSelected = (ImageView) rowView.findViewById(R.id.isSelected);
        holder.facilityName.setText(facility);
        // The mark is worked out again from the shared selection on every bind, so a recycled row
        // shows the state of the facility it now holds.
        if(RoomManagement.facilitiesSelected.contains(facility)){
            holder.isSelected.setImageDrawable(context.getResources().getDrawable(R.drawable
                    .ic_checked));
        }else{
            holder.isSelected.setImageDrawable(context.getResources().getDrawable(R.drawable
                    .ic_unchecked));
        }
        // A final copy is needed because the anonymous listener can only use effectively final
        // locals, and holder is reassigned above.
        final Holder rowHolder = holder;
        // toggle the facility in the shared selection
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal goes through an iterator and drops every equal entry, so duplicates in
                // the selection are all cleared, while adding puts in one entry.
                if(RoomManagement.facilitiesSelected.contains(facility)){
                    Iterator<String> iter=RoomManagement.facilitiesSelected.iterator();
                    while(iter.hasNext()) {
                        String s=iter.next();
                        if(s.equals(facility)){
                            iter.remove();
                        }
                    }
                    rowHolder.isSelected.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable
                            .ic_unchecked));
                }else{
                    RoomManagement.facilitiesSelected.add(facility);
                    rowHolder.isSelected.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable
                                    .ic_checked));
                }
                // Redraws every row so each check mark is read again from the selection.
                notifyDataSetChanged();
            }
        });

        return rowView;
    }
}
