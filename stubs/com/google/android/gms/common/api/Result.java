// Stand-in for Google Play services' Result (the service can't be had here): what a call answers.
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
