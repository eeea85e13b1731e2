/*
 * Bridges Flutter method-channel calls to a SUNMI built-in printer service. connect and
 * checkStatus bind the service through InnerPrinterManager, and its callback stores the service in
 * printer and clears connecting once binding ends. Each print method reads printer into a local
 * first and answers NOT_CONNECTED when it is null, so binding must finish before printing.
 * printOrderReceipt validates a caller-supplied order map and builds every text line before
 * sending any command; it and printTest then hand the final line feed to
 * completeWithPrinterCallback, which answers the channel from the printer's result callback or a
 * timeout.
 */
package iq.rakdha.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance keeps its own binding state, and context is passed to bindService by both connect
 * and checkStatus.
 */
class SunmiPrinterBridge(private val context: Context) {
    /**
     * Non-null only between onConnected and onDisconnected; every print method checks it before
     * sending commands.
     */
    private var printer: SunmiPrinterService? = null
    /**
     * True from a bind request until the callback reports or the request fails; it stops a second
     * bindService call while one is pending.
     */
    private var connecting = false

    /**
     * Shared by connect and checkStatus, so both bind requests report into the same two fields.
     */
    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printer = service
            connecting = false
        }

        // Clearing connecting here as well lets a later connect or checkStatus bind again.
        override fun onDisconnected() {
            printer = null
            connecting = false
        }
    }

    /**
     * Answers without waiting for onConnected: success means only that the bind was requested, so
     * callers must poll checkStatus before printing.
     */
    fun connect(result: MethodChannel.Result) {
        if (printer != null) {
            result.success("Printer connected")
            return
        }
        if (connecting) {
            result.success("Printer connection in progress")
            return
        }
        try {
            // Set before bindService so that a callback running during the call clears the flag
            // instead of being overwritten afterwards.
            connecting = true
            val bound = InnerPrinterManager.getInstance().bindService(context, callback)
            if (bound) {
                result.success("Printer connection requested")
            } else {
                // A false return means no service could be bound, so the flag is cleared to allow
                // a retry.
                connecting = false
                result.error("PRINTER_NOT_FOUND", "SUNMI printer service unavailable", null)
            }
        } catch (error: Exception) {
            connecting = false
            result.error("CONNECT_ERROR", error.message, null)
        }
    }

    /**
     * Always answers with success and a map whose state key is ready, connecting, unavailable or
     * failed; only the last two carry a code. Unlike connect it starts a bind when neither
     * connected nor connecting, so repeated polling both triggers and observes the connection.
     */
    fun checkStatus(result: MethodChannel.Result) {
        if (printer != null) {
            result.success(
                mapOf(
                    "state" to "ready",
                    "message" to "الطابعة متصلة وجاهزة",
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                ),
            )
            return
        }
        if (connecting) {
            result.success(
                mapOf(
                    "state" to "connecting",
                    "message" to "جارٍ الاتصال بخدمة الطابعة",
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                ),
            )
            return
        }
        try {
            connecting = true
            val bound = InnerPrinterManager.getInstance().bindService(context, callback)
            if (!bound) {
                connecting = false
                result.success(
                    mapOf(
                        "state" to "unavailable",
                        "message" to "خدمة طابعة SUNMI غير متاحة على هذا الجهاز",
                        "code" to "PRINTER_NOT_FOUND",
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                    ),
                )
            } else {
                // The bind was accepted but the service arrives later through callback, so the
                // state is connecting and the caller should check again.
                result.success(
                    mapOf(
                        "state" to "connecting",
                        "message" to "طُلب الربط بخدمة الطابعة؛ أعد الفحص بعد ثانيتين",
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                    ),
                )
            }
        } catch (error: Exception) {
            connecting = false
            result.success(
                mapOf(
                    "state" to "failed",
                    "message" to (error.message?.take(160) ?: "فشل فحص الطابعة"),
                    "code" to "CHECK_ERROR",
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                ),
            )
        }
    }

    /**
     * Prints a fixed sample receipt and answers only when completeWithPrinterCallback hears from
     * the printer or times out.
     */
    fun printTest(result: MethodChannel.Result) {
        val activePrinter = printer
        if (activePrinter == null) {
            result.error("NOT_CONNECTED", "Printer is not connected yet", null)
            return
        }
        try {
            // Sent first so each print starts from the printer's initial settings before alignment
            // and text are applied.
            activePrinter.printerInit(null)
            activePrinter.setAlignment(1, null)
            activePrinter.printText("ركضة | RAKDHA — وصل اختبار فقط\n", null)
            activePrinter.printText("------------------------\n", null)
            activePrinter.setAlignment(0, null)
            activePrinter.printText("رقم: TEST-ONLY-E1\n", null)
            activePrinter.printText("منتج وهمي أ × 2 = 10000\n", null)
            activePrinter.printText("منتج وهمي ب × 1 = 2500\n", null)
            activePrinter.printText("توصيل وهمي = 1000\n", null)
            activePrinter.printText("------------------------\n", null)
            activePrinter.printText("الإجمالي الوهمي: 13500 د.ع\n", null)
            activePrinter.setAlignment(1, null)
            activePrinter.printText("هذا الوصل للتجربة وليس طلباً حقيقياً.\n", null)
            // The trailing line feed and the channel answer both happen inside this helper.
            completeWithPrinterCallback(activePrinter, result, "Print confirmed by printer callback")
        } catch (error: RemoteException) {
            // Only RemoteException is caught here, so other exception types propagate to the
            // caller of printTest.
            result.error("PRINT_ERROR", error.message, null)
        }
    }

    /**
     * Sends fixed order text with null callbacks, so success here means the commands were sent,
     * not that paper was printed.
     */
    fun printAcceptedOrder(result: MethodChannel.Result) {
        val activePrinter = printer
        if (activePrinter == null) {
            result.error("NOT_CONNECTED", "Printer is not connected", null)
            return
        }
        try {
            activePrinter.printerInit(null)
            activePrinter.setAlignment(1, null)
            activePrinter.printText("ركضة | RAKDHA\n", null)
            activePrinter.printText("مطعم ركضة\n", null)
            activePrinter.printText("وصل قبول طلب\n", null)
            activePrinter.printText("------------------------\n", null)

            activePrinter.setAlignment(0, null)
            activePrinter.printText("رقم الطلب: 1001\n", null)
            activePrinter.printText("الحالة: مقبول\n", null)
            activePrinter.printText("------------------------\n", null)

            activePrinter.printText("برغر دجاج × 2\n", null)
            activePrinter.printText("السعر: 12000 د.ع\n", null)

            activePrinter.printText("بطاطا × 1\n", null)
            activePrinter.printText("السعر: 3000 د.ع\n", null)

            activePrinter.printText("------------------------\n", null)
            activePrinter.printText("الإجمالي: 15000 د.ع\n", null)

            activePrinter.setAlignment(1, null)
            activePrinter.printText("تم قبول الطلب\n", null)
            activePrinter.printText("شكراً لاستخدام ركضة\n", null)
            activePrinter.lineWrap(3, null)

            result.success("Accepted order print command sent")
        } catch (error: Exception) {
            result.error("PRINT_ACCEPTED_ERROR", error.message, null)
        }
    }

    /**
     * Same flow as printAcceptedOrder, with fixed rejection text and no item section.
     */
    fun printRejectedOrder(result: MethodChannel.Result) {
        val activePrinter = printer
        if (activePrinter == null) {
            result.error("NOT_CONNECTED", "Printer is not connected", null)
            return
        }
        try {
            activePrinter.printerInit(null)
            activePrinter.setAlignment(1, null)
            activePrinter.printText("ركضة | RAKDHA\n", null)
            activePrinter.printText("مطعم ركضة\n", null)
            activePrinter.printText("وصل رفض طلب\n", null)
            activePrinter.printText("------------------------\n", null)

            activePrinter.setAlignment(0, null)
            activePrinter.printText("رقم الطلب: 1002\n", null)
            activePrinter.printText("الحالة: مرفوض\n", null)
            activePrinter.printText("السبب: الصنف غير متوفر\n", null)
            activePrinter.printText("------------------------\n", null)

            activePrinter.setAlignment(1, null)
            activePrinter.printText("تم رفض الطلب\n", null)
            activePrinter.lineWrap(3, null)

            result.success("Rejected order print command sent")
        } catch (error: Exception) {
            result.error("PRINT_REJECTED_ERROR", error.message, null)
        }
    }

    /**
     * Works in two phases: every field is checked and each line built into lines first, and only
     * then are commands sent, so invalid data never leaves a partly printed receipt.
     */
    fun printOrderReceipt(order: Map<*, *>, result: MethodChannel.Result) {
        val activePrinter = printer
        if (activePrinter == null) {
            result.error("NOT_CONNECTED", "Printer is not connected", null)
            return
        }
        val lines = mutableListOf<String>()
        // Validate the order and build all receipt lines before anything is sent to the printer.
        try {
            // Missing keys become an empty string; present values go through toString, are trimmed
            // and cut to maxLength characters.
            fun field(name: String, maxLength: Int = 100): String =
                order[name]?.toString()?.trim()?.take(maxLength).orEmpty()

            val orderId = field("orderId", 80)
            val restaurantName = field("restaurantName")
            val customerName = field("customerName")
            val status = field("status")
            // Any of three signals marks a test receipt: a true testOnly flag, the fixed test
            // order id, or the marker text in the restaurant name. Test receipts drop the
            // restaurant name, customer and status lines.
            val isTest = order["testOnly"] == true ||
                orderId == "TEST-ONLY-E1" ||
                restaurantName.contains("وصل اختبار فقط")
            val safeDisclaimer = field("disclaimer", 200)
            require(orderId.isNotBlank()) { "Missing orderId" }
            // Status must be exactly one of these two lowercase words; anything else fails before
            // printing.
            require(status == "accepted" || status == "rejected") { "Invalid status" }

            if (isTest) {
                lines += "ركضة | RAKDHA — وصل اختبار فقط"
            } else {
                lines += "ركضة | RAKDHA"
                lines += restaurantName.ifBlank { "المطعم" }
                lines += if (status == "accepted") "وصل قبول طلب" else "وصل رفض طلب"
            }
            lines += "------------------------"
            lines += "رقم الطلب: $orderId"
            if (!isTest && customerName.isNotBlank()) lines += "الزبون: $customerName"
            if (!isTest) {
                lines += if (status == "accepted") "الحالة: مقبول" else "الحالة: مرفوض"
            }

            if (status == "accepted") {
                // Accepted orders need 1 to 100 items; rejected orders ignore items entirely.
                val items = order["items"] as? List<*> ?: throw IllegalArgumentException("Invalid items")
                if (items.isEmpty() || items.size > 100) throw IllegalArgumentException("Invalid items")
                val itemLines = mutableListOf<String>()
                var computedSubtotal = 0L
                items.forEach { rawItem ->
                    val item = rawItem as? Map<*, *> ?: throw IllegalArgumentException("Invalid item")
                    val name = item["name"]?.toString()?.trim()?.take(100).orEmpty()
                    // Quantity and unit price must be whole non-negative numbers via
                    // requiredMinor; quantity must also lie in 1..10000.
                    val quantity = requiredMinor(item["quantity"], "quantity")
                    val unitPrice = requiredMinor(item["unitPriceMinor"], "unitPriceMinor")
                    if (name.isEmpty() || quantity !in 1..10_000) {
                        throw IllegalArgumentException("Invalid item values")
                    }
                    // multiplyExact and addExact throw ArithmeticException on Long overflow, which
                    // the catch below turns into INVALID_RECEIPT. Example: quantity 2 at 600000
                    // gives a line total of 1200000, printed by money as 12000.
                    val lineTotal = Math.multiplyExact(quantity, unitPrice)
                    computedSubtotal = Math.addExact(computedSubtotal, lineTotal)
                    itemLines += "$name × $quantity"
                    itemLines += "السعر: ${money(lineTotal)} د.ع"
                }
                // A missing delivery fee counts as 0; a present one must pass the same checks as
                // item values.
                val deliveryFee = requiredMinor(
                    order["deliveryFeeMinor"] ?: 0,
                    "deliveryFeeMinor",
                )
                val total = Math.addExact(computedSubtotal, deliveryFee)
                // The caller's totalMinor must equal the recomputed subtotal plus delivery: items
                // of 1200000 and 300000 plus a fee of 100000 need totalMinor 1600000, otherwise
                // the receipt is rejected.
                if (requiredMinor(order["totalMinor"], "totalMinor") != total) {
                    throw IllegalArgumentException("Receipt total mismatch")
                }
                lines += "------------------------"
                // Item lines join the receipt only after the total check passes, two lines per
                // item.
                lines += itemLines
                lines += "------------------------"
                lines += "المنتجات: ${money(computedSubtotal)} د.ع"
                lines += "التوصيل: ${money(deliveryFee)} د.ع"
                lines += "الإجمالي: ${money(total)} د.ع"
            } else {
                // For rejected orders the optional reason is cut to 200 characters and left out
                // when blank.
                val reason = field("reason", 200)
                if (reason.isNotBlank()) lines += "السبب: $reason"
            }

            if (isTest) {
                // A caller-supplied disclaimer replaces the default closing text, on test receipts
                // only.
                lines += safeDisclaimer.ifBlank { "هذا الوصل للتجربة وليس طلباً حقيقياً." }
            } else {
                lines += "شكراً لاستخدام ركضة"
            }
        } catch (error: Exception) {
            // Validation errors, including failed casts and overflow, all answer INVALID_RECEIPT
            // and return before the printer is touched.
            result.error("INVALID_RECEIPT", error.message ?: "Invalid receipt data", null)
            return
        }
        try {
            activePrinter.printerInit(null)
            // Every built line is printed with this one alignment, unlike the fixed receipts which
            // switch alignment between sections.
            activePrinter.setAlignment(1, null)
            for (line in lines) activePrinter.printText("$line\n", null)
            completeWithPrinterCallback(
                activePrinter,
                result,
                "Print confirmed by printer callback",
            )
        } catch (error: Exception) {
            result.error("PRINT_RECEIPT_ERROR", error.message, null)
        }
    }

    // Formats an amount given in minor units (hundredths) as "major" or "major.mm".
    private fun money(amount: Long): String {
        // Example: 1250 gives 12.50, 1205 gives 12.05 and 1200 gives 12. Callers pass only values
        // from requiredMinor, so amount and minor are never negative.
        val major = amount / 100
        val minor = amount % 100
        return if (minor == 0L) major.toString() else "$major.${minor.toString().padStart(2, '0')}"
    }

    // Accepts only non-negative whole numbers.
    private fun requiredMinor(value: Any?, name: String): Long {
        // Any Number type is accepted; null, strings or other types throw a Missing error.
        val number = value as? Number ?: throw IllegalArgumentException("Missing $name")
        val longValue = number.toLong()
        // Negatives fail the first test; fractions fail the second, since 2.5 becomes 2 through
        // toLong and 2.0 differs from 2.5.
        if (longValue < 0 || number.toDouble() != longValue.toDouble()) {
            throw IllegalArgumentException("Invalid $name")
        }
        return longValue
    }

    /**
     * Sends the final three-line feed with a result callback and turns the first of callback
     * success, callback failure, thrown exception or timeout into the single channel answer.
     */
    private fun completeWithPrinterCallback(
        service: SunmiPrinterService,
        result: MethodChannel.Result,
        successMessage: String,
    ) {
        // Shared by every callback path and the timeout; compareAndSet in finish lets only the
        // first of them answer, so the result is replied to once.
        val completed = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())

        // Answers the channel result at most once, on the main thread.
        fun finish(success: Boolean, code: String?, message: String?) {
            if (!completed.compareAndSet(false, true)) return
            // Posting to the main looper keeps the reply on the main thread whichever thread the
            // printer callback arrives on.
            mainHandler.post {
                if (success) {
                    result.success(successMessage)
                } else {
                    result.error(code ?: "PRINT_FAILED", message, null)
                }
            }
        }

        val resultCallback = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                if (isSuccess) {
                    finish(true, null, null)
                } else {
                    finish(false, "PRINT_FAILED", "Printer reported failure (check paper/cover)")
                }
            }

            // String results carry no completion signal here, so they are ignored.
            override fun onReturnString(value: String?) = Unit

            // Code 1 or a message containing the English or the Arabic paper substring maps to
            // PAPER_ERROR; every other exception maps to PRINT_EXCEPTION.
            override fun onRaiseException(code: Int, msg: String?) {
                val paperIssue = code == 1 ||
                    msg?.contains("paper", ignoreCase = true) == true ||
                    msg?.contains("ورق", ignoreCase = true) == true
                finish(
                    false,
                    if (paperIssue) "PAPER_ERROR" else "PRINT_EXCEPTION",
                    msg ?: "printer exception code=$code",
                )
            }

            override fun onPrintResult(code: Int, msg: String?) {
                // Code 0 counts as success; otherwise code 1 or a message containing paper maps to
                // PAPER_ERROR, and the rest to PRINT_FAILED.
                if (code == 0) {
                    finish(true, null, null)
                } else {
                    val paperIssue = code == 1 ||
                        msg?.contains("paper", ignoreCase = true) == true
                    finish(
                        false,
                        if (paperIssue) "PAPER_ERROR" else "PRINT_FAILED",
                        msg ?: "print result code=$code",
                    )
                }
            }
        }

        try {
            service.lineWrap(3, resultCallback)
            // The timeout is scheduled only after lineWrap returns; if a callback has already
            // answered, finish ignores it when it fires after 8000 ms.
            mainHandler.postDelayed(
                {
                    finish(false, "PRINT_TIMEOUT", "No printer callback within timeout")
                },
                8000L,
            )
        } catch (error: Exception) {
            // A throw from lineWrap answers at once, and no timeout is scheduled.
            finish(false, "PRINT_RECEIPT_ERROR", error.message)
        }
    }
}
