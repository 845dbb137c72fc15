// Stand-in for Google Play services' People API (the service can't be had here): pages through the
// people GamesService keeps as visible to the signed-in account, PAGE_SIZE at a time.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class People
{
    public interface LoadPeopleResult extends Result
    {
        PersonBuffer getPersonBuffer();

        /** Null on the last page. */
        String getNextPageToken();

        void release();
    }

    private static final int PAGE_SIZE = 2;

    /** A null token asks for the first page; a token this service did not give fails. */
    public PendingResult loadVisible(GoogleApiClient client, String pageToken)
    {
        List<String> ids = GamesService.people.get(client.requireAccount(Plus.API));
        if (ids == null)
        {
            ids = Collections.emptyList();
        }
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, ids.size());
        List<Person> page = new ArrayList<Person>();
        for (String id : ids.subList(from, to))
        {
            page.add(new Person(id));
        }
        final PersonBuffer buffer = new PersonBuffer(page);
        final String next = to < ids.size() ? String.valueOf(to) : null;
        return new PendingResult(new LoadPeopleResult()
        {
            @Override
            public Status getStatus()
            {
                return new Status(0); // success
            }

            @Override
            public PersonBuffer getPersonBuffer()
            {
                return buffer;
            }

            @Override
            public String getNextPageToken()
            {
                return next;
            }

            @Override
            public void release()
            {
                buffer.release();
            }
        });
    }
}
