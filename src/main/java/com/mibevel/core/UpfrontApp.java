/*
 * Application subclass whose onCreate only calls the superclass, adding no app-wide setup.
 */
package com.mibevel.core;

import android.app.Application;

public class UpfrontApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
