/*
 * Rebuilds the whole strip on each set call: one equal-width numbered cell per status, with the
 * current cell opaque and the others half transparent. A tap on a cell reports the cell view and
 * its index to the callback.
 */
package com.dormerio.custom;

import android.content.*;
import android.graphics.*;
import android.util.*;
import android.view.*;
import android.widget.*;

/** A cell a question: status 1 green, -1 red, else grey; the current one opaque. */
public class CustomProgress extends LinearLayout {
    public interface Callback {
        void onClick(View view, int index);
    }

    private Callback callback;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void set(int[] statuses, int current) {
        // The old cells are cleared first, so the strip always matches the length of the array
        // passed in.
        removeAllViews();
        for (int i = 0; i < statuses.length; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundColor(statuses[i] == 1 ? 0xFF81C784 : statuses[i] == -1 ? 0xFFE57373 : Color.LTGRAY);
            cell.setAlpha(i == current ? 1 : 0.5f);
            int index = i;
            // The callback is read only on a tap, so it must be set before any cell is tapped but
            // not before set is called.
            cell.setOnClickListener(v -> callback.onClick(v, index));
            // Zero width with weight 1 splits the row evenly; for example, three cells get a third
            // each.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
