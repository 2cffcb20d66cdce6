/*
 * One method that fills a dashboard card's views with a title and image.
 */
package com.melnolia.babycry.sound;

import com.melnolia.babycry.sound.databinding.DashboardItemBinding;

/**
 * Fills one dashboard card.
 */
public interface ItemBinding {
	void bind(DashboardItemBinding binding, String title, int imageId);
}
