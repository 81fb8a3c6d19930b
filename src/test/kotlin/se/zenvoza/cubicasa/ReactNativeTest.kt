package se.zenvoza.cubicasa

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactNativeTest {
    @Test
    fun packageRegistersViewManagerAndModule() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val pkg = RNCCPackage()
        assertEquals(listOf("RNCCView"), pkg.createViewManagers(context).map { it.name })
        assertEquals(listOf("RNCCModule"), pkg.createNativeModules(context).map { it.name })
    }
}
