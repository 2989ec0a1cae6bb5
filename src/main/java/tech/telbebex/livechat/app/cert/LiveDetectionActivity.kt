/*
 * Runs a face liveness check. onCreate reads the "token" extra, starts a worker thread, and
 * creates a FaceLiveActionManager that holds the token and reports to this activity. It then waits
 * for the preview surface. surfaceCreated opens the camera, sets the preview size that
 * CameraHelper.chooseBestSize picks for 640 by 480, and installs a PreviewFrameCallback; the
 * camera and the callback live in CameraHelper's shared fields. onResult and onError both end in
 * showResult, which toasts and finishes. surfaceDestroyed releases the camera, and onDestroy quits
 * the worker thread and the manager's tracker.
 */
package tech.telbebex.livechat.app.cert

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.camera.preview.CameraHelper
import app.cert.detect.CloseClickListener
import app.cert.detect.PreviewFrameCallback
import app.core.worker.WorkerThread
import app.live.action.FaceLiveActionManager
import app.nav.UiUtils
import tech.telbebex.livechat.app.R

/**
 * 活体认证页面: JsBridge2.liveDetection 传入 extra "token"; 相机的每一帧经 PreviewFrameCallback 交给
 * FaceLiveActionManager 上传, 显示结果后关闭
 */
class LiveDetectionActivity : AppCompatActivity(), SurfaceHolder.Callback,
    FaceLiveActionManager.ResultListener {
    var token: String? = null
    var workerThread: WorkerThread? = null
    internal var actionManager: FaceLiveActionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("token")
        setContentView(R.layout.activity_live_detection)
        findViewById<View>(R.id.live_close)!!.setOnClickListener(CloseClickListener(this))
        workerThread = WorkerThread("live-detection")
        actionManager = FaceLiveActionManager().also {
            it.token = token
            it.listener = this
        }
        findViewById<SurfaceView>(R.id.live_preview)!!.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val camera = Camera.open(CameraHelper.cameraId)
        val parameters = camera.parameters
        val size = CameraHelper.chooseBestSize(parameters.supportedPreviewSizes, 640, 480)
        parameters.setPreviewSize(size.width, size.height)
        // camera.parameters returns a copy, so the chosen preview size only takes effect when the
        // object is assigned back before startPreview.
        camera.parameters = parameters
        camera.setDisplayOrientation(CameraHelper.displayOrientation)
        camera.setPreviewDisplay(holder)
        CameraHelper.previewCallback = PreviewFrameCallback(this)
        camera.setPreviewCallback(CameraHelper.previewCallback)
        camera.startPreview()
        // The camera is stored only after the preview has started, and surfaceDestroyed finds it
        // here to release it.
        CameraHelper.camera = camera
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        CameraHelper.camera?.run {
            // The callback is cleared before stopPreview and release, so PreviewFrameCallback gets
            // no frame from a camera that is being released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        // Reset so that a later surfaceDestroyed, or any other reader of CameraHelper.camera,
        // never touches the released camera.
        CameraHelper.camera = null
    }

    /**
     * frameRaw is ignored here; only the success flag chooses the toast text.
     */
    override fun onResult(success: Boolean, frameRaw: String?) {
        showResult(if (success) "认证成功" else "认证失败")
    }

    override fun onError(error: String) {
        showResult("认证失败: $error")
    }

    // 结果从 tracker 线程回来, 在主线程提示后关闭
    private fun showResult(text: String) = runOnUiThread {
        UiUtils.showToast(text)
        finish()
    }

    override fun onDestroy() {
        workerThread?.quit()
        // The tracker belongs to the manager but is quit here, before super.onDestroy, together
        // with the worker thread.
        actionManager?.tracker?.quit()
        super.onDestroy()
    }
}
