/*
 * A Runnable that calls a named JavaScript function in a web view with one string argument and
 * hands the evaluation result to an optional callback.
 */
package app.welcome

import org.json.JSONObject

/**
 * 这是一个Java回调JS代码的执行器容器
 */
class JsEvaluator(
    private val webView: JsBridge2,
    /**
     * 函数名称
     */
    private val functionName: String,
    /**
     * 参数
     */
    private val argument: String,
    /**
     * 执行完成之后，js的回调
     */
    private val callback: ((String) -> Unit)?,
) : Runnable {
    override fun run() {
        // JSONObject.quote turns the argument into a quoted, escaped JS string, so function x with
        // argument hi runs x("hi").
        webView.webView.evaluateJavascript("javascript: $functionName(${JSONObject.quote(argument)});") {
            callback?.invoke(it)
        }
    }
}
