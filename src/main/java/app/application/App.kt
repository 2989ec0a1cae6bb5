/*
 * Installs multidex when the base context attaches and publishes the application context in a
 * static field; reading it before onCreate throws UninitializedPropertyAccessException.
 */
package app.application

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

open class App : MultiDexApplication() {
    companion object {
        lateinit var context: Context
            private set
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
