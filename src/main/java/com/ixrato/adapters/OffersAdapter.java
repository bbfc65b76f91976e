/*
 * Shows AJOffer items in a RecyclerView, one row per offer with its title, and reports a tapped
 * offer to the listener given at construction. onCreateViewHolder inflates each row, and
 * onBindViewHolder passes the offer at that position and the listener to the holder's bind, which
 * fills the title and wires the click.
 */
package com.ixrato.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrato.R;
import com.ixrato.models.AJOffer;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {

    private List<AJOffer> listOffers;
    private onOfferClickListener mOfferClickListener;

    public OffersAdapter(List<AJOffer> listOffers, onOfferClickListener offerClickListener) {
        // The adapter uses the caller's list itself, so edits to it appear once the caller
        // notifies the adapter.
        this.listOffers = listOffers;
        mOfferClickListener = offerClickListener;
    }

    @NonNull
    @Override
    public OfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_offer, parent, false);
        return new OfferViewHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
        holder.bind(listOffers.get(position), mOfferClickListener);
    }

    @Override
    public int getItemCount() {
        // The item count comes straight from the list's current size.
        return listOffers.size();
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder {

        private TextView offerTitleTV;

        public OfferViewHolder(View itemView) {
            super(itemView);
            offerTitleTV = itemView.findViewById(R.id.row_offer_title);
        }

        /**
         * Rebinding replaces the row's click listener, so after a holder is recycled a tap reports
         * the offer now shown in that row, not an earlier one.
         */
        public void bind(final AJOffer offer, final onOfferClickListener offerClickListener) {
            offerTitleTV.setText(offer.getOfferTitle());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    offerClickListener.onOfferClick(offer);
                }
            });
        }
    }

    public interface onOfferClickListener {
        void onOfferClick(AJOffer offer);
    }
}
