/*
 * Pairs an outcome code with a message, and any code with a non-negative value counts as success.
 */
package com.galvivo.ui.cache

data class Result (
        var code: Code = Code.Success,
) {

    /**
     * This lies outside the primary constructor, so data-class equals and hashCode compare only
     * code.
     */
    var message: String = code.name


    constructor( code: Code, message: String? ) : this( code = code ) {
        // A null or blank message falls back to the code name, so Result(Timeout, " ") gets
        // "Timeout".
        this.message = message?.takeIf { it.isNotBlank() } ?: code.name
    }


    fun isSuccess() : Boolean {
        return this.code.value >= 0
    }
    fun isFailure() : Boolean {
        return ! isSuccess()
    }

    override fun toString(): String {
        return "Result(code=$code, message=$message)"
    }


    enum class Code( val value: Int ) {
        Success ( 0 ),
        Failed ( -100 ),
        InvalidParameters( -101 ),
        DecryptionFailed( -102 ),
        Canceled ( -200 ),
        Timeout( -300 ),
        Unknown( -9999 ),
    }



}
