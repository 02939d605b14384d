/*
 * Robolectric tests of the settings screen, opened from MainActivity's navigation drawer. Helpers
 * tap a row by its key, push a value straight into an entry's change listener, or read an entry's
 * summary. Each test then checks what lands in the shared prefs and what the screen and the other
 * activities show. The cases cover the stored values and their summaries, picking the default save
 * folder through FileBrowser, and dark mode restyling the other screens.
 */
package lanbenor.opcode8085;

import android.content.Intent;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTest {

    /**
     * Runs the drawer's settings item as if it were selected, then returns the Preferences
     * activity that this starts.
     */
    Preferences openFromDrawer(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.action_prefs, 0);
        return follow(Preferences.class);
    }

    /** Taps the entry with this key, as a user taps its row. */
    static void tap(Preferences screen, String key) {
        ListView list = screen.getListView();
        // Rows are matched by key, not by position. A key with no row is passed over silently, so
        // a misspelt key turns the tap into a no-op.
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
    }

    /** A value chosen in the entry's own dialog. */
    static void choose(Preferences screen, String key, String value) {
        Preference entry = screen.findPreference(key);
        // Calls the listener directly and skips the dialog. The listener's return value is
        // ignored, so a rejected value stays unstored only if the listener itself declines to save
        // it. An entry without a listener throws NullPointerException here.
        entry.getOnPreferenceChangeListener().onPreferenceChange(entry, value);
    }

    static String summary(Preferences screen, String key) {
        // Throws NullPointerException if the key is absent or the entry has no summary.
        return screen.findPreference(key).getSummary().toString();
    }

    @Test
    public void opensFromTheDrawerWithUpAndShowsTheStoredValues() {
        MainActivity main = startMain();
        // commit writes at once, so the values are in place before the screen reads them. Here
        // mem_option 2 shows as the "don't ask again" summary.
        prefs.edit().putInt("mem_option", 2).putString("def_mem", "2000H").commit();
        Preferences screen = openFromDrawer(main);
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Use default and don't ask again", summary(screen, "mem"));
        assertEquals("2000H", summary(screen, "default_mem"));
        assertEquals(prefs.getString("def_save_path", ""), summary(screen, "save_path"));
        assertEquals("Files will be saved after 5 seconds", summary(screen, "save_interval"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachEntryStoresWhatTheOtherScreensRead() {
        Preferences screen = openFromDrawer(startMain());
        choose(screen, "mem", "Use default and don't ask again");
        assertEquals(2, prefs.getInt("mem_option", 0));
        choose(screen, "mem", "Ask every time");
        assertEquals(1, prefs.getInt("mem_option", 0));
        // "20h" is stored padded to four upper-case hex digits, "0020H". "10000H" lies past the
        // 16-bit range, so it is refused with a toast and 0020H stays.
        choose(screen, "default_mem", "20h");
        assertEquals("0020H", prefs.getString("def_mem", ""));
        assertEquals("0020H", summary(screen, "default_mem"));
        choose(screen, "default_mem", "10000H");
        assertEquals("Invalid memory address", toast());
        assertEquals("0020H", prefs.getString("def_mem", ""));
        choose(screen, "save_interval", "30");
        assertEquals(30, prefs.getInt("save_interval", 0));
        assertEquals("Files will be saved after 30 seconds", summary(screen, "save_interval"));

        // Each of these entries defaults to true, so a single tap stores false.
        tap(screen, "clear");
        tap(screen, "autoHex");
        tap(screen, "syntax_highlighting");
        tap(screen, "lineCorrespondence");
        assertFalse(prefs.getBoolean("ask_before_clear", true));
        assertFalse(prefs.getBoolean("autoHex", true));
        assertEquals("Add 'H' at the end of arguments to make them hex.", summary(screen, "autoHex"));
        assertTrue(prefs.contains("syntax_highlighting") && !prefs.getBoolean("syntax_highlighting", true));
        assertFalse(prefs.getBoolean("lineCorrespondence", true));
        assertEquals("Only opcode will be shown.", summary(screen, "lineCorrespondence"));

        // Turning recovery off also disables the save-interval entry.
        tap(screen, "enable_recovery");
        assertFalse(prefs.getBoolean("enable_recovery", true));
        assertFalse(screen.findPreference("save_interval").isEnabled());
    }

    @Test
    public void defaultSaveFolderIsChosenInFileBrowser() {
        // The subfolder is the row at position 0 that is later picked as the save folder.
        File sub = new File(folder(), "sub");
        sub.mkdirs();
        Preferences screen = openFromDrawer(startMain());
        tap(screen, "save_path");
        Intent intent = nextStarted(FileBrowser.class);
        // Started with no extras, the browser shows the use_default button and returns a folder
        // instead of a file.
        assertNull(intent.getExtras());
        FileBrowser browser = follow(FileBrowser.class, intent);
        allow(browser, 10);
        assertTrue(browser.findViewById(R.id.use_default).isShown());
        browser.list.performItemClick(null, 0, 0);
        browser.findViewById(R.id.select_folder).performClick();
        idle();
        assertTrue(browser.isFinishing());
        assertEquals(sub.getPath(), prefs.getString("def_save_path", ""));
        assertEquals(sub.getPath(), summary(screen, "save_path"));
    }

    @Test
    public void darkModeRestylesEveryScreen() {
        // Built through a controller so the test can pause MainActivity before the toggle and
        // resume it after. The resume must pick up the new darkmode flag.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        dialog().dismiss();
        Preferences screen = openFromDrawer(main.get());
        main.pause();
        tap(screen, "dark_mode");
        assertTrue(prefs.getBoolean("darkmode", false));
        main.resume();
        idle();
        assertTrue(main.get().darkmode);

        // Each screen started after the toggle reads dark mode on creation and shows white text or
        // a tinted image.
        Editor editor = follow(Editor.class, new Intent(app, Editor.class));
        assertEquals(app.getResources().getColor(R.color.white),
                ((EditText) editor.findViewById(R.id.code_editor)).getCurrentTextColor());
        assertNotNull(((android.widget.ImageView) follow(FAQ.class, new Intent(app, FAQ.class))
                .findViewById(R.id.faq7)).getColorFilter());
        Opcode opcode = follow(Opcode.class, new Intent(app, Opcode.class)
                .putExtra("code", "").putExtra("errors", "").putExtra("raw_doc", ""));
        assertEquals(app.getResources().getColor(R.color.white), opcode.error_txt.getCurrentTextColor());
        FileBrowser browser = follow(FileBrowser.class, new Intent(app, FileBrowser.class));
        assertEquals(app.getResources().getColor(R.color.white), browser.filePathDisplayed.getCurrentTextColor());
    }
}
