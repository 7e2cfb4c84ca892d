package com.daldavo.drivers

import android.app.Application
import com.daldavo.drivers.background.DeviceInfoPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

/**
 * The app's Application. MainActivity, the headless task services and MyTaskService reach React
 * Native through its host, which lists React Native's own package and this project's packages.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), LocationPackage(), BackgroundAppPackage(), DeviceInfoPackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false
      }
}
