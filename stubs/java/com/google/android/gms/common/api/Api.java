/*
 * Stand-in for Play services' client API token (see README): the served play-services-base talks
 * only to the Play services app, which Robolectric lacks. It names an API that a GoogleApiClient
 * is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
