/*
 * Tests SettlementActivity, the daily takings list. Today's list comes from local sales rows
 * whatever their sync state. For another date, the screen lists what the server holds for this
 * terminal. start() saves the terminal code and name before building the activity, because the
 * screen reads them. Printing, a lost printer and the shared upload scenarios are checked as well.
 */
package com.galberia.minipos_sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

public class SettlementActivityTest extends HostTest {

    static final String TODAY = LoginActivityTest.TODAY;

    SettlementActivity start() {
        // The terminal name is printed at the top of the settlement slip.
        prefs("Devices_Info").edit().putString("terminal_cn", "T01").putString("terminal_name", "Sunshine 收費機 1").commit();
        return Robolectric.buildActivity(SettlementActivity.class).setup().get();
    }

    int rows(SettlementActivity a) {
        // Counts the rows the list adapter holds.
        return ((ListView) a.findViewById(R.id.settlement_itemLV)).getAdapter().getCount();
    }

    @Test
    public void todayListsLocalSalesWithTotal() {
        // With no sales today, a toast shows and the list is empty.
        SettlementActivity none = start();
        assertEquals("今日沒有收入", toast());
        assertEquals(0, rows(none));

        sale("SS1-A-0001", "150.0", TODAY + " 09:00:00", "0");
        sale("SS1-A-0002", "130.0", TODAY + " 10:00:00", "1");
        // This sale is on another day, so it is left out even though it is synced.
        sale("SS1-Z-0001", "99.0", "2000-01-01 10:00:00", "1");
        SettlementActivity a = start();
        assertEquals(2, rows(a));
        // Unsynced and synced sales both count: 150 plus 130 is 280.
        assertEquals("總額 ：RM280.00", text(a, R.id.settlement_totalTV));
    }

    @Test
    public void anotherDateListsThatDaysUploadedSalesFromTheServer() {
        // Two unsynced sales on a past day. The server only learns of them once they are uploaded.
        sale("SS1-B-0001", "150.0", "2020-05-04 09:00:00", "0");
        sale("SS1-B-0002", "120.0", "2020-05-04 11:00:00", "0");
        SettlementActivity a = start();
        // The first tick uploads them, and the wait ends once the server holds both under T01.
        Host.run(10500);
        assertTrue(Host.until(() -> host.server.uploadsOf("T01").size() == 2));

        a.findViewById(R.id.settlement_DateTV).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 4 is shown as 05.
        d.updateDate(2020, 4, 4);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> rows(a) == 2));
        assertEquals("收入日期 ： 2020-05-04", text(a, R.id.settlement_DateTV));
        // The server's two sales for that day total 150 plus 120, which is 270.
        assertEquals("總額 ：RM270.00", text(a, R.id.settlement_totalTV));
    }

    @Test
    public void printSendsTheDaysListAndTotal() {
        sale("SS1-A-0001", "150.0", TODAY + " 09:00:00", "0");
        SettlementActivity a = start();
        a.findViewById(R.id.settlement_printBtn).performClick();
        // "Total" comes near the end of the slip, so waiting for it means the body has been
        // printed.
        assertTrue(Host.until(() -> host.printer.text().contains("Total")));
        String paper = host.printer.text();
        for (String line : new String[]{"Sunshine 收費機 1", "Date : " + TODAY, "SS1-A-0001", "Total :", "RM150.00"}) {
            assertTrue(line + " in\n" + paper, paper.contains(line));
        }

        // After the printer service drops, printing only shows the not-connected toast.
        printerDisconnects();
        a.findViewById(R.id.settlement_printBtn).performClick();
        assertEquals("印表機未連接", toast());
    }

    @Test
    public void uploadReplyMarksOnlyTheSentSales() {
        // start() both saves the terminal settings and builds the screen whose uploadSales is
        // tested.
        replyMarksOnlyTheSentSales(start()::uploadSales);
    }

    @Test
    public void serverGoneShowsOneFailureDialog() {
        start();
        failedUploadsShowOneDialog();
    }
}
