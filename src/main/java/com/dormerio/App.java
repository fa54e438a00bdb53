package com.dormerio;

import android.app.*;

import com.dormerio.util.*;

/** Opens the database before any screen starts. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.open(this);
    }
}
