/*
 * An IOException subtype for API failures, offering the four usual message and cause constructor
 * forms.
 */
package tech.telbebex.livechat.app.api

import java.io.IOException

/**
 * API异常
 */
class ApiException : IOException {
    constructor()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
