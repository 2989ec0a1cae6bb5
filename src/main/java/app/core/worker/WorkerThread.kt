/*
 * A HandlerThread that starts itself when built, so its looper exists for the handler that posts
 * work onto it.
 */
package app.core.worker

import android.os.Handler
import android.os.HandlerThread

class WorkerThread(name: String) : HandlerThread(name) {
  lateinit var handler: Handler
    private set

  init {
    start()
    handler = Handler(looper)
  }
}
