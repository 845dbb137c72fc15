// Stand-in for PlayHaven's purchase tracking request (the marketing service can't be had here):
// reports a purchase; it is logged as it would be sent.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest
{
    private final Purchase mPurchase;

    public PurchaseTrackingRequest(Purchase purchase)
    {
        mPurchase = purchase;
    }

    public void send(Context context)
    {
        PlayHaven.send(context, "purchase tracking request " + mPurchase);
    }
}
