/*
 * Builds service objects by passing an Application or CoreMainActivity and the config straight to
 * each constructor.
 */
package pl.weldevo.guitarstuner.factory

import android.app.Application
import core.library.main.ui.CoreMainActivity
import h.a.a.f.a
import h.a.d.a.b

object ServiceFactory {

    fun createBillingManager(application: Application, appConfig: a): b =
        b(application, appConfig)

    /**
     * Passes only appConfig.a(), as devKeys, rather than the whole config.
     */
    fun createPaymentsManager(coreMainActivity: CoreMainActivity, appConfig: a): h.a.b.e.b =
        pl.weldevo.gms.payments.b(coreMainActivity, devKeys = appConfig.a())

    fun createAdManager(coreMainActivity: CoreMainActivity, appConfig: a): pl.weldevo.gms.ads.a =
        pl.weldevo.gms.ads.a(coreMainActivity, appConfig)
}
