package tech.telbebex.livechat.app.api

/**
 * API抛出异常事件
 */
class ApiExceptionEvent(
    val e: ApiException
)
