/*
 * Downloads an APK over HTTP on the calling thread and streams it into a new file under the
 * external cache directory. Each state change reaches the UI thread through DownloadStateRunnable,
 * which updates UpgradeViews' binding. A non-200 status, a missing body or any throwable ends in
 * an UpgradeProgress with state 2. A completed download sets state 1 and the file, then the
 * runnable opens the package installer and exits the app. Posts are dropped whenever
 * AppExitManager.currentActivity is null.
 */
package app.runtime

import timber.log.Timber

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.application.App
import app.nav.AppExitManager
import app.welcome.UpgradeProgress
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

object ApkDownloadJob {

    @JvmStatic
    fun download(downloadUrl: String) {
        var response: okhttp3.Response? = null
        var bs: BufferedOutputStream? = null
        try {
            // The millisecond timestamp gives each download its own file name, so repeated
            // downloads don't overwrite each other.
            val outputFile = File(App.context.externalCacheDir.toString() + "/" + System.currentTimeMillis() + ".apk")
            //实例化httpclient
            val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
            //实例化get方法
            val request = Request.Builder().url(downloadUrl).get().build()
            //发起请求，并返回响应
            response = client.newCall(request).execute()
            // Only exactly 200 passes, so other 2xx codes such as 206 are treated as failures.
            if (response.code != 200) {
                Timber.e("下载app失败, code:%d", response.code)
                val progress = UpgradeProgress(0)
                progress.state = 2
                AppExitManager.currentActivity?.runOnUiThread(DownloadStateRunnable(DownloadStateRunnable.FAIL_HEADER, progress))
                return
            }
            if (response.body == null) {
                Timber.e("下载app失败, body 缺失")
                val progress = UpgradeProgress(0)
                progress.state = 2
                AppExitManager.currentActivity?.runOnUiThread(DownloadStateRunnable(DownloadStateRunnable.FAIL_BODY, progress))
                return
            }
            val body = response.body!!
            //获取头部名为 Content-Length 的内容（进度的总字节数）
            val totalBytes: Long = body.contentLength()
            val progress = UpgradeProgress(totalBytes)
            UpgradeViews.layoutUpgradeBinding?.setProgressState(progress)
            //获取下载的输入流
            val inputStream: InputStream = body.byteStream()
            val fs = FileOutputStream(outputFile)
            bs = BufferedOutputStream(fs)
            //申明每次读取的字节
            var len = 0
            //循环读取
            val bytes = ByteArray(1024 * 4)
            while (inputStream.read(bytes).also { len = it } != -1) {
                //每次读取都写入档案中去
                bs.write(bytes, 0, len)
                //累计已下载的字节数
                progress.downloadedBytes += len
                // The same progress object is posted after every 4 KB chunk, so a runnable may see
                // downloadedBytes already advanced by later chunks.
                AppExitManager.currentActivity?.runOnUiThread(DownloadStateRunnable(DownloadStateRunnable.DOWNLOADING, progress))
            }
            // Flushed and closed before FINISHED is posted, so the installer gets the complete
            // file; the finally block closes it again.
            bs.flush()
            bs.close()
            progress.state = 1
            progress.outputFile = outputFile
            AppExitManager.currentActivity?.runOnUiThread(DownloadStateRunnable(DownloadStateRunnable.FINISHED, progress))
        } catch (t: Throwable) {
            Timber.e(t, "下载app异常, downloadUrl: $downloadUrl")
            val progress = UpgradeProgress(0)
            progress.state = 2
            AppExitManager.currentActivity?.runOnUiThread(DownloadStateRunnable(DownloadStateRunnable.FAIL_EXCEPTION, progress))
        } finally {
            // Both are null-checked because a failure can happen before either is assigned;
            // closing the response releases its connection.
            bs?.close()
            response?.close()
        }
    }

    /**
     * Carries one state code and its progress to the main thread; every branch casts value to
     * UpgradeProgress.
     */
    private class DownloadStateRunnable(private val state: Int, private val value: Any) : Runnable {

        override fun run() {
            when (state) {
                FAIL_HEADER -> {
                    UpgradeViews.layoutUpgradeBinding?.setProgressState(value as UpgradeProgress)
                }
                FAIL_BODY -> {
                    UpgradeViews.layoutUpgradeBinding?.setProgressState(value as UpgradeProgress)
                }
                DOWNLOADING -> {
                    UpgradeViews.layoutUpgradeBinding?.setProgressState(value as UpgradeProgress)
                }
                FINISHED -> {
                    UpgradeViews.layoutUpgradeBinding?.setProgressState(value as UpgradeProgress)
                    // outputFile is set only on the success path just before FINISHED is posted,
                    // which is why it is non-null here.
                    val outputFile = (value as UpgradeProgress).outputFile!!
                    Timber.d("安装apk " + outputFile.absolutePath)
                    // With no current activity there is nothing to start the installer from, so
                    // only the dialog is dismissed.
                    if (AppExitManager.currentActivity == null) {
                        UpgradeViews.dialog?.dismiss()
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        val apkUri: Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            apkUri = FileProvider.getUriForFile(AppExitManager.currentActivity!!, App.context.packageName + ".fileprovider", outputFile)
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                        } else {
                            intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        AppExitManager.currentActivity?.startActivity(intent)
                        // The app exits right after handing off to the installer.
                        AppExitManager.exitApp()
                    }
                }
                FAIL_EXCEPTION -> {
                    UpgradeViews.layoutUpgradeBinding?.setProgressState(value as UpgradeProgress)
                }
                else -> throw IllegalStateException("state $state")
            }
        }

        companion object {

            /**
             * Codes handled by run; any other value throws IllegalStateException there.
             */
            const val FAIL_HEADER: Int = 0
            const val FAIL_BODY: Int = 1
            const val DOWNLOADING: Int = 2
            const val FINISHED: Int = 3
            const val FAIL_EXCEPTION: Int = 4
        }
    }

}
