// Stand-in for Google Play services' GoogleApiClient (the service can't be had here): connects by
// signing in the device's first Google account (AccountManager, type "com.google"); with none, the
// connection fails with SIGN_IN_REQUIRED and a screen to add an account. Results arrive on the main
// thread, as the service's do.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.HashSet;
import java.util.Set;

public final class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final GoogleApiClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            mClient = new GoogleApiClient(context, callbacks, failedListener);
        }

        public Builder addApi(Api api)
        {
            mClient.mApis.add(api);
            return this;
        }

        public GoogleApiClient build()
        {
            return mClient;
        }
    }

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Set<Api> mApis = new HashSet<Api>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting = false;
    private String mAccountName = null;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect()
    {
        if (mConnecting || isConnected())
        {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                finishConnect();
            }
        });
    }

    private void finishConnect()
    {
        // A disconnect while connecting cancels the connection.
        if (!mConnecting)
        {
            return;
        }
        mConnecting = false;
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0)
        {
            Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { GOOGLE_ACCOUNT_TYPE });
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
            return;
        }
        mAccountName = accounts[0].name;
        Bundle hint = null;
        // An invitation accepted from a notification is handed to the next games connection.
        if (GamesService.invitationId != null && mApis.contains(Games.API))
        {
            hint = new Bundle();
            hint.putString(Multiplayer.EXTRA_INVITATION, GamesService.invitationId);
            GamesService.invitationId = null;
        }
        mCallbacks.onConnected(hint);
    }

    public void disconnect()
    {
        mConnecting = false;
        mAccountName = null;
    }

    public void reconnect()
    {
        disconnect();
        connect();
    }

    public boolean isConnected()
    {
        return mAccountName != null;
    }

    /**
     * The stand-in's own: how its APIs learn the signed-in account. Fails as the service does on a
     * client that is not connected or was not built with the API.
     */
    public String requireAccount(Api api)
    {
        if (!isConnected())
        {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!mApis.contains(api))
        {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use " + api);
        }
        return mAccountName;
    }
}
