/*
 * Stand-in for the fee terminal itself under Robolectric, its host here: it starts the API server
 * stand-in and points the app's api_url setting (Devices_Info) at it, hands the printer stand-in
 * to the app's bindService for the printer's intent, turns the network on, and runs the main
 * looper in step with real time, so that Volley's replies and the screens' 10-second ticks arrive.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {

    public static final String PRINTER = "woyou.aidlservice.jiuiv5";

    public final ApiServer server;
    public final PrinterService printer = new PrinterService();

    public Host() throws IOException {
        server = new ApiServer(Paths.get("stubs/server-data.json"), 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setPackage(PRINTER).setAction(PRINTER + ".IWoyouService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PRINTER, PRINTER + ".PrinterService"), printer);
        app.getSharedPreferences("Devices_Info", Context.MODE_PRIVATE).edit()
                .putString("api_url", server.url()).commit();
        setNetwork(true);
    }

    public static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper for this long, its clock moving with real time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            sleep(50);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.shadowMainLooper().idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(25);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
