/*
 * Tests the assembler directly on a Converter built from source text and the app's preferences.
 * errors runs checkFullError and returns the error log, while bytes runs full_convert from a start
 * address and strips the address column, leaving the hex bytes. The cases cover comment and
 * blank-line removal, labels, hex and decimal data under autoHex, the register rules of each
 * mnemonic, RST, memory overflow and start-address parsing.
 */
package lanbenor.opcode8085;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The assembler's rules, as Editor drives them: checkFullError, then full_convert. */
public class ConverterTest extends AppTest {

    String errors(String code) throws IOException {
        Converter converter = new Converter(code, app);
        converter.checkFullError();
        return converter.errorlog;
    }

    /** The bytes alone, line correspondence off. */
    String bytes(String code, int start) throws IOException {
        // Line correspondence must be off so that opcode holds only address-and-byte lines, which
        // the regex below can strip.
        prefs.edit().putBoolean("lineCorrespondence", false).commit();
        Converter converter = new Converter(code, app);
        converter.setAddress(start);
        converter.full_convert();
        // Removes each leading address with its five spaces, then joins the lines with spaces, so
        // "2000     3E" over "2001     05" becomes "3E 05".
        return converter.opcode.replaceAll("(?m)^\\S+ {5}", "").replace('\n', ' ');
    }

    @Test
    public void commentsAndBlankLinesAreSkippedAndLinesCountedOverTheRest() throws IOException {
        Converter converter = new Converter("; header\n\nmvi a,05 ; load\n  \nmov q,a", app);
        assertEquals("MVI A , 05\nMOV Q , A", converter.doc);
        assertEquals("mvi a,05\nmov q,a", converter.raw_doc);
        converter.checkFullError();
        assertTrue(converter.errorlog.startsWith("LINE 2: INVALID REGISTER"));
        assertEquals("LINE 1: INVALID MNEMONOC: This mnemonic is not defined", errors("FOO A"));
    }

    @Test
    public void labelsResolveAnywhereKeepTheirCaseAndMayNotRepeat() throws IOException {
        // Labels resolve forward and backward: from 2000, CALL takes three bytes, so Next falls at
        // 2003 and Sub at 2006, each written low byte first.
        assertEquals("CD 06 20 3E 05 C9 C3 03 20 C3 06 20",
                bytes("CALL Sub\nNext: MVI A,05\nRET\nSub: JMP Next\nJMP Sub", 0x2000));
        // Labels are matched case-sensitively, so sub does not find Sub.
        assertTrue(errors("JMP sub\nSub: NOP").startsWith("LINE 1: INVALID LABEL ARGUMENT"));
        assertTrue(errors("a: NOP\na: HLT\nJMP a").startsWith("LINE 3: REPEATED LABEL ARGUMENT"));
        assertTrue(errors("alone:\nNOP").startsWith("LINE 1: NO CODE FOLLOWING LABEL"));
    }

    @Test
    public void dataIsHexWithAutoHexAndDecimalWithoutAnH() throws IOException {
        // With autoHex not set, a plain 10 is read as hex 10, and 0AH uses the explicit H form.
        assertEquals("3E 10 21 50 20 06 0A", bytes("MVI A,10\nLXI H,2050\nMVI B,0AH", 0));
        assertTrue(errors("MVI A,AA").contains("INVALID 8 BIT ARGUMENT: Wrong integer arg."));
        assertTrue(errors("LXI H,0G0H").contains("INVALID 16 BIT ARGUMENT: Hex argument contains only 0-9 and A-F"));

        prefs.edit().putBoolean("autoHex", false).commit();
        // With autoHex off, a plain number is decimal: 10 becomes 0A and 300 becomes 012C, written
        // 2C 01, while 10H stays hex.
        assertEquals("3E 0A 01 2C 01 06 10", bytes("MVI A,10\nLXI B,300\nMVI B,10H", 0));
        assertTrue(errors("MVI A,0A").contains("INVALID 8 BIT ARGUMENT"));
    }

    @Test
    public void registersPairsAndArgumentsFollowEachMnemonic() throws IOException {
        assertEquals("", errors("MOV M,A\nLDAX D\nPUSH PSW\nLXI SP,0FFFF\nDAD SP"));
        assertTrue(errors("MOV A,Q").contains("INVALID REGISTER"));
        assertTrue(errors("LDAX H").contains("Allowed registers pairs for LDAX and STAX are - B, D"));
        assertTrue(errors("PUSH SP").contains("Allowed registers pairs for PUSH and POP are - B, D, H, PSW"));
        assertTrue(errors("DAD PSW").contains("Allowed register pairs are - B, D, H, SP"));
        assertTrue(errors("MOV A,B,C").contains("INVALID EXPRESSION: Number of arguments exceeded"));
        assertTrue(errors("MVI A 05").contains("COMMA(,) EXPECTED\nEXPECTED SYNTAX:\nMVI <register>, <8 bit arg.>"));
        assertTrue(errors("MVI A,").contains("INVALID SYNTAX: 8 bit argument not found"));
        // LXI SP gives 31 followed by FFFF, and DAD SP gives 39.
        assertEquals("77 1A F5 31 FF FF 39", bytes("MOV M,A\nLDAX D\nPUSH PSW\nLXI SP,0FFFF\nDAD SP", 0));
    }

    @Test
    public void rstTakesItsNumbersAndTheHardwareFunctions() throws IOException {
        // RST n gives C7 plus 8n, so RST 7 is FF and RST 5 is EF; RST0 needs no space, and RST 5.5
        // and TRAP emit the text "hardware func." instead of a byte.
        assertEquals("FF C7 hardware func. hardware func. EF", bytes("RST 7\nRST0\nRST 5.5\nTRAP\nRST 5", 0));
        assertTrue(errors("RST 8").contains("INVALID RESET ARGUMENT"));
        assertTrue(errors("RST").contains("INVALID SYNTAX: RST argument not found"));
    }

    @Test
    public void memoryOverflowPastFFFFStopsTheListing() throws IOException {
        prefs.edit().putBoolean("lineCorrespondence", true).commit();
        Converter converter = new Converter("NOP\nLXI H,2050\nNOP", app);
        converter.setAddress(0xFFFE);
        converter.full_convert();
        // From FFFE, NOP takes FFFE and LXI's first byte takes FFFF; its next byte would pass
        // FFFF, so OVERFLOW is listed and the listing stops, with nxt separating the lines.
        assertEquals("FFFE     00\nnxt\nFFFF     21\nnxt\n- - OVERFLOW - -\nnxt", converter.opcode);
        assertEquals("LINE 2: MEMORY OVERFLOW: Inadequate memory. Set a lower starting address.",
                converter.errorlog);
    }

    @Test
    public void startAddressesAreCheckedAndWrittenAsFourHexDigitsAndH() throws IOException {
        Converter converter = new Converter("", app);
        // An address with H is hex and one without is decimal; 65536 is beyond 16 bits, and bad or
        // empty input gives -1.
        assertEquals(8192, converter.isValidMemoryAddress("2000h"));
        assertEquals(65535, converter.isValidMemoryAddress("65535"));
        assertEquals(-1, converter.isValidMemoryAddress("65536"));
        assertEquals(-1, converter.isValidMemoryAddress("12G4H"));
        assertEquals(-1, converter.isValidMemoryAddress(""));
        // addressConverter writes four upper-case hex digits followed by H, or an empty string for
        // invalid input.
        assertEquals("2000H", converter.addressConverter("8192"));
        assertEquals("0020H", converter.addressConverter("20h"));
        assertEquals("", converter.addressConverter("XYZ"));
    }
}
