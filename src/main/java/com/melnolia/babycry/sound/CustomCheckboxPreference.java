/*
 * Check box preference that lets its title wrap onto several lines by turning off single-line mode
 * on the standard title view each time the row is bound.
 */
package com.melnolia.babycry.sound;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A check box preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The null check skips layouts that have no view with the standard title id.
        final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (null != titleView) {
            // This runs after super has bound the row, so it overrides any single-line setting
            // made there.
            titleView.setSingleLine(false);
        }
    }
}
