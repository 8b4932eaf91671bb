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
        // IAP
        IAPV4CancelPayment(-3001),
        IAPV4NothingToRestore(-3003),
        IAPV4ProductNotExist(-3004),
        // Hub
        SocialHIVENotSignedIn(-5002),
        // Promotion
        PromotionNoContents(-6001),
        MatchMakingNotRequested(-6002),
        // authweb
        HivePictureFailed(-7001),
    }
}
