/*
 * Launches QuizActivity under Robolectric with extras taken from JVM system properties, then
 * prints what its screen shows. It first calls QuizActivityTest's setUp and afterwards uses that
 * class's static ctx. After QuizActivityTest.sleep(3000), it prints the visible texts of the
 * activity and of the latest dialog, then the latest toast and the next started activity.
 */
package com.dormerio;

import android.content.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The start (see README): the host's part, QuizActivity with the -D extras, then what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        new QuizActivityTest().setUp();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. commit
        // writes synchronously, so session_id is gone before the activity is built.
        if (Boolean.getBoolean("signed_out"))
            com.dormerio.util.DBManager.SharedPrefrenceHelper.get(QuizActivityTest.ctx).edit().remove("session_id").commit();
        Intent intent = new Intent(QuizActivityTest.ctx, QuizActivity.class);
        // Integer.getInteger gives null for an absent or non-numeric property, so that extra is
        // left out; -Dquiz_id=7 puts the int extra quiz_id=7.
        for (String extra : new String[]{"mode", "quiz_id", "course_id", "level_id"})
            if (Integer.getInteger(extra) != null)
                intent.putExtra(extra, (int) Integer.getInteger(extra));
        if (Long.getLong("finished_quiz_id") != null)
            intent.putExtra("finished_quiz_id", (long) Long.getLong("finished_quiz_id"));
        // setup() runs the activity through create, start and resume.
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        QuizActivityTest.sleep(3000);
        print(activity.getWindow().getDecorView());
        if (ShadowDialog.getLatestDialog() != null)
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nstarted: " + Shadows.shadowOf(activity).getNextStartedActivity());
    }

    static void print(View view) {
        // This is a depth-first walk, so any TextView subclass, such as a Button, is printed too.
        // isShown also requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
