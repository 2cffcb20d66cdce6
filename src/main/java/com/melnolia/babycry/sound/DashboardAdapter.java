/*
 * Adapter for the dashboard grid. It reads the card titles and images from resource arrays and
 * binds them through the activity's ItemBinding. The activity's class-name array sets the number
 * of cards. Each image's height is set from its laid-out width and the "W:H" ratio, and card
 * clicks go to the given listener.
 */
package com.melnolia.babycry.sound;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melnolia.babycry.sound.databinding.DashboardItemBinding;

/**
 * One card per entry of the activity's getClassNamesArray, in that order, with its title and
 * image; the image is kept at the width:height ratio given as "W:H".
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final DashboardActivity activity;
	private final ItemClickListener listener;
	private final String[] titles;
	private final int[] imageIds;
	private final int ratioWidth;
	private final int ratioHeight;

	public DashboardAdapter(DashboardActivity activity, ItemClickListener listener, String ratio) {
		this.activity = activity;
		this.listener = listener;
		Resources resources = activity.getResources();
		titles = resources.getStringArray(R.array.activity_000_titles);
		TypedArray images = resources.obtainTypedArray(R.array.activity_000_images);
		// The item count comes from the class-name array, not from the image array.
		imageIds = new int[activity.getClassNamesArray(activity).length];
		for (int i = 0; i < imageIds.length; i++) {
			// Past the end of the image array, getResourceId gives 0.
			imageIds[i] = images.getResourceId(i, 0);
		}
		images.recycle();
		// Expects exactly "W:H" with integers, e.g. "16:9" gives ratioWidth 16 and ratioHeight 9.
		String[] sides = ratio.split(":");
		ratioWidth = Integer.parseInt(sides[0]);
		ratioHeight = Integer.parseInt(sides[1]);
		// Ids are the positions (see getItemId), which stay stable because the arrays never
		// change.
		setHasStableIds(true);
	}

	@Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent);
		// The image height follows its width once the grid has laid it out.
		binding.itemImage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Integer math: a 320 px wide image at 16:9 gets 320 * 9 / 16 = 180 px.
			int height = (right - left) * ratioHeight / ratioWidth;
			// Once the height matches, the next layout pass changes nothing, which stops the
			// listener from requesting layout forever.
			if (view.getLayoutParams().height != height) {
				view.getLayoutParams().height = height;
				// Posted, so the new layout request comes after the current layout pass has
				// finished.
				view.post(view::requestLayout);
			}
		});
		return new ItemViewHolder(binding, listener);
	}

	@Override public void onBindViewHolder(ItemViewHolder holder, int position) {
		// The activity is the ItemBindingListener, so the subclass picks how a card is filled.
		activity.getItemBindingUtils().bind((DashboardItemBinding)holder.binding, titles[position], imageIds[position]);
	}

	@Override public int getItemCount() {
		return imageIds.length;
	}

	@Override public long getItemId(int position) {
		return position;
	}
}
