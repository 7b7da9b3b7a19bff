/* Stand-in for Google Play services (not available here): an API handle given to GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

public final class Api {
}
