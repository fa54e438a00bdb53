/*
 * Static helpers used by the screens. None of them keeps state beyond what it reads from settings
 * or from system services.
 */
package com.dormerio.util;

import android.content.*;
import android.graphics.*;
import android.net.*;
import android.util.*;
import android.view.*;
import android.widget.*;

import com.dormerio.*;

import java.util.*;

public class Util {
    public static boolean isFinishedAllCourse(Context context) {
        return DBManager.SharedPrefrenceHelper.get(context).getBoolean("user_finished_all_course", false);
    }

    public static void log(Context context, String message, Throwable error) {
        // The log tag is the simple class name of the context passed in, e.g. the calling
        // activity's.
        Log.i(context.getClass().getSimpleName(), message, error);
    }

    public static boolean checkNetwork(Context context, boolean showToast) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as offline, and the toast appears only when showToast is true.
        boolean connected = info != null && info.isConnected();
        if (!connected && showToast)
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
        return connected;
    }

    public static Typeface getPrimaryTypeFace(Context context) {
        return Typeface.DEFAULT;
    }

    public static void animateView(View view) {
        // Starts the view half transparent and fades it to opaque over 200 ms.
        view.setAlpha(0.5f);
        view.animate().alpha(1).setDuration(200);
    }

    public static String getTimeFormat(int seconds) {
        // For example, 125 gives 02:05. Minutes are not capped, so 3600 gives 60:00.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
