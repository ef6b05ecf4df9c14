package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

/**
 * Stand-in for play-services-cast's CastRemoteDisplayLocalService (not served at a version that
 * fits): only the members that zzaa uses. It logs, keeps the callbacks and forgets the display.
 */
public abstract class CastRemoteDisplayLocalService extends Service {

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    WeakReference<Callbacks> zzepa = new WeakReference<Callbacks>(null);
    Object remoteDisplay;

    void zzdv(String message) {
        Log.d("CastRemoteDisplayLocalService", message);
    }

    static void access$11100(CastRemoteDisplayLocalService service, Object display) {
        service.remoteDisplay = display;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
