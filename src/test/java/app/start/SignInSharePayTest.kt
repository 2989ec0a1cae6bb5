/*
 * Drives sign-in, share and pay from the home page, and answers in the external apps' place.
 * pageAnswer polls the last JavaScript the WebView ran until it calls a given function.
 * weChatAnswers builds a WeChat response bundle and sends it through the SDK's MMessageActV2
 * channel. It then takes the intent that channel started and restarts it with the token extra.
 * Tests that depend on server options set them before home() loads the page. The pay test
 * registers an EventBus subscriber to count payment notices.
 */
package app.start

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.telephony.TelephonyManager
import android.webkit.WebView
import app.pay.PayNotificationEvent
import app.social.WeChatShareHelper
import app.start.AppHost.waitUntil
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.wechat.AccessTokenResponse
import tech.telbebex.livechat.app.api.wechat.UserInfo
import tech.telbebex.livechat.app.api.wechat.WeChatApi
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.js.ShareRequest
import java.io.File

/** Sign-in, share and pay from the home page, the page's part played through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SignInSharePayTest {
    @After
    fun endApp() = AppHost.end()

    private val server get() = AppHost.server

    /**
     * Each call runs the app to its home screen and returns that screen's WebView.
     */
    private fun home(): WebView = AppHost.webView(AppHost.runToHome())

    /** Waits for the page's function [fn] to be called and returns its JSON-quoted argument. */
    private fun pageAnswer(web: WebView, fn: String): String {
        var js = ""
        // js is reassigned on every poll, so once the wait ends it holds the matching call; only
        // the newest evaluated script is ever seen, so an earlier call can be missed if another
        // follows it.
        waitUntil("the page's $fn") { js = shadowOf(web).lastEvaluatedJavascript ?: ""; js.startsWith("javascript: $fn(") }
        // For example, javascript: mobFailed("-1 no operator network"); gives "-1 no operator
        // network" with its quotes, which is what the quick login test compares.
        return js.removePrefix("javascript: $fn(").removeSuffix(");")
    }

    /** Plays WeChat's part: sends [resp] to the app's result screen [screen] as the WeChat app does. */
    private fun weChatAnswers(resp: BaseResp, screen: String = "WXEntryActivity") {
        // The response writes its fields into the bundle that WeChat would deliver.
        val bundle = Bundle().also { resp.toBundle(it) }
        AppHost.onMain {
            MMessageActV2.send(AppHost.app, MMessageActV2.Args().apply {
                targetPkgName = AppHost.app.packageName
                // Points at the app's wxapi screen, e.g. <package>.wxapi.WXEntryActivity for
                // sign-in and share results, or WXPayEntryActivity for pay.
                targetClassName = AppHost.app.packageName + ".wxapi." + screen
                token = "com.tencent.mm.openapi.token"
                content = "weixin://sendresp?appid="
                this.bundle = bundle
            })
        }
        // WeChat's own intents also carry its token under the key that the SDK checks.
        val intent = shadowOf(AppHost.app).nextStartedActivity
        // The intent the SDK sent is read back from the app shadow and started through AppHost
        // with the token extra added.
        AppHost.start(intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token"))
    }

    /**
     * Names of the page functions the bridge calls back for each outcome of mobVerify; the tests
     * below wait for mobFailed.
     */
    private val mob = """{"onComplete":"mobOk","onFailure":"mobFailed","onCancel":"mobCancelled"}"""

    @Test
    fun mobOneClickLoginAnswersThePageThroughTheSdkCore() {
        // The server's mob login option is set before the home page loads.
        server.mobLogin = true
        val web = home()
        AppHost.callPage(web, "qtJs", "mobVerify", mob)
        // No operator network: the in-tree core's config step fails and the page hears why.
        assertTrue(pageAnswer(web, "mobFailed").contains("code=6119"))
    }

    @Test
    fun quickLoginAnswersThePageThroughTheOperatorStrategy() {
        server.quickLogin = true
        val telephony = AppHost.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSimOperator("46000")
        val web = home()
        AppHost.callPage(web, "qtJs", "mobVerify", mob)
        // CMCC goes through its SDK strategy, which cannot reach the operator here.
        assertEquals("\"-1 no operator network\"", pageAnswer(web, "mobFailed"))
    }

    @Test
    fun weChatSignInTurnsTheCodeIntoTheUserForThePage() {
        val web = home()
        // Replaces the WeChat HTTP API: the code "refused" gets an empty access token, and any
        // other code c gets token-c, openid-c and the nickname nick-openid-c that the first wait
        // looks for.
        ApiProvider.wechatApi = object : WeChatApi {
            override suspend fun GetAccessToken(appid: String, secret: String, code: String) =
                AccessTokenResponse(if (code == "refused") "" else "token-$code", "openid-$code", "")

            override suspend fun GetUserInfo(accessToken: String, openid: String) =
                UserInfo(openid, "nick-$openid", "1", "", "", "", "union-$openid")
        }
        AppHost.callPage(web, "qtJs", "signInByWx", "wxDone")
        // The WeChat app is not installed here, so the request does not go out.
        assertTrue(pageAnswer(web, "wxDone").contains("请先安装微信"))
        // A response still arrives at WXEntryActivity even though no request went out; code c1 is
        // expected to reach the page as user nick-openid-c1.
        weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c1" })
        waitUntil("the user") { shadowOf(web).lastEvaluatedJavascript.contains("nick-openid-c1") }
        weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertTrue(pageAnswer(web, "wxDone").contains("取消微信登录"))
        // The code "refused" gets an empty access token from the API above, and the page is
        // expected to hear 微信登录失败.
        weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "refused" })
        waitUntil("the failure") { shadowOf(web).lastEvaluatedJavascript.contains("微信登录失败") }
    }

    @Test
    fun qqSignInHearsThatQqIsMissing() {
        val web = home()
        AppHost.callPage(web, "qtJs", "signInByQQ", "qqDone")
        assertTrue(pageAnswer(web, "qqDone").contains("QQ is not installed"))
    }

    @Test
    fun shareGoesToQqOrWeChatByType() {
        val web = home()
        // A type 1 share goes to QQ, which shows the QQ failure toast here; the type 3 share below
        // goes to WeChat.
        AppHost.callPage(web, "qtJs", "share", """{"type":1,"title":"t","url":"https://a.example/","onComplete":"shared","onCancel":"kept"}""")
        waitUntil("the QQ toast") { ShadowToast.getTextOfLatestToast() == "QQ分享失败" }
        val thumb = File(AppHost.app.cacheDir, "thumb.png")
        thumb.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppHost.callPage(web, "qtJs", "share", """{"type":3,"title":"t","image":"file://$thumb","url":"https://a.example/","onComplete":"shared","onCancel":"kept"}""")
        weChatAnswers(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        // ERR_OK is expected to call the request's onComplete function, shared, and
        // ERR_USER_CANCEL its onCancel function, kept.
        pageAnswer(web, "shared")
        weChatAnswers(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        pageAnswer(web, "kept")
        // A share without an image goes out without a thumbnail.
        val req = WeChatShareHelper().createRequest(SendMessageToWX.Req.WXSceneSession, ShareRequest(type = 3, url = "https://a.example/"))
        assertNull((req as SendMessageToWX.Req).message.thumbData)
    }

    /**
     * Counts PayNotificationEvent posts on the default EventBus; paid is volatile because
     * waitUntil reads it while the event may be posted from another thread.
     */
    class PaySubscriber {
        @Volatile var paid = 0

        @Subscribe
        fun onPay(event: PayNotificationEvent) {
            paid++
        }
    }

    @Test
    fun payGoesToWeChatOrThePayPageByPayType() {
        val web = home()
        // Builds the order reply that the page hands to pay: payType picks the route and data is
        // its payload, e.g. order(15, url) embeds a pay page url.
        val order = { payType: Int, data: String -> """{"code":0,"data":{"tradeNo":"T1","channelType":1,"payType":$payType,"partner":1,"data":$data}}""" }
        // payType 15 must open the in-app pay page titled 充值 at the given url.
        AppHost.callPage(web, "qtJs", "pay", order(15, """{"url":"${server.url()}pay/T1"}"""))
        waitUntil("the pay page") { AppHost.resumed() is WebViewActivity && AppHost.resumed()!!.intent.getStringExtra("title") == "充值" }
        assertEquals(server.url() + "pay/T1", AppHost.resumed()!!.intent.getStringExtra("url"))

        val subscriber = PaySubscriber().also { EventBus.getDefault().register(it) }
        // payType 13 carries WeChat app pay fields and payType 14 carries a mini program userName
        // and path.
        AppHost.callPage(web, "qtJs", "pay", order(13,
            """{"appId":"wx1","partnerId":"p","prepayId":"pp","nonceStr":"n","timestamp":"1","packageValue":"Sign=WXPay","sign":"s"}"""))
        AppHost.callPage(web, "qtJs", "pay", order(14, """{"userName":"gh_1","path":"pay?trade=T1"}"""))
        AppHost.step()
        // After one step, the check passes if no toast was shown or if the latest toast is not
        // 支付失败.
        assertTrue(ShadowToast.shownToastCount() == 0 || ShadowToast.getTextOfLatestToast() != "支付失败")
        // A successful PayResp delivered to WXPayEntryActivity must post a PayNotificationEvent.
        weChatAnswers(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK; prepayId = "pp" }, "WXPayEntryActivity")
        waitUntil("the pay notice") { subscriber.paid == 1 }
        // Unregistering keeps this subscriber from counting events in later tests, which share the
        // default bus.
        EventBus.getDefault().unregister(subscriber)
    }
}
