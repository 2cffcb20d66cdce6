/*
 * Holds a card's data binding and sends taps on the card's root view to the click listener.
 */
package com.melnolia.babycry.sound;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public ItemViewHolder(ViewDataBinding binding, final ItemClickListener listener) {
		super(binding.getRoot());
		this.binding = binding;
		// Passes this holder as well, so the listener can read its position or binding.
		itemView.setOnClickListener(view -> listener.onItemClick(view, this));
	}
}
