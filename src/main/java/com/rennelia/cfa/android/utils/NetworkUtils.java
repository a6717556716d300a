package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennelia.cfa.android.server.interfaces.ServerDelegate;

/**
 * Checks for a network and for a working connection to the internet.
 */
public class NetworkUtils {

    /**
     * True when the device has an active network that is connected. Says nothing about whether
     * the internet can be reached through it.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Checks the network, then the live connector's generate204, and switches the app to online
     * or offline mode to match (DataStore's listeners hear of a change, so AtomUpdater sends the
     * queued changes when the app comes back online). The delegate is then called on the main
     * thread: onSuccess when online, onFailure("") when not.
     */
    public static void updateActiveInternetConnection(final Context context, final ServerDelegate<Void> delegate) {
        if (!isNetworkAvailable(context)) {
            setResult(context, false, delegate);
            return;
        }
        DataStore.getLiveServerConnector().generate204(context, new ServerDelegate<Void>() {
            @Override
            public void onSuccess(Void object) {
                setResult(context, true, delegate);
            }

            @Override
            public void onFailure(String errorString) {
                setResult(context, false, delegate);
            }
        }, false);
    }

    private static void setResult(final Context context, final boolean online, final ServerDelegate<Void> delegate) {
        Runnable result = new Runnable() {
            @Override
            public void run() {
                DataStore.setNoNetworkOrServerError(!online);
                DataStore.setOnlineMode(online, context);
                if (online) {
                    delegate.onSuccess(null);
                } else {
                    delegate.onFailure("");
                }
            }
        };
        MiscUtils.runOnMainThread(result);
    }
}
