/*
 * Default uncaught-exception handler that forwards each thread's crash to CrashHandler.listener;
 * with no listener set, the exception is silently dropped.
 */
package app.runtime

class UncaughtHandler : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (CrashHandler.listener != null) {
            CrashHandler.listener!!.onCrash(t, e)
        }
    }

    companion object {

        val instance: UncaughtHandler = UncaughtHandler()
    }
}
