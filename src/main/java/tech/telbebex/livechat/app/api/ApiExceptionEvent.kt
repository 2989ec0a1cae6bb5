package tech.telbebex.livechat.app.api

/**
 * API抛出异常事件
 */
class ApiExceptionEvent(
    e: ApiException
)
