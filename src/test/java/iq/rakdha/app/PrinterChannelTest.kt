package iq.rakdha.app

import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.sunmi.peripheral.printer.InnerPrinterManager.PRINTER_SERVICE
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.StandInPrinter
import com.sunmi.peripheral.printer.SunmiPrinterService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterChannelTest {
    private val host = shadowOf(RuntimeEnvironment.getApplication())
    private val printer = StandInPrinter()
    private lateinit var messenger: BinaryMessenger

    /** A printer whose lineWrap callback does what the case asks; it prints nothing. */
    private class ScriptedPrinter : Binder(), SunmiPrinterService {
        var answer: (InnerResultCallback) -> Unit = {}
        override fun printerInit(callback: InnerResultCallback?) = Unit
        override fun setAlignment(alignment: Int, callback: InnerResultCallback?) = Unit
        override fun printText(text: String?, callback: InnerResultCallback?) = Unit
        override fun lineWrap(lines: Int, callback: InnerResultCallback) = answer(callback)
    }

    /** Starts MainActivity as the Flutter host does, with [service] as the printer's binder. */
    private fun start(service: IBinder? = printer) {
        if (service != null) host.setComponentNameAndServiceForBindService(PRINTER_SERVICE, service)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    }

    private fun connected(service: IBinder = printer) {
        start(service)
        call("connect")
    }

    /** Sends a call as the Dart side does; errors are kept as "CODE: message". */
    private fun call(method: String, arguments: Any? = null, idle: Boolean = true): List<Any?> {
        val answers = mutableListOf<Any?>()
        messenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answers += "$errorCode: $errorMessage"
            }
            override fun notImplemented() { answers += "notImplemented" }
        })
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    private fun state(answers: List<Any?>) = (answers.single() as Map<*, *>)["state"]

    /** The answers to one call and what the printer printed for it. */
    private fun printing(method: String, arguments: Any? = null): Pair<List<Any?>, String> {
        val before = printer.printed().length
        val answers = call(method, arguments)
        return answers to printer.printed().substring(before)
    }

    private fun printed(method: String, arguments: Any? = null) = printing(method, arguments).second

    private fun order(vararg changes: Pair<String, Any?>) = mapOf(
        "orderId" to "A1",
        "customerName" to "علي",
        "status" to "accepted",
        "items" to listOf(mapOf("name" to "شاي", "quantity" to 2, "unitPriceMinor" to 250)),
        "deliveryFeeMinor" to 100,
        "totalMinor" to 600,
    ) + changes

    @Test
    fun unknownMethodAnswersNotImplemented() {
        start()
        assertEquals(listOf("notImplemented"), call("openDrawer"))
    }

    @Test
    fun connectRequestsThenWaitsThenIsConnected() {
        start()
        assertEquals(listOf("Printer connection requested"), call("connect", idle = false))
        assertEquals(listOf("Printer connection in progress"), call("connect"))
        assertEquals(listOf("Printer connected"), call("connect"))
    }

    @Test
    fun checkStatusIsConnectingThenReady() {
        start()
        assertEquals("connecting", state(call("checkStatus")))
        val ready = call("checkStatus").single() as Map<*, *>
        assertEquals("ready", ready["state"])
        assertTrue(ready.containsKey("manufacturer") && ready.containsKey("model"))
    }

    @Test
    fun printTestPrintsTheTestReceiptAndAnswersFromTheCallback() {
        connected()
        val (answers, paper) = printing("printTest")
        assertEquals(listOf("Print confirmed by printer callback"), answers)
        assertTrue(paper.contains("رقم: TEST-ONLY-E1") && paper.contains("الإجمالي الوهمي: 13500 د.ع"))
    }

    @Test
    fun fixedOrdersPrintAndAnswerThatCommandsWereSent() {
        connected()
        val (accepted, acceptedPaper) = printing("printAcceptedOrder")
        assertEquals(listOf("Accepted order print command sent"), accepted)
        assertTrue(acceptedPaper.contains("الإجمالي: 15000 د.ع"))
        val (rejected, rejectedPaper) = printing("printRejectedOrder")
        assertEquals(listOf("Rejected order print command sent"), rejected)
        assertTrue(rejectedPaper.contains("السبب: الصنف غير متوفر"))
    }

    @Test
    fun printOrderReceiptPrintsItemsSubtotalFeeAndTotal() {
        connected()
        val items = listOf(
            mapOf("name" to "برغر", "quantity" to 2, "unitPriceMinor" to 500),
            mapOf("name" to "بطاطا", "quantity" to 1, "unitPriceMinor" to 205),
        )
        val paper = printed("printOrderReceipt", order("items" to items, "deliveryFeeMinor" to 295, "totalMinor" to 1500))
        for (line in listOf("برغر × 2", "السعر: 10 د.ع", "المنتجات: 12.05 د.ع", "التوصيل: 2.95 د.ع", "الإجمالي: 15 د.ع")) {
            assertTrue(line, paper.contains(line))
        }
    }

    @Test
    fun unbindableServiceIsNotFoundAndALaterCallTriesAgain() {
        host.declareComponentUnbindable(PRINTER_SERVICE)
        start(null)
        assertEquals(listOf("PRINTER_NOT_FOUND: SUNMI printer service unavailable"), call("connect"))
        assertEquals("unavailable", state(call("checkStatus")))
    }

    @Test
    fun throwingBindIsAnErrorAndALaterCallTriesAgain() {
        host.setThrowInBindService(SecurityException("x".repeat(200)))
        start(null)
        assertEquals(listOf("CONNECT_ERROR: " + "x".repeat(200)), call("connect"))
        val status = call("checkStatus").single() as Map<*, *>
        assertEquals(listOf("failed", "x".repeat(160)), listOf(status["state"], status["message"]))
    }

    @Test
    fun printJobsAnswerNotConnectedAfterTheServiceGoes() {
        connected()
        host.boundServiceConnections.single().onServiceDisconnected(PRINTER_SERVICE)
        for (method in listOf("printTest", "printAcceptedOrder", "printRejectedOrder", "printOrderReceipt")) {
            assertTrue(method, (call(method, order()).single() as String).startsWith("NOT_CONNECTED"))
        }
    }

    @Test
    fun printerCallbackDecidesTheAnswerAndOnlyTheFirstOutcomeCounts() {
        val scripted = ScriptedPrinter()
        connected(scripted)
        fun printTestAnswering(answer: (InnerResultCallback) -> Unit): List<Any?> {
            scripted.answer = answer
            return call("printTest")
        }
        assertEquals(listOf("PAPER_ERROR: jam"), printTestAnswering { it.onRaiseException(1, "jam") })
        assertEquals(listOf("PAPER_ERROR: Out of paper"), printTestAnswering { it.onRaiseException(7, "Out of paper") })
        assertEquals(listOf("PAPER_ERROR: نفد الورق"), printTestAnswering { it.onRaiseException(7, "نفد الورق") })
        assertEquals(listOf("PRINT_EXCEPTION: printer exception code=7"), printTestAnswering { it.onRaiseException(7, null) })
        assertEquals(listOf("PAPER_ERROR: print result code=1"), printTestAnswering { it.onPrintResult(1, null) })
        assertEquals(listOf("PRINT_FAILED: cover open"), printTestAnswering { it.onPrintResult(2, "cover open") })
        assertEquals(
            listOf("PRINT_FAILED: Printer reported failure (check paper/cover)"),
            printTestAnswering { it.onRunResult(false) },
        )
        val confirmed = printTestAnswering { it.onPrintResult(0, null); it.onRunResult(false) }
        assertEquals(listOf("Print confirmed by printer callback"), confirmed)
        assertEquals(listOf("PRINT_RECEIPT_ERROR: gone"), printTestAnswering { throw RemoteException("gone") })
        val answers = printTestAnswering {}
        assertEquals(listOf<Any?>(), answers)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(listOf("PRINT_TIMEOUT: No printer callback within timeout"), answers)
        assertEquals(listOf("Print confirmed by printer callback"), confirmed)
    }

    @Test
    fun invalidReceiptsAreRefusedAndPrintNothing() {
        connected()
        val item = mapOf("name" to "شاي", "quantity" to 2, "unitPriceMinor" to 250)
        val invalid = listOf(
            order("orderId" to null),
            order("status" to "pending"),
            // Each total below matches what the order would come to if its rule were not checked.
            order("items" to emptyList<Any>(), "totalMinor" to 100),
            order("items" to List(101) { item }, "totalMinor" to 50_600),
            order("items" to listOf(item + ("quantity" to 0)), "totalMinor" to 100),
            order("items" to listOf(item + ("quantity" to 10_001)), "totalMinor" to 2_500_350),
            order("items" to listOf(item + ("unitPriceMinor" to 2.5)), "totalMinor" to 104),
            order("deliveryFeeMinor" to -1, "totalMinor" to 499),
            order("totalMinor" to null),
            order("totalMinor" to 601),
            order("items" to listOf(item + ("quantity" to 4) + ("unitPriceMinor" to (1L shl 62) + 1)), "totalMinor" to 104),
        )
        for (receipt in invalid) {
            assertTrue("$receipt", (call("printOrderReceipt", receipt).single() as String).startsWith("INVALID_RECEIPT"))
        }
        assertEquals("", printer.printed())
        val paper = printed("printOrderReceipt", order("deliveryFeeMinor" to null, "totalMinor" to 500))
        assertTrue(paper.contains("التوصيل: 0 د.ع"))
    }

    @Test
    fun testReceiptsLeaveOutCustomerAndStatusAndRejectedOrdersGiveTheReason() {
        connected()
        for (test in listOf(order("testOnly" to true), order("orderId" to "TEST-ONLY-E1"))) {
            val paper = printed("printOrderReceipt", test + ("disclaimer" to "للتجربة"))
            assertTrue(!paper.contains("علي") && !paper.contains("الحالة") && paper.trimEnd().endsWith("للتجربة"))
        }
        assertTrue(printed("printOrderReceipt", order("testOnly" to "true")).contains("الزبون: علي"))
        val rejected = printed("printOrderReceipt", order("status" to "rejected", "reason" to "مغلق"))
        assertTrue(rejected.contains("الحالة: مرفوض") && rejected.contains("السبب: مغلق"))
    }
}
