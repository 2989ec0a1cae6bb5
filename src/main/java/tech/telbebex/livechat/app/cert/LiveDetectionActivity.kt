package tech.telbebex.livechat.app.cert

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 活体认证页面: JsBridge2.liveDetection 传入 extra "token"
 */
class LiveDetectionActivity : AppCompatActivity() {
    var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("token")
    }
}
