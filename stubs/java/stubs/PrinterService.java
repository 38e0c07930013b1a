/*
 * Stand-in for the receipt printer's service, which only the device provides. It lays out what the
 * app sends as receipt text (alignment, columns padded to their widths, line feeds) on a paper of
 * WIDTH characters and keeps it for reading; raw bytes and font sizes are ignored.
 */
package stubs;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class PrinterService extends IWoyouService.Stub {

    public static final int WIDTH = 32;

    private final StringBuilder paper = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int alignment;

    /** Everything printed so far, the unfinished line included. */
    public synchronized String text() {
        return paper.toString() + line;
    }

    @Override
    public synchronized void printerSelfChecking(ICallback callback) {
        printText("SELF CHECK OK\n", callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) {
        done(callback);
    }

    @Override
    public synchronized void setAlignment(int alignment, ICallback callback) {
        this.alignment = alignment;
        done(callback);
    }

    @Override
    public synchronized void printText(String text, ICallback callback) {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                feed();
            } else {
                line.append(c);
            }
        }
        done(callback);
    }

    @Override
    public void printTextWithFont(String text, String typeface, int fontSize, ICallback callback) {
        printText(text, callback);
    }

    /** Ends the unfinished line, if any, and feeds blank lines up to the given count. */
    @Override
    public synchronized void lineWrap(int lines, ICallback callback) {
        if (line.length() > 0) {
            feed();
            lines--;
        }
        for (int i = 0; i < lines; i++) {
            feed();
        }
        done(callback);
    }

    @Override
    public synchronized void printColumnsText(String[] texts, int[] widths, int[] aligns, ICallback callback) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            row.append(pad(texts[i], widths[i], aligns[i]));
        }
        if (line.length() > 0) {
            feed();
        }
        paper.append(row).append('\n');
        done(callback);
    }

    private void feed() {
        paper.append(pad(line.toString(), WIDTH, alignment).replaceAll(" +$", "")).append('\n');
        line.setLength(0);
    }

    /** Pads text to width: 0 left, 1 centre, 2 right. Longer text is kept whole. */
    private static String pad(String text, int width, int align) {
        int space = Math.max(0, width - text.length());
        int before = align == 2 ? space : align == 1 ? space / 2 : 0;
        return " ".repeat(before) + text + " ".repeat(space - before);
    }

    private static void done(ICallback callback) {
        if (callback != null) {
            try {
                callback.onRunResult(true);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
