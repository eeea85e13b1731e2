// Stand-in for the SUNMI device's built-in printer, which can't be had here: a local binder that
// lays out what it is told to print on paper 32 characters wide, answers each result callback as a
// working printer does, and lets printed() read the paper back.
package com.sunmi.peripheral.printer;

import android.os.Binder;

public class StandInPrinter extends Binder implements SunmiPrinterService {
    private static final int WIDTH = 32;
    private final StringBuilder paper = new StringBuilder();
    private int alignment;

    public String printed() {
        return paper.toString();
    }

    @Override
    public void printerInit(InnerResultCallback callback) {
        alignment = 0;
        done(callback);
    }

    @Override
    public void setAlignment(int alignment, InnerResultCallback callback) {
        this.alignment = alignment;
        done(callback);
    }

    @Override
    public void printText(String text, InnerResultCallback callback) {
        int room = Math.max(0, WIDTH - text.strip().length());
        paper.append(" ".repeat(alignment == 1 ? room / 2 : alignment == 2 ? room : 0)).append(text);
        done(callback);
    }

    @Override
    public void lineWrap(int lines, InnerResultCallback callback) {
        paper.append("\n".repeat(lines));
        done(callback);
    }

    private static void done(InnerResultCallback callback) {
        if (callback != null) callback.onRunResult(true);
    }
}
