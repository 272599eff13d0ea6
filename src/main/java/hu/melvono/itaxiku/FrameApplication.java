/*
 * Application class whose startup does only the platform's default work.
 */
package hu.melvono.itaxiku;

import android.app.Application;

public class FrameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
