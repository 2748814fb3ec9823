package com.garnerex.estudio;

import android.app.Application;

/**
 * The app: hands NetworkUtils the application context when it starts.
 */
public class EstudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
    }
}
