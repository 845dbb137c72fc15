// Stand-in for PlayHaven's purchase record (the marketing service can't be had here): the fields
// a purchase tracking request reports.
package com.playhaven.android.data;

public class Purchase
{
    public enum Result
    {
        Bought, Cancelled, Error
    }

    private String mSku;
    private String mPrice;
    private String mStore;
    private String mPayload;
    private String mOrderId;
    private int mQuantity;
    private Result mResult;

    public void setSKU(String sku)
    {
        mSku = sku;
    }

    public void setPrice(String price)
    {
        mPrice = price;
    }

    public void setStore(String store)
    {
        mStore = store;
    }

    public void setPayload(String payload)
    {
        mPayload = payload;
    }

    public void setOrderId(String orderId)
    {
        mOrderId = orderId;
    }

    public void setQuantity(int quantity)
    {
        mQuantity = quantity;
    }

    public void setResult(Result result)
    {
        mResult = result;
    }

    @Override
    public String toString()
    {
        return "sku=" + mSku + " price=" + mPrice + " store=" + mStore + " payload=" + mPayload
                + " orderId=" + mOrderId + " quantity=" + mQuantity + " result=" + mResult;
    }
}
