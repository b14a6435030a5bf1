/*
 * Application subclass that initializes the DuoYou SDK once at app start, before any activity or
 * plugin uses DyApiImpl.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Application;

import com.duoyou.gamesdk.openapi.DyApiImpl;

public class DyGameApplication extends Application {
    public DyGameApplication() {}

    @Override
    public void onCreate() {
        super.onCreate();
        //SDK初始化
        DyApiImpl.getDyApi().init(this);
    }

    public DyGameApplication(int i) {}
}
