// Stand-in for Supersonic's rewarded video mediation agent (the ad service and its networks can't
// be had here): it initialises from the app key, user id and ad network configuration, reports
// availability (a video is available once AdColony is configured), plays a video through the
// listener's callbacks on the caller's thread, and writes its log through SupersonicLoggerManager.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.supersonic.adapters.adcolony.AdColonyConfig;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger.SupersonicTag;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic
{
    private static final int ERROR_INIT_FAILED = 1;
    // The placement and its reward are set up on the service's dashboard, which can't be had.
    private static final Placement DEFAULT_PLACEMENT = new Placement(0, "DefaultRewardedVideo", "Virtual Item", 1);

    private RewardedVideoListener mListener;
    private boolean mAvailable;

    Supersonic()
    {
    }

    public void setRewardedVideoListener(RewardedVideoListener listener)
    {
        mListener = listener;
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId)
    {
        log(SupersonicTag.API, "initRewardedVideo appKey:" + appKey + " userId:" + userId + " language:" + SupersonicConfig.getConfigObj().getLanguage(), 1);
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userId))
        {
            SupersonicError error = new SupersonicError(ERROR_INIT_FAILED, "Init Fail - appKey or userId is empty");
            log(SupersonicTag.CALLBACK, "onRewardedVideoInitFail " + error.getErrorMessage(), 3);
            mListener.onRewardedVideoInitFail(error);
            return;
        }
        mListener.onRewardedVideoInitSuccess();
        AdColonyConfig adColony = AdColonyConfig.getConfigObj();
        mAvailable = adColony.isConfigured();
        log(SupersonicTag.CALLBACK, adColony + (mAvailable ? ": video available" : ": no ad network configured, no video available"), mAvailable ? 1 : 2);
        mListener.onVideoAvailabilityChanged(mAvailable);
    }

    public void showRewardedVideo()
    {
        if (!mAvailable)
        {
            log(SupersonicTag.API, "showRewardedVideo: no video available", 2);
            return;
        }
        log(SupersonicTag.API, "showRewardedVideo " + DEFAULT_PLACEMENT, 1);
        mListener.onRewardedVideoAdOpened();
        mListener.onVideoStart();
        mListener.onVideoEnd();
        mListener.onRewardedVideoAdRewarded(DEFAULT_PLACEMENT);
        mListener.onRewardedVideoAdClosed();
    }

    public void onPause(Activity activity)
    {
        log(SupersonicTag.API, "onPause", 0);
    }

    public void onResume(Activity activity)
    {
        log(SupersonicTag.API, "onResume", 0);
    }

    private static void log(SupersonicTag tag, String message, int level)
    {
        SupersonicLoggerManager.getLogger().log(tag, message, level);
    }
}
