/*
 * Shows one text view holding the title of the lesson whose id arrives as the course_id extra.
 * When no such row exists, getCourse returns null and the view stays empty.
 */
package com.dormerio;

import android.os.*;
import android.widget.*;

import androidx.appcompat.app.*;

import com.dormerio.structure.*;
import com.dormerio.util.*;

/** The course screen: the course_id's title, if any. */
public class MainActivityCourse extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        Course course = DBManager.getCourse(getIntent().getIntExtra("course_id", -1));
        if (course != null)
            title.setText(course.getTitle());
        setContentView(title);
    }
}
