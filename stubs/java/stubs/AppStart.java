/*
 * The start: runs the app from the manifest's launcher activity under Robolectric, on the host
 * stand-in (Host), and prints each screen as a user would read it. Steps, separated by ';', act on
 * the screen or dialog in front:
 *   type ID TEXT | click ID | longclick ID | item ID N (tap row N of a grid or list) |
 *   button TEXT | picker N VALUE (the Nth number picker) | date YYYY-MM-DD |
 *   scan [TEXT] (the scanner's result; none: cancelled) | back | wait SECONDS
 * mvn -q test -Dtest=AppStart -Dsteps="type loginPassCodeET 1234; click loginBtn"
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Toast lastToast;
    private int printed;

    @Test
    public void start() throws Exception {
        host = new Host();
        System.out.println("API server stand-in at " + host.server.url());
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println("\n> " + step.trim());
                perform(step.trim().split("\\s+", 3));
                settle();
            }
        }
        host.server.stop();
    }

    private void perform(String[] s) {
        Activity activity = stack.peek().get();
        switch (s[0]) {
            case "type": ((TextView) view(s[1])).setText(s.length > 2 ? s[2] : ""); break;
            case "click": view(s[1]).performClick(); break;
            case "longclick": view(s[1]).performLongClick(); break;
            case "item": {
                AdapterView<?> list = (AdapterView<?>) view(s[1]);
                int n = Integer.parseInt(s[2]);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
                break;
            }
            case "button": find(top(), v -> v instanceof TextView && v.isShown()
                    && ((TextView) v).getText().toString().equals(join(s, 1))).get(0).performClick(); break;
            case "picker": ((NumberPicker) find(top(), v -> v instanceof NumberPicker).get(Integer.parseInt(s[1])))
                    .setValue(Integer.parseInt(s[2])); break;
            case "date": {
                String[] d = s[1].split("-");
                ((DatePicker) find(top(), v -> v instanceof DatePicker).get(0)).updateDate(
                        Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
                break;
            }
            case "scan": {
                Intent scanner = shadowOf(app).getNextStartedActivity();
                Intent data = new Intent();
                if (s.length > 1) {
                    data.putExtra("SCAN_RESULT", join(s, 1));
                }
                shadowOf(activity).receiveResult(scanner, s.length > 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "back": activity.onBackPressed(); break;
            case "wait": Host.run((long) (Double.parseDouble(s[1]) * 1000)); break;
            default: throw new IllegalArgumentException("unknown step: " + s[0]);
        }
    }

    /** Lets replies and started screens arrive, then prints the screen in front. */
    private void settle() {
        Host.run(1500);
        Intent next;
        while ((next = shadowOf(app).peekNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().endsWith("CaptureActivity")) {
                System.out.println("(the scanner is started: give its result with the step scan)");
                break;
            }
            shadowOf(app).getNextStartedActivity();
            open(next);
            Host.run(1500);
        }
        ActivityController<? extends Activity> front = stack.peek();
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                it.remove();
                (c == front ? c.pause().stop() : c).destroy();
            }
        }
        if (!stack.isEmpty() && stack.peek() != front) {
            stack.peek().restart().resume();
        }
        show();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().destroy();
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== " + stack.peek().get().getClass().getSimpleName());
        print(stack.peek().get().getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        String paper = host.printer.text();
        if (paper.length() > printed) {
            System.out.println("  -- printer\n" + paper.substring(printed));
            printed = paper.length();
        }
    }

    private void print(View root, String indent) {
        for (View v : find(root, v -> v.isShown() && (v instanceof TextView || v instanceof AdapterView))) {
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    StringBuilder line = new StringBuilder();
                    for (View t : find(row, t -> t instanceof TextView)) {
                        line.append(((TextView) t).getText()).append("  ");
                    }
                    System.out.println(indent + name + "[" + i + "] " + line.toString().trim());
                }
            } else if (((TextView) v).getText().length() > 0 || v.getId() > 0) {
                System.out.println(indent + name + ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
            }
        }
    }

    /** The newest dialog showing over the screen in front. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == stack.peek().get()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    private View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = top().findViewById(id);
        return v != null ? v : stack.peek().get().findViewById(id);
    }

    private static List<View> find(View root, java.util.function.Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }

    private static String join(String[] s, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(s, from, s.length));
    }
}
