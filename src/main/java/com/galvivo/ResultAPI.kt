package com.galvivo

/**
 * The result of an SDK call: a numeric error code (0 for success), its kind and a message.
 */
class ResultAPI(val errorCode: Int, val code: Code, val errorMessage: String?) {

    /** The same text as [errorMessage]. */
    val message: String?
        get() = errorMessage

    val isSuccess: Boolean
        get() = code == Code.Success

    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code(${code.value}), message=$errorMessage)"

    enum class Code(val value: Int) {
        Success(0),
        CommonLibraryMissing(-1013),
        SocialHIVESocialDialogClosed(-5001),
        // authweb
        HivePictureFailed(-6001),
    }
}
