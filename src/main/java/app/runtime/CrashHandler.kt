package app.runtime

import android.os.Handler
import android.os.Looper

class CrashHandler {

    fun interface CrashListener {

        fun onCrash(t: Thread?, e: Throwable)
    }

    companion object {

        val instance: CrashHandler = CrashHandler()
        @JvmField
        var listener: CrashListener? = null
        @JvmField
        var installed: Boolean = false

        /**
         * Installs once: the main looper runs inside LooperLoopRunnable, and uncaught exceptions of
         * every thread reach the listener.
         */
        @JvmStatic
        fun start(crashListener: CrashListener) {
            // A second call is ignored, so the loop runnable is posted only once.
            if (installed) {
                return
            }
            installed = true
            listener = crashListener
            Handler(Looper.getMainLooper()).post(LooperLoopRunnable.instance)
            Thread.setDefaultUncaughtExceptionHandler(UncaughtHandler.instance)
        }
    }
}
