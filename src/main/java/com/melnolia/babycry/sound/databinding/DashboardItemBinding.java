package com.melnolia.babycry.sound.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.babycry.sound.R;

/**
 * Binding of the dashboard_item layout, written by hand in place of the data binding compiler's.
 * The layout has no variables or expressions, so there is nothing to bind.
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		itemRoot = (CardView)root;
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}

	/** Inflates a card for parent, without attaching it. */
	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
		return new DashboardItemBinding(null, inflater.inflate(R.layout.dashboard_item, parent, false));
	}

	@Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override public boolean setVariable(int variableId, Object value) {
		return false;
	}

	@Override protected void executeBindings() {
	}

	@Override public void invalidateAll() {
	}

	@Override public boolean hasPendingBindings() {
		return false;
	}
}
