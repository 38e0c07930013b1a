// Stand-in for the receipt printer's service interface, which only the device provides: the
// methods that MenuActivity and SettlementActivity call, in the forms they call them.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void printerSelfChecking(ICallback callback);
    void sendRAWData(in byte[] data, ICallback callback);
    void setAlignment(int alignment, ICallback callback);
    void printText(String text, ICallback callback);
    void printTextWithFont(String text, String typeface, int fontSize, ICallback callback);
    void lineWrap(int lines, ICallback callback);
    void printColumnsText(in String[] texts, in int[] widths, in int[] aligns, ICallback callback);
}
