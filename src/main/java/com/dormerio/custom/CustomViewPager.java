package com.dormerio.custom;

import android.content.*;
import android.util.*;

import androidx.viewpager.widget.*;

/** The quiz's pager, one page a question. */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
