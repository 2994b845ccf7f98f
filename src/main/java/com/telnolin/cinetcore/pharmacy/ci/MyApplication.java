/*
 * Enables multidex for the app by installing it as soon as the base context is attached.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
