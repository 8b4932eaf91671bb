/*
 * Plain stand-in for the legacy Play services API token (com.google.android.gms.common.api.Api):
 * the type of Games.API, which the client builder takes and needs nothing of.
 */
package com.google.android.gms.common.api;

public final class Api {
}
