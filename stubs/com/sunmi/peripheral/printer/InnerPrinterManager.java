// Stand-in for the SUNMI printer library's InnerPrinterManager, which no registry here serves. It
// binds to the printer's service through Android's own bindService and hands the printer on.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class InnerPrinterManager {
    /** The printer's service; its binder is the SunmiPrinterService. */
    public static final ComponentName PRINTER_SERVICE = new ComponentName(
            "com.sunmi.peripheral.printer", "com.sunmi.peripheral.printer.PrinterService");

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                callback.onConnected((SunmiPrinterService) service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        };
        Intent intent = new Intent().setComponent(PRINTER_SERVICE);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
