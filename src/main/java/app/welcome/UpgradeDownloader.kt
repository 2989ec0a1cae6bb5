/*
 * Downloads an upgrade package over HTTP into a timestamp-named .apk file in the external cache
 * directory, reporting progress through the welcome view model's responses. It posts an
 * UpgradeProgress holding the content length, reposts that same object after each chunk, and
 * finally posts it with state 1 and the file. A non-200 code, a missing body or any exception
 * instead posts a fresh progress with state 2. The request runs synchronously, so download blocks
 * its calling thread.
 */
package app.welcome

import app.application.App
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * 升级应用的时候，下载安装包的操作
 */
class UpgradeDownloader(
    private val welcomeViewModel: WelcomeViewModel,
) {
    /**
     * 发送下载请求
     */
    fun download(downloadUrl: String) {
        var response: okhttp3.Response? = null
        var outputStream: BufferedOutputStream? = null
        try {
            val path =
                App.context.externalCacheDir.toString() + "/" + System.currentTimeMillis() + ".apk"
            val file = File(path)
            val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(downloadUrl)
                .get()
                .build()
            val call = client.newCall(request)
            response = call.execute()
            if (response.code != 200) {
                Timber.e("下载app失败, code:%d", response.code)
                // Error reports use a new progress object with total 0, not the download's
                // instance.
                val progress = UpgradeProgress(0)
                progress.state = 2
                welcomeViewModel.responses.postValue(progress)
                return
            }

            if (response.body == null) {
                Timber.e("下载app失败, body 缺失")
                val progress = UpgradeProgress(0)
                progress.state = 2
                welcomeViewModel.responses.postValue(progress)
                return
            }
            // OkHttp gives -1 when the server sends no length, so totalSize may be -1.
            val contentLength = response.body!!.contentLength();

            val progress = UpgradeProgress(contentLength)
            welcomeViewModel.responses.postValue(progress)
            //开始下载
            val buf = ByteArray(4096)
            val body = response.body!!
            val inputStream = body.byteStream()
            val fileOutputStream = FileOutputStream(file)
            // Kept in the outer variable so that finally closes it if a write fails.
            outputStream = BufferedOutputStream(fileOutputStream)
            var read = inputStream.read(buf)
            while (read != -1) {
                outputStream.write(buf, 0, read)
                progress.downloadedBytes += read
                // The same mutated instance is posted every time, and postValue may coalesce
                // posts, so observers see the latest counts rather than every chunk.
                welcomeViewModel.responses.postValue(progress)
                read = inputStream.read(buf)
            }

            outputStream.flush()
            outputStream.close()
            progress.state = 1
            progress.outputFile = file
            welcomeViewModel.responses.postValue(progress)
        } catch (e: Throwable) {
            Timber.e(e, "下载app异常, downloadUrl: $downloadUrl")
            val progress = UpgradeProgress(0)
            progress.state = 2
            welcomeViewModel.responses.postValue(progress)
        } finally {
            outputStream?.close()
            response?.close()
        }
    }
}
