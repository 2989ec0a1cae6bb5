/*
 * Runs the main looper inside an endless retry loop. When a message throws, the exception goes to
 * CrashHandler.listener and Looper.loop() is entered again, so the main thread keeps processing
 * messages.
 */
package app.runtime

import android.os.Looper

class LooperLoopRunnable : Runnable {

    override fun run() {
        while (true) {
            try {
                Looper.loop()
            } catch (t: Throwable) {
                if (CrashHandler.listener != null) {
                    CrashHandler.listener!!.onCrash(Looper.getMainLooper().thread, t)
                }
            }
        }
    }

    companion object {

        val instance: LooperLoopRunnable = LooperLoopRunnable()
    }
}
