/*
 * Holds one lazily created shared instance that keeps the application context and a visitor-mode
 * flag. `attach` stores the context first and then initializes the config, module and auth
 * managers in that order, since each `init` reads the stored context.
 */
package com.wh.authsdk;

import android.content.Context;

public class AuthApplication {
    private static volatile AuthApplication mIns = null;
    private static Context mApplication = null;


    public static AuthApplication getIns() {
        synchronized (AuthApplication.class) {
            if (mIns == null) {
                mIns = new AuthApplication();
            }
        }
        return mIns;
    }

    public void onCreate() {
        ConfigManager.getInstance().init(mApplication);
        ModuleManager.getInstance().init(mApplication);
        AuthSDK.getInstance().init(mApplication);
    }



    protected void attachBaseContext(Context application) {
        mApplication = application;
    }

    public static void  attach(Context context) {
        // Only the application context is kept, so no Activity is held in this static field.
        Logger.i("AuthSDK","attach");
        getIns().attachBaseContext(context.getApplicationContext());
        getIns().onCreate();
    }


    private boolean visitorMode = false;

    public static void setVS(boolean b){
        getIns().visitorMode = b;
    }
    public boolean isVs() {
        return visitorMode;
    }
}
