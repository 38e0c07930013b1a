/*
 * Base class for the Robolectric tests of each screen. Every test gets a new Host before it runs,
 * and that host's server is stopped after it. Helpers open the app's preferences and its database,
 * insert sales rows, read toasts, alert titles, started intents and view text, and cut the printer
 * connection. Two scenario methods take a screen's upload entry point, so each screen is checked
 * for the same upload behaviour.
 */
package com.galberia.minipos_sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.Consumer;

import stubs.Host;

/** The app on the host stand-in: the API server stand-in, the printer stand-in and the network. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /**
     * The Robolectric application of the current test, used as the Context for prefs, DBHelper and
     * the shadow lookups.
     */
    final Application app = RuntimeEnvironment.getApplication();
    Host host;
    /**
     * Opened on first use by db() and then reused for the rest of the test.
     */
    private SQLiteDatabase db;

    @Before
    public void startHost() throws IOException {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.server.stop();
    }

    SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    SQLiteDatabase db() {
        if (db == null) {
            db = new DBHelper(app).getWritableDatabase();
        }
        return db;
    }

    /** The first column of each row the query finds, joined by spaces. */
    String column(String sql) {
        StringBuilder found = new StringBuilder();
        // try-with-resources closes the cursor even when getString throws.
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // A space goes only before the second and later values, so rows 1 then 0 give "1
                // 0". No rows give "".
                found.append(found.length() > 0 ? " " : "").append(c.getString(0));
            }
        }
        return found.toString();
    }

    void sale(String docNum, String amount, String date, String sync) {
        ContentValues cv = new ContentValues();
        // The row ID is "mdtl" plus the document number, which is the form the upload reply in
        // replyMarksOnlyTheSentSales names.
        cv.put(DBHelper.SQL_Sales_ID, "mdtl" + docNum);
        cv.put(DBHelper.SQL_Sales_Doc_Num, docNum);
        cv.put(DBHelper.SQL_Sales_Final_Amt, amount);
        cv.put(DBHelper.SQL_Sales_Date, date);
        cv.put(DBHelper.SQL_Sync, sync);
        db().insert(DBHelper.SQL_Sales_Table, null, cv);
    }

    /** A reply to an upload built before the second sale was stored marks only the first synced. */
    void replyMarksOnlyTheSentSales(Consumer<String> uploadSales) {
        sale("SS1-A-0001", "150.0", "2026-12-12 09:00:00", "0");
        sale("SS1-A-0002", "130.0", "2026-12-12 09:01:00", "0");
        // The reply lists only the first sale's ID and document number.
        uploadSales.accept("[{\"ID\":\"mdtlSS1-A-0001\",\"Doc_Num\":\"SS1-A-0001\"}]");
        // "1 0" means the first row is synced and the second still waits.
        assertTrue(Host.until(() -> column("SELECT Sync FROM Sales_Table").equals("1 0")));
    }

    /** With the server gone, the failure dialogs of two 10-second ticks do not pile up. */
    void failedUploadsShowOneDialog() {
        // Stopping the server makes each upload tick fail.
        host.server.stop();
        // 20500 ms is past both the 10000 and the 20000 tick.
        Host.run(20500);
        // Only dialogs that are still showing and carry the connection-failure title are counted,
        // so exactly one means the second failure did not open another.
        long shown = ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d instanceof AlertDialog && "鏈接失敗".equals(shadowOf((AlertDialog) d).getTitle().toString())).count();
        assertEquals(1, shown);
    }

    /** The printer's service goes away, as when it stops. */
    void printerDisconnects() {
        // Calls onServiceDisconnected on every bound connection, so the app sees the printer
        // service drop. The component name is passed as null.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(null);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null before any alert is shown, so a polling condition reads false instead of
        // failing.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    Intent nextStarted() {
        // Robolectric removes each intent it returns, so a second call without a new start gives
        // null.
        return shadowOf(app).getNextStartedActivity();
    }
}
