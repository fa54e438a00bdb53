/*
 * Opens the app's SQLite database once, when the application process starts, before any screen.
 */
package com.dormerio;

import android.app.*;

import com.dormerio.util.*;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.open(this);
    }
}
