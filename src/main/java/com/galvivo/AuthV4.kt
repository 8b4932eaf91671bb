package com.galvivo

/** The sign-in API's names that its screens and callers share. */
object AuthV4 {

    const val TAG = "AuthV4"

    enum class ProviderType { HIVE }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }
}
