/*
 * Plain stand-in for the legacy Play services sign-in scope (com.google.android.gms.common.api.
 * Scope): the type of Games.SCOPE_GAMES, which the client builder takes and needs nothing of.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
