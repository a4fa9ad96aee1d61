// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.LocalGamesService;

/**
 * A connection to the games service. connect signs the local player in; the outcome reaches the
 * callbacks on the main thread after connect returns: onConnected, or onConnectionFailed with
 * the error code a test set through LocalGamesService.failConnections.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        /**
         * The client runs its callbacks on the main thread, so it needs nothing from the context.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * The games API is the only one this stand-in serves, and its options change nothing
         * here.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * The local player grants every scope, so scopes are not recorded.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListener);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private boolean connecting;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing while connected or while an attempt is under way.
     */
    public void connect(int signInMode) {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before the attempt finished
                }
                connecting = false;
                int errorCode = LocalGamesService.connectionError();
                if (errorCode != ConnectionResult.SUCCESS) {
                    failedListener.onConnectionFailed(new ConnectionResult(errorCode));
                } else {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
