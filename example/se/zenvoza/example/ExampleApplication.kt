/*
 * The example host's application: React Native's part. It owns the React context, whose
 * RCTDeviceEventEmitter stands for JavaScript and prints every event that it receives.
 */
package se.zenvoza.example

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

class ExampleApplication : Application(), ReactApplication {
    private val host = ReactNativeHost(this)
    /** What JavaScript received, as "name {params}". */
    val events = CopyOnWriteArrayList<String>()
    lateinit var reactContext: ReactApplicationContext

    override fun onCreate() {
        super.onCreate()
        reactContext = ReactApplicationContext(this)
        reactContext.registerJSModule(RCTDeviceEventEmitter::class.java, object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                println("JavaScript <- $eventName $data")
                events.add("$eventName $data")
            }
        })
        host.reactInstanceManager.setupReactContext(reactContext)
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
