/*
 * Drives the editor's convert button end to end: editorWith types code and taps convert, startAt
 * fills the start-address dialog that follows, and follow opens the opcode screen that conversion
 * starts. The tests check the empty-input toast, the error report with its expected syntax, the
 * stored default-address options, the byte listing per source line, and what the copy buttons put
 * on the clipboard.
 */
package lanbenor.opcode8085;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConvertTest extends AppTest {

    Editor editorWith(String code) {
        // laterRun marks the first run as done, so no greeting or release notes dialog covers the
        // editor.
        laterRun();
        Editor editor = follow(Editor.class, new Intent(app, Editor.class));
        ((EditText) editor.findViewById(R.id.code_editor)).setText(code);
        // Convert shows either a toast or the start-address dialog, and idle lets it appear.
        editor.findViewById(R.id.convert_code).performClick();
        idle();
        return editor;
    }

    /** Answers the start-address dialog. */
    static void startAt(String address, int checkBox) {
        View dialog = dialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.mem)).setText(address);
        // A zero taps no check box; otherwise the given box, set_default or dont_ask, is ticked
        // before OK.
        if (checkBox != 0) dialog.findViewById(checkBox).performClick();
        answer(BUTTON_POSITIVE);
    }

    String clip() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, which the copy buttons fill.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void anEmptyEditorHasNothingToConvert() {
        editorWith(" \n");
        assertEquals("Nothing to convert", toast());
    }

    @Test
    public void aCleanProgramAsksForTheStartAddressAndListsItsBytes() {
        editorWith("loop: MVI A,05 ; load\nJMP loop");
        assertTrue(dialogText().contains("No errors found"));
        assertEquals("0000H", ((EditText) dialog().findViewById(R.id.mem)).getText().toString());
        // An unreadable address only brings a toast and starts no opcode screen, so a fresh editor
        // is needed below.
        startAt("XYZ", 0);
        assertEquals("Invalid memory address", toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        editorWith("loop: MVI A,05 ; load\nJMP loop");
        startAt("2000h", R.id.set_default);
        assertEquals("2000H", prefs.getString("def_mem", ""));
        // Ticking set_default stores mem_option 1, while dont_ask in the next test stores 2.
        assertEquals(1, prefs.getInt("mem_option", 0));
        Opcode opcode = follow(Opcode.class);
        LinearLayout output = opcode.findViewById(R.id.output);
        // Children 1 and 2 hold the two source lines with their addresses and bytes: MVI A,05
        // takes two bytes from 2000, and JMP loop takes three, with loop's address 2000 written
        // low byte first as 00 20.
        assertEquals(3, output.getChildCount());
        assertEquals("2000     3E\n2001     05", text(output.getChildAt(1).findViewById(R.id.opcodeText)).trim());
        assertEquals("loop: MVI A,05", text(output.getChildAt(1).findViewById(R.id.lineText)).trim());
        assertEquals("2002     C3\n2003     00\n2004     20", text(output.getChildAt(2).findViewById(R.id.opcodeText)).trim());
        assertFalse(opcode.findViewById(R.id.error_scroller).isShown());

        opcode.findViewById(R.id.copy_code).performClick();
        assertEquals("2000     3E\n2001     05\n2002     C3\n2003     00\n2004     20\n", clip());
    }

    @Test
    public void dontAskAgainConvertsFromTheDefaultAddressWithoutTheDialog() {
        editorWith("HLT");
        startAt("3000H", R.id.dont_ask);
        // Choosing dont_ask also ticks set_default, so the address is stored as well.
        assertTrue(((CheckBox) dialog().findViewById(R.id.set_default)).isChecked());
        assertEquals(2, prefs.getInt("mem_option", 0));
        assertEquals("3000H", prefs.getString("def_mem", ""));
        nextStarted(Opcode.class);

        // With line correspondence off, the screen shows one plain opcode_text instead of per-line
        // rows, and the stored 3000H is used without the dialog.
        prefs.edit().putBoolean("lineCorrespondence", false).commit();
        editorWith("NOP");
        Opcode opcode = follow(Opcode.class);
        assertEquals("3000     00", ((TextView) opcode.findViewById(R.id.opcode_text)).getText().toString());
    }

    @Test
    public void errorsAreListedWithTheirSyntaxAndIgnoringStillConverts() {
        editorWith("\nMVI X,05\nHLT");
        String shown = dialogText();
        assertTrue(shown.contains("Errors found"));
        assertTrue(shown.contains("LINE 1: INVALID REGISTER: Allowed registers are - A, B, C, D, E, H, L, M\n"
                + "EXPECTED SYNTAX:\nMVI <register>, <8 bit arg.>"));
        // Negative on the error dialog ignores the errors and moves on to the start-address
        // dialog.
        answer(BUTTON_NEGATIVE);
        assertFalse(dialogText().contains("No errors found"));
        startAt("0000H", 0);
        Opcode opcode = follow(Opcode.class);
        LinearLayout output = opcode.findViewById(R.id.output);
        TextView errorLine = output.getChildAt(1).findViewById(R.id.lineText);
        assertEquals("MVI X,05", errorLine.getText().toString());
        // The faulty line is drawn in red, and HLT still starts at 0000 because the bad MVI line
        // takes no address.
        assertEquals(app.getResources().getColor(R.color.red), errorLine.getCurrentTextColor());
        assertTrue(text(output.getChildAt(2)).contains("0000     76"));
        assertTrue(opcode.findViewById(R.id.error_scroller).isShown());

        opcode.findViewById(R.id.copy_error).performClick();
        assertTrue(clip().startsWith("LINE 1: INVALID REGISTER"));
    }
}
