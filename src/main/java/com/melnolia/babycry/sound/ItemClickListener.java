/*
 * Callback for a tap on a dashboard card.
 */
package com.melnolia.babycry.sound;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
