// Stand-in for Google Play services' com.google.android.gms.common.api.Result: the type of a
// result handed to a ResultCallback.
package com.google.android.gms.common.api;

public interface Result {
}
