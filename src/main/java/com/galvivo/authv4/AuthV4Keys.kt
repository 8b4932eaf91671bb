package com.galvivo.authv4

/** Property keys of the signed-in session that the sign-in page hands over. */
object AuthV4Keys {
    const val HIVE_UID = "HIVE_UID"
    const val HIVE_SESSION = "HIVE_SESSION"
    const val HIVE_MEMBER_SESSION = "HIVE_MEMBER_SESSION"
    const val HIVE_PROFILE_NAME = "HIVE_PROFILE_NAME"
    const val HIVE_PROFILE_IMG = "HIVE_PROFILE_IMG"
}
