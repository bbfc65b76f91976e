/*
 * Lists AJBus items in a RecyclerView, one row per bus showing its name, and passes a tapped row's
 * bus to a listener supplied by the caller. onCreateViewHolder inflates a row, and
 * onBindViewHolder hands the holder the item at that position together with the listener through
 * bind.
 */
package com.ixrato.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrato.R;
import com.ixrato.models.AJBus;

import java.util.List;

public class BusListAdapter extends RecyclerView.Adapter<BusListAdapter.BusItemViewHolder> {

    public BusListAdapter(List<AJBus> listBus, onBusClickListener busClickListener) {
        // The list is kept by reference, so later changes to it show only after the caller
        // notifies the adapter.
        this.listBus = listBus;
        this.onBusClickListener = busClickListener;
    }

    public interface onBusClickListener {
        void onBusClick(AJBus bus);
    }

    private List<AJBus> listBus;
    private onBusClickListener onBusClickListener;

    @NonNull
    @Override
    public BusItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_bus, parent, false);
        return new BusItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BusItemViewHolder holder, int position) {
        holder.bind(listBus.get(position), onBusClickListener);
    }

    @Override
    public int getItemCount() {
        // The row count is the list's size at the moment RecyclerView asks.
        return listBus.size();
    }

    public static class BusItemViewHolder extends RecyclerView.ViewHolder {
        public TextView busNameTv;

        public BusItemViewHolder(@NonNull View itemView) {
            super(itemView);
            busNameTv = itemView.findViewById(R.id.row_bus_name);
        }

        /**
         * The click listener is set on every bind because holders are reused for other positions;
         * a tap therefore reports the bus last bound to this row.
         */
        public void bind(final AJBus bus, final onBusClickListener onBusClickListener) {
            busNameTv.setText(bus.getBusName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBusClickListener.onBusClick(bus);
                }
            });
        }
    }
}
