package iq.rakdha.app

import android.os.Looper
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.StandInPrinter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its Flutter host does, with the stand-in printer present, and sends each method once. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val printer = StandInPrinter()
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(InnerPrinterManager.PRINTER_SERVICE, printer)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val items = listOf(
            mapOf("name" to "برغر دجاج", "quantity" to 2, "unitPriceMinor" to 600_000),
            mapOf("name" to "بطاطا", "quantity" to 1, "unitPriceMinor" to 300_050),
        )
        val order = mapOf(
            "orderId" to "1003", "restaurantName" to "مطعم ركضة", "customerName" to "علي",
            "status" to "accepted", "items" to items, "deliveryFeeMinor" to 100_000, "totalMinor" to 1_600_050,
        )
        val calls = listOf("connect", "checkStatus", "printTest", "printAcceptedOrder", "printRejectedOrder")
            .map { MethodCall(it, null) } + MethodCall("printOrderReceipt", order)
        for (call in calls) {
            val before = printer.printed().length
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) = println("${call.method}: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("${call.method}: error $errorCode $errorMessage")
                override fun notImplemented() = println("${call.method}: not implemented")
            }
            activity.flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, call, result)
            shadowOf(Looper.getMainLooper()).idle()
            print(printer.printed().substring(before))
        }
    }
}
