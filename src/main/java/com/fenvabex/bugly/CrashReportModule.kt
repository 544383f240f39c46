/*
 * Connects the Bugly crash reporter to the module lifecycle. Only onApplicationCreate does any
 * work: it starts crash reporting with whatever application ModuleProvider holds at that moment.
 * Every other lifecycle, permission, intent and native-message hook is left empty.
 */
package com.fenvabex.bugly

import android.content.Intent
import android.content.res.Configuration
import com.fenvabex.modules.IModule
import com.fenvabex.modules.ModuleProvider
import com.tencent.bugly.crashreport.CrashReport

/**
 * @Description: 崩溃上报组件
 */
class CrashReportModule: IModule {
    override fun onApplicationCreate() {
        //错误日志
        CrashReport.initCrashReport(ModuleProvider.get().application)
    }

    override fun onActivityCreate() {

    }

    override fun onActivityResume() {

    }

    override fun onActivityPause() {

    }

    override fun onReceiveCppMessage(action: Int, params: String?) {

    }

    /**
     * Always returns null, so this module gives no value back for any native action or params.
     */
    override fun onReceiveCppMessageAndReturn(action: Int, params: String?): String? {
        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {

    }

    override fun onNewIntent(intent: Intent?) {

    }

    override fun onConfigurationChanged(configuration: Configuration?) {

    }

    override fun onActivityDestroy() {

    }

    override fun onTerminate() {

    }

    override fun onRestart() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

}
