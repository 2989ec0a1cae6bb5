/*
 * Encodes text as a black-and-white QR bitmap with zxing, then draws the app logo centred on it at
 * one eighth of its width. The finished image is saved to the cache through BitmapFileSaver and
 * inserted into the system image store. The cache copy is then deleted. Progress dismissal and the
 * result toast always run on the main dispatcher.
 */
package app.nav

import timber.log.Timber

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import app.application.App
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.charset.StandardCharsets
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.telbebex.livechat.app.R

/**
 * Every failure before the save dismisses the progress, shows a toast on the main thread and returns early.
 */
suspend fun createQrCode(content: String, width: Int, height: Int) {
    var qrCodeBitmap: Bitmap? = null
    try {
        val hints = EnumMap<EncodeHintType, Any?>(EncodeHintType::class.java)
        hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.name()
        // A margin of 0 asks zxing for no quiet-zone border, so the code fills the whole bitmap.
        hints[EncodeHintType.MARGIN] = 0
        val bitMatrix =
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        // Pixels are stored row-major; with width 200, module (3, 2) lands at index 2*200+3 = 403.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (bitMatrix[x, y]) {
                    pixels[y * width + x] = UiUtils.getColor(R.color.black)
                } else {
                    pixels[y * width + x] = UiUtils.getColor(R.color.white)
                }
            }
        }
        qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    } catch (e: Exception) {
        Timber.e(e)
    }
    if (qrCodeBitmap == null) {
        withContext(Dispatchers.Main) {
            UiUtils.dismissProgress()
            UiUtils.showToast("生成二维码失败")
        }
        return
    }
    val logoBitmap = BitmapFactory.decodeResource(App.context.resources, R.drawable.logo)
    val qrCodeWidth = qrCodeBitmap.width
    val qrCodeHeight = qrCodeBitmap.height
    val logoWidth = logoBitmap.width
    val logoHeight = logoBitmap.height
    // 将logo缩放到二维码宽度的1/8
    val finalScale = 1.0f * qrCodeWidth / 8.0f / logoWidth
    var finalBitmap: Bitmap? = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(finalBitmap!!)
        // 绘制二维码Bitmap到画布上
        canvas.drawBitmap(qrCodeBitmap, 0f, 0f, null)
        // 设置画布的缩放
        canvas.scale(finalScale, finalScale, qrCodeWidth / 2f, qrCodeHeight / 2f)
        // 绘制logo到画布上
        val x = (qrCodeWidth - logoWidth) / 2f
        val y = (qrCodeHeight - logoHeight) / 2f
        // The offsets centre the logo at full size, and the pivot keeps it centred once scaled.
        // With 800 and 200, the logo spans 300 to 500 before scaling. Around pivot 400 it becomes
        // 350 to 450, which is 100 pixels wide and centred.
        canvas.drawBitmap(logoBitmap, x, y, null)

        // 恢复画布
        canvas.save()
        canvas.restore()

    } catch (e: Exception) {
        Timber.e(e)
        finalBitmap = null
    }
    if (finalBitmap == null) {
        withContext(Dispatchers.Main) {
            UiUtils.dismissProgress()
            UiUtils.showToast("生成二维码失败")
        }
        return
    }
    val saveFile = BitmapFileSaver.saveBitmapToCache(finalBitmap)
    // 将二维码保存到相册
    if (saveFile != null) {
        // insertImage copies the file's image into the system store, so the cache file can be
        // deleted afterwards.
        MediaStore.Images.Media.insertImage(
            App.context.contentResolver,
            saveFile.absolutePath,
            saveFile.name,
            null
        )
        // Asks the media scanner to index the saved path.
        val uri = Uri.fromFile(saveFile)
        App.context
            .sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        saveFile.delete()
    }
    withContext(Dispatchers.Main) {
        UiUtils.dismissProgress()
        // The success toast depends only on whether BitmapFileSaver produced a file.
        if (saveFile!=null) {
            UiUtils.showToast("二维码已保存到相册")
        } else {
            UiUtils.showToast("生成二维码失败")
        }
    }
}
