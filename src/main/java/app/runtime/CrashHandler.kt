package app.runtime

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
    }
}
