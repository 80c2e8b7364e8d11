/*
 * Builds one started Volley request queue when the app is created and hands requests to it.
 * deviceId is read from ANDROID_ID at the same moment, so it and the queue are unset before
 * onCreate runs.
 */
package com.fenvinix.medicalmobile;

import android.app.Application;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class MedicalMobileApplication extends Application {

    public static String deviceId;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(new HurlStack()));
        // start() launches the queue's dispatcher threads; requests added before this line would
        // not be sent.
        requestQueue.start();
    }

    public String getBaseUrl() {
        return getString(R.string.baseUrl);
    }

    public void addRequestToQueue(Request<?> request) {
        requestQueue.add(request);
    }
}
