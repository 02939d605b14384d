/*
 * Tests the code editor screen. newProgram reaches it through the main screen's + button on a
 * first run, and type appends text one character at a time so the editor reacts as it would to
 * keystrokes. The tests cover syntax colouring, the clear confirmation, the Auto Hex notice,
 * saving with its name, overwrite and folder dialogs, the recovery copy written while typing and
 * removed on leaving, and the warning before a recovered file is lost.
 */
package lanbenor.opcode8085;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTest {

    /**
     * The recovery copy of a program with no name, kept in the app's private files folder.
     */
    File unsaved;

    @Before
    public void setUp() {
        // Auto-save and highlighting run their background part at once; what they post still
        // waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        unsaved = new File(app.getFilesDir(), "Unsaved file.rec");
    }

    /** A first run, its greeting closed, then the + button. */
    Editor newProgram() {
        MainActivity main = startMain();
        // A first run shows the greeting dialog, which has to be dismissed before the + button is
        // tapped.
        dialog().dismiss();
        main.findViewById(R.id.new_prog).performClick();
        return follow(Editor.class);
    }

    static EditText code(Editor editor) {
        return editor.findViewById(R.id.code_editor);
    }

    static void type(Editor editor, String text) {
        // Appending one character per call runs the text-change handling once per key, as typing
        // does.
        for (char ch : text.toCharArray()) code(editor).append(String.valueOf(ch));
        idle();
    }

    static int colourOf(Editable text, String word) {
        // Finds a colour span that covers the whole first occurrence of the word; 0 means no such
        // span, which is how plain numbers such as 05 come out.
        int at = text.toString().indexOf(word);
        for (ForegroundColorSpan span : text.getSpans(at, at + word.length(), ForegroundColorSpan.class))
            if (text.getSpanStart(span) <= at && text.getSpanEnd(span) >= at + word.length())
                return span.getForegroundColor();
        return 0;
    }

    @Test
    public void typedCodeIsColouredUnlessHighlightingIsOff() {
        Editor editor = newProgram();
        type(editor, "loop: mvi a, 05 ; load\npchl");
        Editable text = code(editor).getText();
        assertEquals(Color.parseColor("#5677FC"), colourOf(text, "loop:"));
        assertEquals(Color.parseColor("#FF00FF"), colourOf(text, "mvi"));
        assertEquals(Color.parseColor("#00AA00"), colourOf(text, "a"));
        assertEquals(Color.parseColor("#8D6E63"), colourOf(text, "; load"));
        assertEquals(0, colourOf(text, "05"));
        assertEquals(Color.parseColor("#FF00FF"), colourOf(text, "pchl"));

        prefs.edit().putBoolean("syntax_highlighting", false).commit();
        // A new editor picks up the setting, and none of the typed text gets a colour span.
        editor = follow(Editor.class, new Intent(app, Editor.class));
        type(editor, "mvi a, 05");
        assertEquals(0, code(editor).getText().getSpans(0, 9, ForegroundColorSpan.class).length);
    }

    @Test
    public void clearAsksFirstOnlyWhileAskBeforeClearIsOn() {
        Editor editor = newProgram();
        type(editor, "NOP");
        editor.findViewById(R.id.clear_editor).performClick();
        assertTrue(dialogText().contains("Sure to clear editor?"));
        answer(BUTTON_POSITIVE);
        assertEquals("", code(editor).getText().toString());

        // With ask_before_clear off, the clear button empties the editor at once and no dialog
        // opens.
        prefs.edit().putBoolean("ask_before_clear", false).commit();
        type(editor, "NOP");
        dialog().dismiss();
        editor.findViewById(R.id.clear_editor).performClick();
        assertEquals("", code(editor).getText().toString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void autoHexNoticeShowsOnceWhileItsFlagIsSet() {
        laterRun();
        // autoHexWarning makes the editor show the notice when it opens; neutral opens the FAQ and
        // clears the flag.
        prefs.edit().putBoolean("autoHexWarning", true).commit();
        follow(Editor.class, new Intent(app, Editor.class));
        assertTrue(dialogText().contains("Auto Hex is ON"));
        answer(BUTTON_NEUTRAL);
        nextStarted(FAQ.class);
        assertFalse(prefs.getBoolean("autoHexWarning", true));
        follow(Editor.class, new Intent(app, Editor.class));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void saveAsksForANameAndWritesTheFile() throws Exception {
        Editor editor = newProgram();
        shadowOf(editor).clickMenuItem(R.id.save_code);
        // Saving an empty editor stops with a toast before any permission is asked.
        assertEquals("Nothing to save", toast());

        type(editor, "HLT");
        shadowOf(editor).clickMenuItem(R.id.save_code);
        // Request code 1 is the storage request that save makes, and granting it shows the name
        // dialog.
        allow(editor, 1);
        assertTrue(dialogText().contains("File being saved under:\n" + folder().getPath()));
        answer(BUTTON_POSITIVE);
        assertEquals("File name cannot be blank.", toast());

        // saveDialog reopens the name dialog directly, skipping the menu and permission steps.
        editor.saveDialog();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("prog");
        answer(BUTTON_POSITIVE);
        assertEquals("HLT", new String(Files.readAllBytes(new File(folder(), "prog.asm").toPath())));
        // A successful save deletes the Unsaved file recovery copy.
        assertFalse(unsaved.exists());

        type(editor, "\nNOP");
        editor.saveDialog();
        // Saving under the same name asks whether to overwrite; negative returns to the name
        // dialog with the name kept, and the two positives then overwrite the file.
        answer(BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Overwrite?"));
        answer(BUTTON_NEGATIVE);
        assertTrue(dialogText().contains("Enter file name"));
        answer(BUTTON_POSITIVE);
        answer(BUTTON_POSITIVE);
        assertEquals("HLT\nNOP", new String(Files.readAllBytes(new File(folder(), "prog.asm").toPath())));
    }

    @Test
    public void differentLocationComesBackToTheDialogWithTheChosenFolder() {
        Editor editor = newProgram();
        type(editor, "HLT");
        new File(folder(), "sub").mkdirs();
        shadowOf(editor).clickMenuItem(R.id.save_code);
        allow(editor, 1);
        // Neutral on the save dialog opens the folder browser, where request code 10 is its
        // permission and row 0 is sub; selecting that folder returns to the save dialog with its
        // path.
        answer(BUTTON_NEUTRAL);
        FileBrowser browser = follow(FileBrowser.class);
        allow(browser, 10);
        browser.list.performItemClick(null, 0, 0);
        browser.findViewById(R.id.select_folder).performClick();
        idle();
        assertTrue(dialogText().contains("File being saved under:\n" + folder().getPath() + "/sub"));
    }

    @Test
    public void typingIsSavedForRecoveryEveryIntervalAndLeavingRemovesIt() throws Exception {
        Editor editor = newProgram();
        type(editor, "MVI A,05");
        // The recovery copy is written as typing starts and again after five seconds, each time
        // ending in a newline.
        assertEquals("MVI A,05\n", new String(Files.readAllBytes(unsaved.toPath())));
        type(editor, "\nHLT");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("MVI A,05\nHLT\n", new String(Files.readAllBytes(unsaved.toPath())));
        // The main screen now lists the recovery copy; its greeting is dismissed next.
        assertTrue(text(startMain().findViewById(R.id.recovery_layout)).contains("Unsaved file"));

        dialog().dismiss();
        editor.onBackPressed();
        assertTrue(dialogText().contains("Sure to exit?"));
        // Negative on the exit question keeps the editor open; the home button asks the same
        // question, and positive finishes and deletes the recovery copy.
        answer(BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        shadowOf(editor).clickMenuItem(android.R.id.home);
        answer(BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertFalse(unsaved.exists());
    }

    @Test
    public void aRecoveredFileWarnsBeforeItIsLostAndRecoveryOffWritesNothing() throws Exception {
        laterRun();
        write(unsaved, "NOP\n");
        // Tapping the recovery row opens it in the editor, and backing out then warns that the
        // recovery will be lost.
        row(startMain(), R.id.recovery_file_list, 0).performClick();
        follow(Editor.class).onBackPressed();
        assertTrue(dialogText().contains("Recovery will be lost!!!"));

        unsaved.delete();
        prefs.edit().putBoolean("enable_recovery", false).commit();
        Editor editor = follow(Editor.class, new Intent(app, Editor.class));
        type(editor, "NOP");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With enable_recovery off, typing and then waiting five seconds leaves the files folder
        // empty.
        assertEquals(0, app.getFilesDir().list().length);
    }
}
