/*
 * A ViewPager with only the XML-inflation constructor, adding no behavior.
 */
package com.dormerio.custom;

import android.content.*;
import android.util.*;

import androidx.viewpager.widget.*;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
