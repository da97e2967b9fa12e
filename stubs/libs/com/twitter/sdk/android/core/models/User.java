// Stand-in for the Twitter kit (com.twitter.sdk.android, not served by any registry here). It never signs in.
package com.twitter.sdk.android.core.models;

/** A Twitter user as the API returns it. */
public class User {
}
