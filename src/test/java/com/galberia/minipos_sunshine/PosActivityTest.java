/*
 * Tests PosActivity, where a customer is found before checkout, along with the main menu that
 * leads to it. The fixture stores two customers and the terminal code T01. enter() opens a new POS
 * screen, types into the customer dialog and taps next. Each lookup that succeeds writes
 * Cust_Record and starts MenuActivity. Further tests cover the barcode scanner result, failed
 * uploads, the upload reply and the day-change reset on a POS tick.
 */
package com.galberia.minipos_sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

public class PosActivityTest extends HostTest {

    PosActivity pos;

    @Before
    public void customers() {
        // The fields run ID, customer code, fees, card number and name, in the order of the puts
        // below.
        for (String[] c : new String[][]{{"1001", "C1001", "150.00", "88001001", "王小明"}, {"1002", "C1002", "180.00", "88001002", "林美美"}}) {
            ContentValues cv = new ContentValues();
            cv.put(DBHelper.SQL_Cust_ID, c[0]);
            cv.put(DBHelper.SQL_Cust_CN, c[1]);
            cv.put(DBHelper.SQL_Cust_Fees, c[2]);
            cv.put(DBHelper.SQL_Cust_Card, c[3]);
            cv.put(DBHelper.SQL_Cust_Name, c[4]);
            db().insert(DBHelper.SQL_Cust_Table, null, cv);
        }
        // Uploads are sent under this code. T01 is one the server knows.
        prefs("Devices_Info").edit().putString("terminal_cn", "T01").commit();
    }

    Dialog customerDialog() {
        // Each call builds a new activity and stores it in pos, which the scanner test then uses.
        pos = Robolectric.buildActivity(PosActivity.class).setup().get();
        pos.findViewById(R.id.customerBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    void enter(String id) {
        Dialog d = customerDialog();
        ((EditText) d.findViewById(R.id.custdialog_idET)).setText(id);
        d.findViewById(R.id.custdialog_nextbtn).performClick();
    }

    @Test
    public void mainMenuOpensPosAndSettlementAndPosBackReturnsToIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_posBtn).performClick();
        assertEquals(PosActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.main_settlementBtn).performClick();
        assertEquals(SettlementActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Built here without the customer dialog, just to check what back does.
        PosActivity pos = Robolectric.buildActivity(PosActivity.class).setup().get();
        // Back goes to MainActivity by a new start and finishes the POS screen.
        pos.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(pos.isFinishing());
    }

    @Test
    public void customerByIdOrCardOpensCheckout() {
        // Lookup by customer ID.
        enter("1001");
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("1001 C1001 150.00 王小明", record());

        // 88001002 is the second customer's card number, so a card finds that customer too.
        enter("88001002");
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("1002 C1002 180.00 林美美", record());

        // A value that matches neither an ID nor a card gives a toast and starts nothing.
        enter("4242");
        assertEquals("此學生不存在", toast());
        assertNull(nextStarted());
    }

    String record() {
        android.content.SharedPreferences r = prefs("Cust_Record");
        // Missing keys read as "", so an empty record gives three spaces.
        return r.getString("id", "") + " " + r.getString("cn", "") + " " + r.getString("fees", "") + " " + r.getString("name", "");
    }

    @Test
    public void scannerResultGoesThroughCustomerCheck() {
        customerDialog().findViewById(R.id.custdialog_scanIV).performClick();
        // The scan icon starts the scanner activity and waits for its result.
        ShadowActivity.IntentForResult scan = shadowOf(pos).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));

        // A cancelled scan only shows a toast.
        shadowOf(pos).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", toast());

        // The scanned text goes through the same check as typed input: card 88001001 finds
        // customer 1001.
        shadowOf(pos).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "88001001"));
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("1001", prefs("Cust_Record").getString("id", null));
    }

    @Test
    public void uploadFailuresShowDialogs() {
        sale("SS1-261212-0001", "150.0", "2026-12-12 09:00:00", "0");
        // The server does not know T99, so the upload is refused rather than the connection
        // failing.
        prefs("Devices_Info").edit().putString("terminal_cn", "T99").commit();
        Robolectric.buildActivity(PosActivity.class).setup();
        Host.run(10500);
        assertTrue(Host.until(() -> "上傳失敗".equals(alertTitle())));
        // A refused upload leaves the sale unsynced.
        assertEquals("0", column("SELECT Sync FROM Sales_Table"));

        failedUploadsShowOneDialog();
    }

    @Test
    public void uploadReplyMarksOnlyTheSentSales() {
        // Passes PosActivity's uploadSales to the shared reply scenario.
        replyMarksOnlyTheSentSales(Robolectric.buildActivity(PosActivity.class).setup().get()::uploadSales);
    }

    @Test
    public void dayChangeOnPosTickResetsCounterAndDropsOldSyncedSales() {
        // Unlike the login test, no old receipt date is set, so only the tick's reset can produce
        // the one checked below.
        prefs("Devices_Info").edit().putString("last_login", "2000-01-01").putInt("counter", 7).commit();
        sale("old-synced", "1", "2000-01-01 09:00:00", "1");
        sale("old-unsynced", "1", "2000-01-01 09:00:00", "0");
        sale("today-synced", "1", LoginActivityTest.TODAY + " 09:00:00", "1");
        Robolectric.buildActivity(PosActivity.class).setup();
        Host.run(10500);
        assertTrue(Host.until(() -> prefs("Devices_Info").getInt("counter", -1) == 0));
        // Dropping the century and the dashes turns yyyy-MM-dd into yyMMdd, the form rformatdate
        // stores.
        assertEquals(LoginActivityTest.TODAY.substring(2).replace("-", ""), prefs("Devices_Info").getString("rformatdate", null));
        // Only the old row that was already synced is removed.
        assertTrue(Host.until(() -> column("SELECT Doc_Num FROM Sales_Table").equals("old-unsynced today-synced")));

        // The next sale's counter survives the next tick and the next POS screen.
        prefs("Devices_Info").edit().putInt("counter", 3).commit();
        // A new POS screen and its first tick on the same day must not reset the counter again.
        Robolectric.buildActivity(PosActivity.class).setup();
        Host.run(10500);
        assertEquals(3, prefs("Devices_Info").getInt("counter", 0));
    }
}
