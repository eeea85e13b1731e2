// Stand-in for the SUNMI printer library's InnerResultCallback, which no registry here serves:
// how a printer reports the outcome of a command.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
