/*
 * Resolves host names for OkHttp with a time limit: each lookup runs on a new thread and is waited
 * on for at most timeout seconds.
 */
package tech.telbebex.livechat.app.api

import okhttp3.Dns

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class XDns(val timeout:Long): Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            // resolve on a separate thread so the lookup can time out
            val future = FutureTask(Callable {
                InetAddress.getAllByName(hostname).toList()
            })

            Thread(future).start()

            return future.get(timeout, TimeUnit.SECONDS)
        } catch (e:Exception) {
            val unSuppExce = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            unSuppExce.initCause(e)
            throw unSuppExce
        }
    }
}
