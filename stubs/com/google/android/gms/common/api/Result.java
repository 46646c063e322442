// Stand-in for Google Play services' com.google.android.gms.common.api.Result (Play services are not served).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
