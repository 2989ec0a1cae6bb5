/*
 * Loads the current user from the user API with the welcome view model's request, then drives the
 * next welcome step. On success it stores the user, waits for the app config to load, then either
 * preloads or checks for an upgrade. On failure it loads the config and preloads. Config loading
 * is joined before either next step starts.
 */
package app.welcome

import app.nav.ApkInfoReader
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.app.AppData

/**
 * 加载当前用户操作的返回回调
 */
class CurrentUserLoader(
    private val welcomeViewModel: WelcomeViewModel,
) {
    /**
     * 加载当前的用户对象
     */
    suspend fun load(): Response<*> {
        val response = ApiProvider.userApi.get(welcomeViewModel.request)
        Timber.d("获取当前用户完成 ${response.data}")
        val apkInfo = ApkInfoReader.getApkInfo()
        if (response.isSuccess) {
            // The non-null assertion relies on a successful response always carrying user data.
            AppData.currentUser = response.data!!
            coroutineScope {
                val configJob = launch {
                    welcomeViewModel.loadAppConfig()
                }
                configJob.join()
                if (apkInfo.majia) {
                    if (!apkInfo.majia) {
                        welcomeViewModel.preLoad()
                        return@coroutineScope
                    }
                    // With the majia flag set, preloading replaces the upgrade check when the
                    // loaded config turns upgrade off.
                    if (!AppData.appConfig!!.upgrade) {
                        welcomeViewModel.preLoad()
                        return@coroutineScope
                    }
                }
                welcomeViewModel.checkUpgrade()
            }
        } else {
            coroutineScope {
                val configJob = launch {
                    welcomeViewModel.loadAppConfig()
                }
                configJob.join()
                welcomeViewModel.preLoad()
            }
        }
        // The returned response carries no data; the outcome flows through the view model calls
        // above.
        return Response<Any>()
    }
}
