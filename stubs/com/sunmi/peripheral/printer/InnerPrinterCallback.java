// Stand-in for the SUNMI printer library's InnerPrinterCallback, which no registry here serves:
// told by InnerPrinterManager when the printer's service comes and goes.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
