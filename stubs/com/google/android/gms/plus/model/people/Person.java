// Stand-in for Google Play services' Person (the service can't be had here).
package com.google.android.gms.plus.model.people;

public final class Person
{
    private final String mId;

    public Person(String id)
    {
        mId = id;
    }

    public String getId()
    {
        return mId;
    }
}
