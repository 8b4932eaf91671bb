package com.galvivo.push

/** Names under which the push settings and ids are kept in Property. */
object PushKeys {
    /** The ADM registration id of this device. */
    const val REGID_AMAZON = "push_regid_amazon"

    /** The action of the app's push receiver; without it no push is broadcast. */
    const val BROADCAST_ACTION = "push_broadcast_action"

    /** "false" holds remote pushes back; unset counts as "true". */
    const val REMOTE_PUSH_OPERATION = "push_remote_push_operation"
}
