// Stand-in for Supersonic's placement model (the ad service can't be had here): a placement and
// the reward a watched video gives.
package com.supersonic.mediationsdk.model;

public class Placement
{
    private final int mId;
    private final String mName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(int id, String name, String rewardName, int rewardAmount)
    {
        mId = id;
        mName = name;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getRewardName()
    {
        return mRewardName;
    }

    public int getRewardAmount()
    {
        return mRewardAmount;
    }

    @Override
    public String toString()
    {
        return "placement " + mId + " '" + mName + "' reward " + mRewardAmount + " " + mRewardName;
    }
}
