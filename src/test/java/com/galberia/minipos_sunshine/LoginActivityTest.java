/*
 * Drives LoginActivity against the host's server. It covers the start-up download of user,
 * customer and discount tables and terminal settings, the version check, a refused device
 * passcode, starting offline, the settings dialog, PIN login, the periodic sales upload and the
 * day-change reset. Most tests wait for downloaded() before acting, because the download finishes
 * some time after the activity starts. Other test classes reuse TODAY to build sale dates.
 */
package com.galberia.minipos_sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.ApiServer;
import stubs.Host;

public class LoginActivityTest extends HostTest {

    /**
     * Uses the same yyyy-MM-dd form as the stored last_login and the date prefix of sale rows.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    LoginActivity start() {
        // setup() takes the activity through create, start and resume, so it starts its download.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    boolean downloaded() {
        // Both must hold: the terminal settings are saved and the latest toast is the
        // check-finished message.
        return prefs("Devices_Info").contains("terminal_cn") && "檢查完畢".equals(toast());
    }

    @Test
    public void startDownloadsTablesAndTerminal() {
        LoginActivity a = start();
        // A fresh install has no last login, so only the label shows.
        assertEquals("版本：1.0", text(a, R.id.versionTV));
        assertEquals("最後登入: ", text(a, R.id.lastloginTV));

        assertTrue(Host.until(this::downloaded));
        assertEquals("Sunshine 收費機 1", text(a, R.id.loginTitleTV));
        assertEquals("S01 S02", column("SELECT ID FROM User_Table"));
        assertEquals("1001 1002", column("SELECT Cust_ID FROM Cust_Table"));
        assertEquals("Grade A Grade B Sibling", column("SELECT Name FROM Disc_Table"));
        assertEquals("T01", prefs("Devices_Info").getString("terminal_cn", null));
        assertEquals("SS1-", prefs("Devices_Info").getString("resit_prefix", null));
        assertEquals("謝謝", prefs("Devices_Info").getString("footer2", null));
        assertTrue(a.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void versionCheckShowsLoginOrUpdatePanel() throws Exception {
        LoginActivity same = start();
        // When the server's version equals the app's, the update panel stays hidden but its
        // message is still filled in.
        assertTrue(Host.until(() -> same.findViewById(R.id.updateLinear).getVisibility() == View.GONE
                && text(same, R.id.updateTV).length() > 0));
        assertEquals(View.VISIBLE, same.findViewById(R.id.loginLinear).getVisibility());

        // Copies the server data to a temporary file and raises the version to 2.0 with a new
        // message. The replace must match the file text exactly, or the second server would report
        // the same version.
        Path data = Files.createTempFile("server-data", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/server-data.json"))
                .replace("\"v\": \"1.0\", \"m\": \"已是最新版本。\"", "\"v\": \"2.0\", \"m\": \"請更新\""));
        ApiServer newer = new ApiServer(data, 0);
        // api_url is pointed at the second server so the next start asks it.
        prefs("Devices_Info").edit().putString("api_url", newer.url()).commit();
        LoginActivity other = start();
        assertTrue(Host.until(() -> other.findViewById(R.id.updateLinear).getVisibility() == View.VISIBLE));
        assertEquals("請更新", text(other, R.id.updateTV));
        assertEquals(View.GONE, other.findViewById(R.id.loginLinear).getVisibility());
        // Stops the second server. The base class stops only the one on host.
        newer.stop();
    }

    @Test
    public void passcodeOfNoTerminalIsRefused() {
        // A passcode the server does not know gets the refusal toast, and nothing is stored.
        prefs("Devices_Info").edit().putString("passcode", "nope").commit();
        start();
        assertTrue(Host.until(() -> "設備密碼不正確，請檢查。".equals(toast())));
        assertEquals("", column("SELECT ID FROM User_Table"));
        assertFalse(prefs("Devices_Info").contains("terminal_cn"));
    }

    @Test
    public void withoutNetworkLoginIsEnabledAtOnce() {
        // With the network off, login is enabled at once. After 1000 ms no toast has appeared, so
        // no download was tried.
        Host.setNetwork(false);
        LoginActivity a = start();
        assertTrue(a.findViewById(R.id.loginBtn).isEnabled());
        Host.run(1000);
        assertNull(toast());
    }

    @Test
    public void settingsDialogSavesAndDownloadsAgain() {
        LoginActivity a = start();
        Host.until(this::downloaded);
        // A long press on login opens the settings dialog.
        a.findViewById(R.id.loginBtn).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText count = d.findViewById(R.id.setdialog_countET), pass = d.findViewById(R.id.setdialog_passET);
        EditText format = d.findViewById(R.id.setdialog_formatET), url = d.findViewById(R.id.setdialog_ipET);
        // These are the values a fresh install shows: counter 0, the default passcode and the
        // server address in use.
        assertEquals("0", count.getText().toString());
        assertEquals("abc123", pass.getText().toString());
        assertEquals(host.server.url(), url.getText().toString());

        // Any empty field blocks saving, with a toast, and the dialog stays open.
        format.setText("");
        d.findViewById(R.id.setdialog_nextbtn).performClick();
        assertEquals("請填寫內容。", toast());
        assertTrue(d.isShowing());

        count.setText("5");
        pass.setText("def456");
        // The receipt date field takes the yyMMdd form, here a six-digit date.
        format.setText("261201");
        d.findViewById(R.id.setdialog_nextbtn).performClick();
        assertFalse(d.isShowing());
        assertEquals(5, prefs("Devices_Info").getInt("counter", 0));
        assertEquals("def456", prefs("Devices_Info").getString("passcode", null));
        assertEquals("261201", prefs("Devices_Info").getString("rformatdate", null));
        // The new passcode belongs to another terminal, so the new download replaces T01 with T02
        // and the title follows.
        assertTrue(Host.until(() -> "T02".equals(prefs("Devices_Info").getString("terminal_cn", null))));
        assertEquals("Sunshine 收費機 2", text(a, R.id.loginTitleTV));
    }

    @Test
    public void staffLoginByPin() {
        LoginActivity a = start();
        Host.until(this::downloaded);
        ((EditText) a.findViewById(R.id.loginPassCodeET)).setText("9999");
        a.findViewById(R.id.loginBtn).performClick();
        // An unknown PIN gives a toast and starts nothing.
        assertEquals("此用戶不存在", toast());
        assertNull(nextStarted());

        ((EditText) a.findViewById(R.id.loginPassCodeET)).setText("5678");
        // PIN 5678 belongs to staff S02. The staff details go to User_Info, and today's date goes
        // to last_login.
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("李老師", prefs("User_Info").getString("name", null));
        assertEquals("S02", prefs("User_Info").getString("cn", null));
        assertEquals(TODAY, prefs("Devices_Info").getString("last_login", null));
    }

    @Test
    public void backOnLoginAfterLoginKeepsTheDaysCounter() {
        // An old last_login makes the first download count as a new day.
        prefs("Devices_Info").edit().putString("last_login", "2000-01-01").commit();
        LoginActivity a = start();
        Host.until(this::downloaded);
        ((EditText) a.findViewById(R.id.loginPassCodeET)).setText("1234");
        a.findViewById(R.id.loginBtn).performClick();
        // The counter is set after login has moved last_login to today.
        prefs("Devices_Info").edit().putInt("counter", 3).commit();
        // 11500 ms is past one 10-second tick. The counter stays 3, so the day reset does not run
        // again on the same day.
        Host.run(11500);
        assertEquals(3, prefs("Devices_Info").getInt("counter", 0));
    }

    @Test
    public void salesUploadEveryTenSecondsMarksThemSynced() {
        // An unsynced sale is stored before the activity starts, so the first tick has something
        // to send.
        sale("SS1-261212-0001", "150.0", TODAY + " 09:00:00", "0");
        start();
        Host.until(this::downloaded);
        // 10500 ms is just past the first tick.
        Host.run(10500);
        assertTrue(Host.until(() -> column("SELECT Sync FROM Sales_Table").equals("1")));
        // The server keeps uploads per terminal code, and T01 is the code the download saved.
        assertEquals("SS1-261212-0001", host.server.uploadsOf("T01").get(0).getAsJsonObject().get("Doc_Num").getAsString());
    }

    @Test
    public void uploadReplyMarksOnlyTheSentSales() {
        LoginActivity a = start();
        Host.until(this::downloaded);
        // The activity's uploadSales is passed as the Consumer that feeds a reply to the screen.
        replyMarksOnlyTheSentSales(a::uploadSales);
    }

    @Test
    public void serverGoneShowsOneFailureDialog() {
        start();
        Host.until(this::downloaded);
        failedUploadsShowOneDialog();
    }

    @Test
    public void dayChangeOnDownloadResetsCounterAndDropsOldSyncedSales() {
        // The stored state is one of an earlier day: an old last login, counter 7 and an old
        // receipt date.
        prefs("Devices_Info").edit().putString("last_login", "2000-01-01").putInt("counter", 7)
                .putString("rformatdate", "000101").commit();
        // Of the three rows, only the old row that is already synced should be deleted. The old
        // unsynced row and today's synced row are kept.
        sale("old-synced", "1", "2000-01-01 09:00:00", "1");
        sale("old-unsynced", "1", "2000-01-01 09:00:00", "0");
        sale("today-synced", "1", TODAY + " 09:00:00", "1");
        start();
        assertTrue(Host.until(() -> prefs("Devices_Info").getInt("counter", -1) == 0));
        // The receipt date becomes today in yyMMdd form.
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), prefs("Devices_Info").getString("rformatdate", null));
        assertEquals("old-unsynced today-synced", column("SELECT Doc_Num FROM Sales_Table"));
        assertEquals(TODAY, prefs("Devices_Info").getString("last_login", null));

        // Once the reset has run, a later tick on the same day leaves the counter alone.
        prefs("Devices_Info").edit().putInt("counter", 3).commit();
        Host.run(10500);
        assertEquals(3, prefs("Devices_Info").getInt("counter", 0));
    }
}
