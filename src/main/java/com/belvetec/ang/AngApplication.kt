package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AppLocaleManager
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        AppLocaleManager.applyStoredLanguage(this)
    }
}
