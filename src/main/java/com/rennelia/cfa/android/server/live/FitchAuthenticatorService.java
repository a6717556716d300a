/*
 * Bound service that gives the system the binder of a new FitchAccountAuthenticator, created for
 * each bind.
 */
package com.rennelia.cfa.android.server.live;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FitchAuthenticatorService extends Service {
    public FitchAuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        FitchAccountAuthenticator authenticator = new FitchAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
