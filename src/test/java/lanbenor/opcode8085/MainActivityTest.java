/*
 * Tests the main screen. startAllowed starts it, taps the permission button and grants request 11,
 * after which the save folder's .asm files are listed. The tests cover the first-run greeting and
 * stored defaults, the release notes shown once on the next run, the permission prompt, the file
 * list and its empty state, opening and deleting a file, changing the folder through the file
 * browser, and the recovery panel.
 */
package lanbenor.opcode8085;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    MainActivity startAllowed() {
        MainActivity main = startMain();
        // The permission request is made by tapping permission_main, and allow grants it as
        // request 11.
        main.findViewById(R.id.permission_main).performClick();
        allow(main, 11);
        return main;
    }

    @Test
    public void startsWithDrawerToolbarButtonAndListOrEmptyScreen() {
        MainActivity main = startAllowed();
        assertTrue(main.findViewById(R.id.drawer_layout) != null
                && main.findViewById(R.id.new_prog).isShown()
                && main.getSupportActionBar() != null);
        assertTrue(main.findViewById(R.id.emptyScreen).isShown()
                || main.findViewById(R.id.main_file_list_view).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.main_ad).getVisibility());
    }

    @Test
    public void firstRunStoresDefaultsAndGreetsThenNextRunShowsTheNotesOnce() {
        startMain();
        assertTrue(dialogText().contains("Hello user!"));
        // A first run stores the save folder, start address 0000H and version 3, then greets the
        // user; neutral on the greeting opens the FAQ.
        assertEquals(folder().getPath(), prefs.getString("def_save_path", ""));
        assertEquals("0000H", prefs.getString("def_mem", ""));
        assertEquals(3, prefs.getInt("version", 0));
        answer(BUTTON_NEUTRAL);
        nextStarted(FAQ.class);

        startMain();
        // The next run finds version 3, shows the 3.1 notes and stores 4, so a third start shows
        // no dialog.
        assertTrue(dialogText().contains(app.getString(R.string.version_3_1_content)));
        assertEquals(4, prefs.getInt("version", 0));
        dialog().dismiss();
        startMain();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void permissionPromptUntilGrantedAndRefusalSaysSo() {
        laterRun();
        MainActivity main = startMain();
        assertTrue(main.findViewById(R.id.permission_request_layout).isShown());
        main.findViewById(R.id.permission_main).performClick();
        // A refusal and an empty result, as from a cancelled request, each bring Permission denied
        // and keep the prompt.
        main.onRequestPermissionsResult(11, new String[2], new int[]{-1, -1});
        assertEquals("Permission denied", toast());
        main.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertEquals("Permission denied", toast());
        // Granting hides the prompt and, with no files yet, shows the empty screen.
        allow(main, 11);
        assertFalse(main.findViewById(R.id.permission_request_layout).isShown());
        assertTrue(main.findViewById(R.id.emptyScreen).isShown());
    }

    @Test
    public void listsAsmFilesOfTheSaveFolderOrNamesTheEmptyFolder() throws Exception {
        laterRun();
        MainActivity main = startAllowed();
        // The empty screen names the folder, with the external storage root shown as SD card.
        assertEquals("Showing files under:\nSD card/Opcode 8085",
                ((android.widget.TextView) main.findViewById(R.id.empty_path_show)).getText().toString());

        write(new File(folder(), "a.asm"), "NOP");
        // The extension matches in any case and c.txt is left out, yet the list counts three items
        // for the two files.
        write(new File(folder(), "b.ASM"), "HLT");
        write(new File(folder(), "c.txt"), "x");
        main = startAllowed();
        String shown = text(row(main, R.id.main_file_list, 0)) + text(row(main, R.id.main_file_list, 1));
        assertTrue(shown.contains("a.asm") && shown.contains("b.ASM"));
        assertEquals(3, ((ListView) main.findViewById(R.id.main_file_list)).getCount());
        assertTrue(text(main.findViewById(R.id.main_file_list_view)).contains("SD card/Opcode 8085"));
    }

    @Test
    public void tappingARowOpensEditorWithItsCodeAndName() throws Exception {
        laterRun();
        write(new File(folder(), "prog.asm"), "MVI A,05\nHLT");
        MainActivity main = startAllowed();
        row(main, R.id.main_file_list, 0).performClick();
        Editor editor = follow(Editor.class);
        // The file's text loads with a newline after each line, and the name without .asm becomes
        // the editor's filename.
        assertEquals("MVI A,05\nHLT\n", ((EditText) editor.findViewById(R.id.code_editor)).getText().toString());
        assertEquals("prog", editor.filename);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((EditText) editor.findViewById(R.id.code_editor)).append("\nNOP");
        idle();
        // Editing a named file keeps a recovery copy under its own name in the files folder.
        assertTrue(new File(app.getFilesDir(), "prog.asm").exists());
    }

    @Test
    public void deleteAsksThenRemovesAndRefusesANameOutsideTheFolder() throws Exception {
        laterRun();
        File prog = write(new File(folder(), "prog.asm"), "NOP");
        File outside = write(new File(folder().getParentFile(), "x.asm"), "NOP");
        MainActivity main = startAllowed();
        // A row's delete button asks to confirm; positive removes the file, and the screen falls
        // back to the empty state.
        row(main, R.id.main_file_list, 0).findViewById(R.id.custom_file_delete).performClick();
        idle();
        assertTrue(dialogText().contains("Sure to delete?"));
        answer(BUTTON_POSITIVE);
        assertFalse(prog.exists());
        assertTrue(main.findViewById(R.id.emptyScreen).isShown());

        // Deletion also arrives as a delete_this_file broadcast carrying the name; a name that
        // climbs out of the folder is refused with a toast, and the file stays.
        app.sendBroadcast(new Intent("delete_this_file").putExtra("filename", "../x.asm"));
        idle();
        answer(BUTTON_POSITIVE);
        assertTrue(outside.exists());
        assertEquals("Invalid file name: ../x.asm", toast());
    }

    @Test
    public void changeFolderThroughFileBrowser() throws Exception {
        laterRun();
        new File(folder(), "sub").mkdirs();
        write(new File(folder(), "sub/s.asm"), "NOP");
        MainActivity main = startAllowed();
        main.findViewById(R.id.main_change_dir_button).performClick();
        Intent asked = nextStarted(FileBrowser.class);
        // The folder button asks the browser for use case 1, starting at the current save folder.
        assertEquals(1, asked.getIntExtra("useCase", 0));
        assertEquals(folder().getPath(), asked.getStringExtra("requested_path"));

        main.findViewById(R.id.main_change_dir_text).performClick();
        FileBrowser browser = follow(FileBrowser.class);
        allow(browser, 10);
        // A later run skipped the first-run setup, so no save path is stored yet.
        assertFalse(prefs.contains("def_save_path"));
        ListView folders = browser.findViewById(R.id.file_list);
        assertEquals("sub", folders.getItemAtPosition(0));
        // Tapping a folder enters it, and file_up returns to its parent.
        folders.performItemClick(null, 0, 0);
        assertEquals(folder().getPath() + "/sub", browser.path);
        browser.findViewById(R.id.file_up).performClick();
        assertEquals(folder().getPath(), browser.path);

        browser.findViewById(R.id.create_folder).performClick();
        // Creating a folder fails for a blank name or one that exists; a new name is made and then
        // entered.
        answer(BUTTON_POSITIVE);
        assertEquals("Directory could not be made", toast());
        browser.findViewById(R.id.create_folder).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("sub");
        answer(BUTTON_POSITIVE);
        assertEquals("Directory could not be made", toast());
        browser.findViewById(R.id.create_folder).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("made");
        answer(BUTTON_POSITIVE);
        assertEquals("Directory made", toast());
        assertEquals(folder().getPath() + "/made", browser.path);

        browser.findViewById(R.id.file_up).performClick();
        // The position of sub is looked up, because made now shares the list with it.
        folders.performItemClick(null, "sub".equals(folders.getItemAtPosition(0)) ? 0 : 1, 0);
        // With set_default_path ticked, selecting finishes the browser and stores the folder, and
        // the main screen then lists its files.
        browser.findViewById(R.id.set_default_path).performClick();
        browser.findViewById(R.id.select_folder).performClick();
        idle();
        assertTrue(browser.isFinishing());
        assertEquals(folder().getPath() + "/sub", prefs.getString("def_save_path", ""));
        assertTrue(text(row(main, R.id.main_file_list, 0)).contains("s.asm"));
    }

    @Test
    public void recoveryPanelListsReopensAndDeletesRecoveryFiles() throws Exception {
        laterRun();
        // Both files in the files folder are recovery entries; Unsaved file.rec shows as Unsaved
        // file, and prog.asm shows in full.
        File rec = write(new File(app.getFilesDir(), "Unsaved file.rec"), "NOP");
        write(new File(app.getFilesDir(), "prog.asm"), "HLT");
        MainActivity main = startAllowed();
        assertTrue(main.findViewById(R.id.recovery_layout).isShown());
        String names = text(row(main, R.id.recovery_file_list, 0)) + text(row(main, R.id.recovery_file_list, 1));
        assertTrue(names.contains("Unsaved file\n") && names.contains("prog.asm"));

        // The row order is not assumed, so the Unsaved file row is picked by its text.
        View unsaved = row(main, R.id.recovery_file_list, text(row(main, R.id.recovery_file_list, 0)).startsWith("Unsaved") ? 0 : 1);
        unsaved.performClick();
        Editor editor = follow(Editor.class);
        // Opening a recovery entry marks the editor as a recovery.
        assertTrue(editor.isRecovery);
        assertEquals("NOP\n", ((EditText) editor.findViewById(R.id.code_editor)).getText().toString());

        // The row's delete button asks to confirm, then removes the recovery file.
        unsaved.findViewById(R.id.delete_recovery_file).performClick();
        idle();
        assertTrue(dialogText().contains("Sure to delete recovery file?"));
        answer(BUTTON_POSITIVE);
        assertFalse(rec.exists());
    }
}
