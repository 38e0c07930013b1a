// Stand-in for the receipt printer's callback interface, which only the device provides: the
// methods that MenuActivity and SettlementActivity implement, in the forms they implement them.
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
}
