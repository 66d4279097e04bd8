// Stand-in for the publisher's exit-page ad service (not to be had): it runs and shows nothing.
package com.android.support.exitpage.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
