/*
 * Tests MenuActivity, the checkout screen for one customer. The fixture writes the customer
 * record, the staff code, the device and receipt settings with counter 41, and three discounts,
 * before the activity is built. The tests cover the fee and the one-discount rule, the month
 * picker, paying, rotating after payment, printing, and leaving through complete or cancel. pay()
 * applies the first grade discount before paying, so later checks expect 130.00.
 */
package com.galberia.minipos_sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.Host;

public class MenuActivityTest extends HostTest {

    /**
     * Kept so the rotation test can call configurationChange on the same activity.
     */
    ActivityController<MenuActivity> controller;
    MenuActivity menu;

    @Before
    public void checkout() {
        prefs("Cust_Record").edit().putString("id", "1001").putString("cn", "C1001")
                .putString("fees", "150.00").putString("name", "王小明").commit();
        prefs("User_Info").edit().putString("cn", "S01").commit();
        // Counter 41 makes the next receipt number 42. The prefix, the receipt date and the padded
        // counter then give SS1-261212-0042.
        prefs("Devices_Info").edit().putInt("counter", 41).putString("rformatdate", "261212")
                .putString("resit_prefix", "SS1-").putString("item", "學費")
                .putString("header1", "Sunshine Learning Centre").putString("header4", "Official Receipt")
                .putString("footer1", "Thank you").putString("footer2", "謝謝").commit();
        // Type 1 rows fill the grade grid (two items) and type 2 rows fill the other grid (one
        // item). Prices are amounts taken off the fee.
        for (String[] d : new String[][]{{"1", "Grade A", "20"}, {"1", "Grade B", "10"}, {"2", "Sibling", "15"}}) {
            ContentValues cv = new ContentValues();
            cv.put(DBHelper.SQL_Disc_Type, d[0]);
            cv.put(DBHelper.SQL_Disc_Name, d[1]);
            cv.put(DBHelper.SQL_Disc_Price, d[2]);
            cv.put(DBHelper.SQL_Disc_Month, "");
            db().insert(DBHelper.SQL_Disc_Table, null, cv);
        }
        // Built last, so onCreate reads the prefs and rows written above.
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
    }

    void tap(int grid, int position) {
        GridView g = menu.findViewById(grid);
        // Builds the row view from the adapter and passes the position as both position and id,
        // which reaches the grid's OnItemClickListener.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
    }

    String total() {
        return text(menu, R.id.ordered_totalTV);
    }

    @Test
    public void checkoutShowsFeeAndAppliesOneDiscountAtATime() {
        // The default title uses the current month in yy MMM form.
        String month = new SimpleDateFormat("yy MMM").format(new Date());
        assertEquals("學員 : 王小明", text(menu, R.id.ordered_stu_nameTV));
        assertEquals("學費 - " + month, text(menu, R.id.orderedName_TV));
        assertEquals("RM150.00", text(menu, R.id.orderedPrice_TV));
        assertEquals(2, ((GridView) menu.findViewById(R.id.grade_discGV)).getAdapter().getCount());
        assertEquals(1, ((GridView) menu.findViewById(R.id.other_discGV)).getAdapter().getCount());

        // Grade A takes 20 off: 150 minus 20 is 130.
        tap(R.id.grade_discGV, 0);
        assertEquals("總額 : RM130.00", total());
        // A second discount is refused while one is applied, and the total stays 130.
        tap(R.id.other_discGV, 0);
        assertEquals("只能選擇一個折扣", toast());
        assertEquals("總額 : RM130.00", total());
        // Tapping the applied discount again removes it, so the total returns to 150.
        tap(R.id.grade_discGV, 0);
        assertEquals("總額 : RM150.00", total());
        // With no discount applied, Sibling takes 15 off: 150 minus 15 is 135.
        tap(R.id.other_discGV, 0);
        assertEquals("總額 : RM135.00", total());
    }

    @Test
    public void monthPickerSetsMonthAndTitle() {
        menu.findViewById(R.id.ordered_stu_dateTV).performClick();
        // The dialog is shown as a fragment, so the test waits until it is attached.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Child 0 is the year picker and child 1 the month picker, following the order
        // MonthYearPickerDialog adds them.
        NumberPicker year = (NumberPicker) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0);
        NumberPicker month = (NumberPicker) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(1);
        month.setValue(3);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !d.isShowing());
        assertEquals("月份 ： " + year.getValue() + " 3", text(menu, R.id.ordered_stu_dateTV));
        assertEquals("學費 - （" + year.getValue() + " 3）", text(menu, R.id.orderedName_TV));
    }

    void pay() {
        tap(R.id.grade_discGV, 0);
        menu.findViewById(R.id.ordered_payBtn).performClick();
    }

    @Test
    public void payRecordsTheSaleAndSavesTheCounter() {
        pay();
        assertEquals("支付完成", toast());
        // One row holds receipt 0042, amount 130 after the discount, customer C1001, staff S01 and
        // Sync 0, which means not yet uploaded.
        assertEquals("SS1-261212-0042 130.0 C1001 S01 0", column("SELECT Doc_Num || ' ' || Final_Amt || ' ' || Cust"
                + " || ' ' || Sales_Person || ' ' || Sync FROM Sales_Table"));
        assertEquals(42, prefs("Devices_Info").getInt("counter", 0));
        // Paying clears the customer record, and the screen switches from the pay panel to the
        // receipt panel.
        assertTrue(prefs("Cust_Record").getAll().isEmpty());
        assertEquals(View.GONE, menu.findViewById(R.id.prePayLL).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.afterPayLL).getVisibility());
        assertFalse(menu.findViewById(R.id.grade_discGV).isShown());
    }

    @Test
    public void turningTheScreenAfterPayKeepsTheReceiptScreen() {
        pay();
        // Switches the device to landscape before the configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance means the activity was not recreated, so the paid state survives.
        assertEquals(menu, controller.get());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.afterPayLL).getVisibility());
        assertEquals("總額 : RM130.00", total());
    }

    @Test
    public void printSendsTheReceiptToThePrinter() {
        pay();
        menu.findViewById(R.id.ordered_printBtn).performClick();
        // The wait ends once the last footer line has reached the printer.
        assertTrue(Host.until(() -> host.printer.text().contains("謝謝")));
        String receipt = host.printer.text();
        for (String line : new String[]{"Sunshine Learning Centre", "Official Receipt", "Student : 王小明",
                "No. : SS1-261212-0042", "Date: ", "學費 - ", "RM130.00", "Thank you"}) {
            // The message carries the whole receipt, so a failure shows what was printed.
            assertTrue(line + " in\n" + receipt, receipt.contains(line));
        }

        // After the printer service drops, printing only shows the not-connected toast.
        printerDisconnects();
        menu.findViewById(R.id.ordered_printBtn).performClick();
        assertEquals("印表機未連接", toast());
    }

    @Test
    public void completeAndCancelReturnToPos() {
        pay();
        menu.findViewById(R.id.ordered_completeBtn).performClick();
        Intent complete = nextStarted();
        assertEquals(PosActivity.class.getName(), complete.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from POS cannot return to the
        // paid receipt.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, complete.getFlags());

        // Calling the fixture again rewrites the prefs and builds a new activity into menu.
        checkout();
        menu.findViewById(R.id.ordered_cancelBtn).performClick();
        assertEquals(PosActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs("Cust_Record").getAll().isEmpty());
        // Cancel also clears the customer record and finishes the screen.
        assertTrue(menu.isFinishing());
    }
}
