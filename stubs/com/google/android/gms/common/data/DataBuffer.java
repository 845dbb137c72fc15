// Stand-in for Google Play services' data buffers (the service can't be had here): the entries of
// an answer, unusable once released.
package com.google.android.gms.common.data;

import java.util.List;

public class DataBuffer<T>
{
    private List<T> mEntries;

    public DataBuffer(List<T> entries)
    {
        mEntries = entries;
    }

    public int getCount()
    {
        return mEntries == null ? 0 : mEntries.size();
    }

    public T get(int position)
    {
        if (mEntries == null)
        {
            throw new IllegalStateException("buffer was released");
        }
        return mEntries.get(position);
    }

    public void release()
    {
        mEntries = null;
    }
}
