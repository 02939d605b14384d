package lanbenor.opcode8085;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user or as Android would: start screens, tap, answer, grant. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The save folder that the first run stores. */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Opcode 8085");
    }

    /** A run after the first one, with no notes left to show. */
    void laterRun() {
        prefs.edit().putBoolean("firstRun", false).putInt("version", 4).commit();
    }

    MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The user taps "allow" on the permission request that the activity made last. */
    void allow(Activity activity, int requestCode) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(requestCode, asked, new int[asked.length]);
        idle();
    }

    /** Starts the activity that the app started last, as Android would. */
    <T extends Activity> T follow(Class<T> type) {
        return follow(type, nextStarted(type));
    }

    static <T extends Activity> T follow(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A row of the list as the list shows it. */
    static View row(Activity activity, int list, int position) {
        ListView l = activity.findViewById(list);
        return l.getAdapter().getView(position, null, l);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    static void answer(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text that the view shows, one line each. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String s = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s += text(((ViewGroup) view).getChildAt(i));
        return s;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }
}
