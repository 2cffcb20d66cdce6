/*
 * Fills a card by setting its title text and loading the image resource into its image view with
 * Glide.
 */
package com.melnolia.babycry.sound;

import com.bumptech.glide.Glide;
import com.melnolia.babycry.sound.databinding.DashboardItemBinding;

public class ItemBindingUtils implements ItemBinding {
	@Override public void bind(DashboardItemBinding binding, String title, int imageId) {
		binding.itemTitle.setText(title);
		Glide.with(binding.itemImage.getContext()).load(imageId).into(binding.itemImage);
	}
}
