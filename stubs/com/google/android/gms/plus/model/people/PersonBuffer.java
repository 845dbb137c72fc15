// Stand-in for Google Play services' PersonBuffer (the service can't be had here).
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PersonBuffer extends DataBuffer<Person>
{
    public PersonBuffer(List<Person> people)
    {
        super(people);
    }
}
