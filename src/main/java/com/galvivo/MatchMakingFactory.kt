package com.galvivo

import com.galvivo.module.interfaces.HiveMatchMaking

/** The matchmaking module's class: the app holds it only when it ships the matchmaking library. */
private const val MATCHMAKING_MODULE = "com.galvivo.matchmaking.MatchMakingImpl"

/**
 * Makes the matchmaking module, or answers null when the app ships without it.
 */
fun createMatchMaking(): HiveMatchMaking? = try {
    Class.forName(MATCHMAKING_MODULE).getDeclaredConstructor().newInstance() as HiveMatchMaking
} catch (e: ClassNotFoundException) {
    null
}
