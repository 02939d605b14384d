/*
 * Assembles 8085 assembly text into a listing of hex addresses and machine-code bytes, and gathers
 * per-line error messages. The constructor strips ';' comments and blank lines and rewrites each
 * remaining line into single-spaced, mostly upper-case tokens stored in doc. It also records every
 * leading label with the index of its line, so labels anywhere in the program are known before
 * conversion. setAddress fixes the start address in the shared address and copy_address fields.
 * checkFullError then runs checkErrors on each line of doc, and full_convert runs line_converter,
 * which calls checkErrors, looks up the opcode and emits operand bytes low byte first. Results are
 * left in errorlog and opcode rather than returned.
 */
package lanbenor.opcode8085;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

class Converter {
    /**
     * errorlog collects "LINE n: message" entries from pushError; opcode receives the finished
     * listing from full_convert; doc holds the normalised lines that every later pass reads;
     * raw_doc holds the same lines trimmed but not reformatted, one per line of doc, since both
     * are appended together for each kept line.
     */
    String errorlog,opcode,doc,raw_doc;
    /**
     * Label names without their trailing ':' and in the case they were typed, appended in source
     * order; a repeated name is stored again and only reported later by isValidLabel.
     */
    String[] labels;
    /**
     * Parallel to labels: entry k is the 0-based index in doc of the line that labels[k] starts,
     * which getLabelReference uses to know how many earlier lines to size.
     */
    int[] label_line;
    /**
     * address is where the next byte goes and line_converter advances it as bytes are listed;
     * copy_address keeps the start value so label addresses can be recomputed from the beginning.
     * A second full_convert continues from where address was left unless setAddress is called
     * again.
     */
    int address,copy_address;
    /**
     * Index equals digit value, so decToHex reads it by index and hextoDec by indexOf; lower-case
     * letters are absent, so hextoDec rejects them.
     */
    char[] hex={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    SharedPreferences prefs;
    /**
     * Read once in the constructor, both defaulting to true. autoHex makes an operand without a
     * trailing H be read as hex; lineCorrespondence makes full_convert put an "nxt" line after
     * each source line's bytes.
     */
    boolean autoHex, lineCorrespondence;

    /**
     * The whole text is parsed and every label registered here, before any conversion, so a jump
     * may name a label defined further down. Reading the preferences needs a Context; IOException
     * is declared because BufferedReader.readLine declares it.
     */
    public Converter(String doc, Context ctx) throws IOException {
        this.errorlog="";
        this.opcode="";
        this.doc="";
        this.raw_doc="";
        this.labels=new String[0];
        this.label_line=new int[0];
        String line;
        // lno counts only kept lines, starting at 0, so the number stored with a label is that
        // line's index in doc, not its line in the original text.
        int lno=0;
        BufferedReader br=new BufferedReader(new StringReader(doc));
        String newdoc="";
        while((line=br.readLine())!=null){
            line=this.removeComments(line);
            // A line holding only a comment is empty after removeComments and is dropped here, so
            // it neither appears in doc nor advances lno.
            if(!line.equals("")){
                String formatted=this.lineFormatter(line,lno++);
                newdoc+=formatted+"\n";
                this.raw_doc+=line.trim()+"\n";
            }
        }
        newdoc=newdoc.trim();
        this.raw_doc=this.raw_doc.trim();
        this.doc=newdoc;

        // The preferences are read after the lines are formatted; lineFormatter does not use
        // autoHex or lineCorrespondence, so this order has no effect on doc.
        prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        autoHex = prefs.getBoolean("autoHex", true);
        lineCorrespondence = prefs.getBoolean("lineCorrespondence", true);
    }

    /**
     * Sets both the running address and the base that label addresses are measured from. With 8192
     * (2000H) the first listed byte is at 2000, and a label on the first line resolves to 2000.
     */
    public void setAddress(int add){
        this.address=add;
        this.copy_address=add;
    }

    /**
     * Cuts the line at its first ';' and trims the rest; a line with no ';' is only trimmed. "MVI
     * A,05 ; load" becomes "MVI A,05".
     */
    private String removeComments(String line){
        if(line.length()!=0){
            if(line.indexOf(';')!=-1){
                line=line.substring(0,line.indexOf(';'));
            }
        }
        return line.trim();
    }

    /**
     * Rewrites one line so tokens are separated by single spaces and commas are tokens of their
     * own. Words are upper-cased except the operand after a jump or call, which keeps its case
     * because label names are compared case-sensitively. A leading "name:" is removed from the
     * output and registered with pushLabel under lno. "loop: mvi a,5" registers loop and returns
     * "MVI A , 5"; "jnz Loop" returns "JNZ Loop".
     */
    private String lineFormatter(String line,int lno){
        StringBuilder nline=new StringBuilder();
        for(int i=0;i<line.length();i++){
            char ch=line.charAt(i);
            // Spaces around each comma make it a separate token, so "A,5", "A ,5" and "A, 5" all
            // end up as "A , 5", the layout checkErrors expects at a 'c' slot.
            if(ch==','){
                nline.append(" , ");
            }else{
                nline.append(ch);
            }
        }
        line=nline.toString();
        // The trailing space lets indexOf(' ') find the end of the last word; the loop ends once
        // only that space is left.
        line=line.trim()+" ";
        String fline="",m;
        boolean first_word=true,dont_capitalise=false;
        while(!line.equals(" ")){
            // The current word runs up to the first space; line never starts with a space here
            // because it is trimmed after every step.
            m=line.substring(0,line.indexOf(' '));
            m=m.trim();
            if(!isLabel(m)) {
                // dont_capitalise is true only for the word right after a jump or call mnemonic.
                if(!dont_capitalise){
                    m = m.toUpperCase();
                }
                fline += m + " ";
                dont_capitalise=false;
            }else{
                if(first_word){
                    // When the label is the only word, the line becomes the CODELESS_LABEL marker,
                    // which checkErrors reports. Returning here also skips pushLabel, so that name
                    // stays undefined and references to it fail.
                    if(line.trim().equals(m.trim())){
                        return "CODELESS_LABEL";
                    }else{
                        pushLabel(m,lno);
                    }
                }else{
                    // A word ending in ':' that is not first is kept as an operand, upper-cased;
                    // checkErrors then cannot find it among labels, whose stored names have no
                    // ':'.
                    fline+=m.toUpperCase()+" ";
                }
                dont_capitalise=false;
            }
            // Checked after the word is appended, so the flag affects only the word that follows.
            if(isLabelOperatedMnemonic(m)){
                dont_capitalise=true;
            }
            // Drops the word just handled and collapses any run of spaces before the next one.
            line=line.substring(line.indexOf(' ')).trim()+" ";
            first_word=false;
        }
        fline=fline.trim();
        return fline;
    }

    /**
     * Left-pads with zeros to four characters, so "3E" becomes "003E"; a string already four or
     * more long is returned unchanged, so 65536 prints as "10000".
     */
    public String addressFormatter(String add){
        int diff=4-add.length();
        for (int i=0;i<diff;i++){
            add="0"+add;
        }
        return add;
    }

    /**
     * Returns "" for a valid or empty line, otherwise a message ending in a newline, followed for
     * operand errors by an "EXPECTED SYNTAX" block. The pattern from expectedSyntax is positional:
     * syntax[i] describes tokens[i], and syntax[0] is not checked here. Only the first failing
     * operand is reported because the loop breaks once a message is built.
     */
    private String checkErrors(String line){
        String[] tokens=stringToArray(line);
        String em="";
        if(tokens.length!=0) {
            String[] syntax = expectedSyntax(tokens[0]);
            // Tested before syntax == null because expectedSyntax has no entry for the marker and
            // would otherwise report it as an unknown mnemonic.
            if(line.equals("CODELESS_LABEL")){
                em="NO CODE FOLLOWING LABEL: This label will remain undefined\n";
            }else
            if (syntax == null) {
                em = "INVALID MNEMONOC: This mnemonic is not defined\n";
            }else {
                // More tokens than pattern slots means extra operands; fewer tokens pass here and
                // surface below as an ArrayIndexOutOfBoundsException at the absent position. "ADD
                // B C" has 3 tokens against a 2-entry pattern, so it fails here.
                if (syntax.length >= tokens.length) {
                    String s;
                    for (int i = 1; i < syntax.length; i++) {
                        s = syntax[i];
                        if (s.equals("c")) {
                            try {
                                if (!tokens[i].equals(",")) {
                                    em = "COMMA(,) EXPECTED\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "COMMA(,) EXPECTED\n";
                            }
                        } else if (s.equals("r")) {
                            try {
                                // An 'r' slot accepts any of the eight single-letter operands, M
                                // included, with nothing excluded.
                                if (!isValidRegister(tokens[i], new String[0])) {
                                    em = "INVALID REGISTER: Allowed registers are - A, B, C, D, E, H, L, M\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: Register not found\n";
                            }
                        } else if (s.equals("rp")) {
                            try {
                                // For 'rp' PSW is excluded, leaving B, D, H and SP; 'rp-sp' below
                                // excludes SP instead, and 'rp-bd' leaves only B and D.
                                if (!isValidRegisterPair(tokens[i], new String[]{"PSW"})) {
                                    em = "INVALID REGISTER PAIR: Allowed register pairs are - B, D, H, SP\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: Register pair not found\n";
                            }
                        } else if (s.equals("rp-sp")) {
                            try {
                                if (!isValidRegisterPair(tokens[i], new String[]{"SP"})) {
                                    em = "INVALID REGISTER PAIR: Allowed registers pairs for PUSH and POP are - B, D, H, PSW\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: Register pair not found\n";
                            }
                        } else if (s.equals("rp-bd")) {
                            try {
                                if (!isValidRegisterPair(tokens[i], new String[]{"H", "SP", "PSW"})) {
                                    em = "INVALID REGISTER PAIR: Allowed registers pairs for LDAX and STAX are - B, D\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: Register pair not found\n";
                            }
                        } else if (s.equals("ri")) {
                            try {
                                if (!isValidRSTargument(tokens[i])) {
                                    em = "INVALID RESET ARGUMENT: Allowed - 0, 1, 2, 3, 4, 5, 5.5, 6, 6.5, 7, 7.5\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: RST argument not found\n";
                            }
                        } else if (s.equals("label")) {
                            try {
                                // isValidLabel returns 0 for an unknown name, 1 for a unique one
                                // and 2 for a name defined more than once; only 1 passes.
                                int r = isValidLabel(tokens[i]);
                                if (r == 0) {
                                    em = "INVALID LABEL ARGUMENT: This label has not been previously defined. Avoid using : at the end.\n";
                                } else if (r == 2) {
                                    em = "REPEATED LABEL ARGUMENT: Repetition of labels is not allowed.\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: Label argument not found\n";
                            }
                        } else if (s.equals("d8") || s.equals("d16")) {
                            // bit is "8" or "16", taken from the slot name for use in the
                            // messages.
                            String bit = s.substring(1);
                            try {
                                // isValidData codes: 0 valid, 1 bad form or unparsable number, 2
                                // hex form holding a non-hex digit.
                                int r = isValidData(tokens[i]);
                                if (r == 1) {
                                    em = "INVALID " + bit + " BIT ARGUMENT: Wrong integer arg. Hex argument should start with a digit and end with H, example - 0AH\n";
                                } else if (r == 2) {
                                    em = "INVALID " + bit + " BIT ARGUMENT: Hex argument contains only 0-9 and A-F\n";
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                em = "INVALID SYNTAX: " + bit + " bit argument not found\n";
                            }
                        }
                        // Builds a usage hint from the same pattern; for MVI it reads "MVI
                        // <register>, <8 bit arg.>", the comma slot adding "," with no space
                        // before it.
                        if (!em.equals("")) {
                            String m = tokens[0];
                            for (int j = 1; j < syntax.length; j++) {
                                s = syntax[j];
                                if (s.equals("c")) {
                                    m += ",";
                                } else if (s.equals("r")) {
                                    m += " <register>";
                                } else if (s.equals("rp") || s.equals("rp-sp") || s.equals("rp-bd")) {
                                    m += " <reg. pair>";
                                } else if (s.equals("ri")) {
                                    m += " <reset arg.>";
                                } else if (s.equals("d8")) {
                                    m += " <8 bit arg.>";
                                } else if (s.equals("d16")) {
                                    m += " <16 bit arg.>";
                                } else if (s.equals("label")) {
                                    m += " <label name>";
                                }
                            }
                            m = "EXPECTED SYNTAX:\n" + m;
                            em += m + "\n";
                            break;
                        }
                    }
                } else {
                    em = "INVALID EXPRESSION: Number of arguments exceeded\n";
                }
            }
        }
        return em;
    }

    /**
     * Converts one line of doc into listing lines of the form address, five spaces, byte. When
     * changeAdd is true each listing line takes the current address and increments it; when false
     * the address prints as 0000 and is left alone, which lets getLabelReference count a line's
     * bytes without moving the real address. A line failing checkErrors yields only "- - - ERROR -
     * - -". At 2000H, "LXI H , 2050H" gives 2000 21, 2001 50, 2002 20.
     */
    private String line_converter(String line, boolean changeAdd) throws IOException {
        String code="";
        String mnemonic;
        String[] tokens=stringToArray(line);
        if(tokens.length!=0) {
            String s = checkErrors(line);
            if (s.equals("")) {
                String[] syntax = expectedSyntax(tokens[0]);
                // syntax[0] says how many leading tokens form the opcode key: 1 for "JMP", 2 for
                // "MVI A", 4 for "MOV A , B", whose comma is skipped to give "MOV A B".
                int m_count = Integer.parseInt(syntax[0]);
                mnemonic = "";
                for (int i = 0; i < m_count; i++) {
                    if (!tokens[i].equals(",")) {
                        mnemonic += tokens[i] + " ";
                    }
                }
                mnemonic = mnemonic.trim();
                // The opcode comes first; for RST 5.5, 6.5, 7.5 and TRAP the text "hardware func."
                // is written in the byte field.
                code += (changeAdd ? addressFormatter(decToHex(address++)) : "0000") + "     " + getMnemonicOpcode(mnemonic) + "\n";
                String[] split_datas = null;
                for (int i = 1; i < syntax.length; i++) {
                    s = syntax[i];
                    // Only d8, d16 and label slots add bytes; register, pair, comma and RST slots
                    // are already encoded in the opcode.
                    if (s.equals("d8") || s.equals("d16") || s.equals("label")) {
                        if (s.equals("d8")) {
                            split_datas = getData(tokens[i], 8);
                        } else if (s.equals("d16")) {
                            split_datas = getData(tokens[i], 16);
                        } else if (s.equals("label")) {
                            // A label resolves to its 16-bit address split like a d16 operand; an
                            // empty array means the name is not in labels, and the whole line
                            // becomes an error line.
                            split_datas = getLabelReference(tokens[i]);
                            if (split_datas.length == 0) {
                                return "- - - ERROR - - -\n";
                            }
                        }
                        if (split_datas != null) {
                            // split_datas is high byte first, so walking it backwards puts the low
                            // byte at the lower address: 2050H is listed as 50 then 20.
                            for (int j = split_datas.length - 1; j >= 0; j--) {
                                code += (changeAdd ? addressFormatter(decToHex(address++)) : "0000") + "     " + split_datas[j] + "\n";
                            }
                        }
                    }
                }
            } else {
                code+="- - - ERROR - - -\n";
            }
        }
        return code;
    }

    /**
     * Builds the whole listing into opcode, one line of doc after another, and stops at the first
     * byte whose address reaches 65536 (10000H). Error lines are copied as they are. With
     * lineCorrespondence on, an "nxt" line follows each source line's output so the listing can be
     * matched back to the source; a label-only line produces an error line and so gets one as
     * well.
     */
    public void full_convert() throws IOException {
        String code,line,cline;
        String full_code="";
        int ln=0,index;
        boolean lcg=false,overflow=false;
        BufferedReader br=new BufferedReader(new StringReader(this.doc));
        // ln is the 1-based index in doc, which skips blank and comment-only lines, the same
        // numbering checkFullError uses.
        while((line=br.readLine())!=null && !overflow){
            ln++;
            code=this.line_converter(line,true);
            if(!code.equals("")){
                // Trimming and adding one newline makes every listing line, the last included, end
                // in '\n' for the indexOf below.
                code=code.trim()+"\n";
                while (!code.equals("")){
                    index=code.indexOf('\n');
                    cline=code.substring(0,index);
                    // The first token is the address in hex; on an error line it is "-", which
                    // hextoDec turns into -1, so error lines cannot trigger the overflow. Starting
                    // at FFFEH, a three-byte instruction lists FFFE and FFFF and stops at 10000.
                    if(this.hextoDec(cline.substring(0,cline.indexOf(' ')))>=65536){
                        // The blank lines separate this message from earlier entries; the trim
                        // then removes them when errorlog was empty.
                        this.errorlog+="\n\n";
                        this.pushError("MEMORY OVERFLOW: Inadequate memory. Set a lower starting address.",ln);
                        this.errorlog=this.errorlog.trim();
                        overflow=true;
                        break;
                    }
                    // lcg is true only right after an "nxt" has been written; any listed byte
                    // clears it.
                    lcg=false;
                    full_code+=cline+"\n";
                    code=code.substring(index+1);
                }
                if(overflow){
                    if(lineCorrespondence) {
                        // lcg is false when bytes of this line were already listed, so an "nxt"
                        // closes them before the marker; when the overflow hits the first byte of
                        // a later line, the preceding line's "nxt" serves instead.
                        if (!lcg) {
                            full_code += "nxt\n";
                        }
                        full_code += "- - OVERFLOW - -\nnxt";
                    }else{
                        full_code+="- - OVERFLOW - -";
                    }
                }else{
                    if(lineCorrespondence) {
                        full_code += "nxt\n";
                        lcg = true;
                    }
                }
            }
        }
        full_code=full_code.trim();
        this.opcode=full_code;
    }

    /**
     * Runs checkErrors over every line of doc and records each message with its 1-based index in
     * doc; it lists no bytes and leaves address alone. Since doc has no blank or comment-only
     * lines, these numbers can be lower than the line numbers of the original text.
     */
    public void checkFullError() throws IOException {
        String s;
        String line;
        int ln=1;
        BufferedReader br=new BufferedReader(new StringReader(this.doc));
        while((line=br.readLine())!=null){
            s=this.checkErrors(line);
            if(!s.equals("")){
                this.pushError(s,ln);
            }
            ln++;
        }
        this.errorlog=this.errorlog.trim();
    }

    /**
     * Maps the key built by line_converter, the mnemonic followed by its register or pair operands
     * separated by single spaces, to the opcode as two hex digits. Data and label operands are not
     * part of the key; they are listed separately. A key with no entry returns "".
     */
    private String getMnemonicOpcode(String m){
        String opcode="";
        if(m.equals("MVI A")){
            opcode="3E";
        }else
        if(m.equals("MVI B")){
            opcode="06";
        }else
        if(m.equals("MVI C")){
            opcode="0E";
        }else
        if(m.equals("MVI D")){
            opcode="16";
        }else
        if(m.equals("MVI E")){
            opcode="1E";
        }else
        if(m.equals("MVI H")){
            opcode="26";
        }else
        if(m.equals("MVI L")){
            opcode="2E";
        }else
        if(m.equals("MVI M")){
            opcode="36";
        }else
        if(m.equals("MOV A A")){
            opcode="7F";
        }else
        if(m.equals("MOV A B")){
            opcode="78";
        }else
        if(m.equals("MOV A C")){
            opcode="79";
        }else
        if(m.equals("MOV A D")){
            opcode="7A";
        }else
        if(m.equals("MOV A E")){
            opcode="7B";
        }else
        if(m.equals("MOV A H")){
            opcode="7C";
        }else
        if(m.equals("MOV A L")){
            opcode="7D";
        }else
        if(m.equals("MOV A M")){
            opcode="7E";
        }else
        if(m.equals("MOV B A")){
            opcode="47";
        }else
        if(m.equals("MOV B B")){
            opcode="40";
        }else
        if(m.equals("MOV B C")){
            opcode="41";
        }else
        if(m.equals("MOV B D")){
            opcode="42";
        }else
        if(m.equals("MOV B E")){
            opcode="43";
        }else
        if(m.equals("MOV B H")){
            opcode="44";
        }else
        if(m.equals("MOV B L")){
            opcode="45";
        }else
        if(m.equals("MOV B M")){
            opcode="46";
        }else
        if(m.equals("MOV C A")){
            opcode="4F";
        }else
        if(m.equals("MOV C B")){
            opcode="48";
        }else
        if(m.equals("MOV C C")){
            opcode="49";
        }else
        if(m.equals("MOV C D")){
            opcode="4A";
        }else
        if(m.equals("MOV C E")){
            opcode="4B";
        }else
        if(m.equals("MOV C H")){
            opcode="4C";
        }else
        if(m.equals("MOV C L")){
            opcode="4D";
        }else
        if(m.equals("MOV C M")){
            opcode="4E";
        }else
        if(m.equals("MOV D A")){
            opcode="57";
        }else
        if(m.equals("MOV D B")){
            opcode="50";
        }else
        if(m.equals("MOV D C")){
            opcode="51";
        }else
        if(m.equals("MOV D D")){
            opcode="52";
        }else
        if(m.equals("MOV D E")){
            opcode="53";
        }else
        if(m.equals("MOV D H")){
            opcode="54";
        }else
        if(m.equals("MOV D L")){
            opcode="55";
        }else
        if(m.equals("MOV D M")){
            opcode="56";
        }else
        if(m.equals("MOV E A")){
            opcode="5F";
        }else
        if(m.equals("MOV E B")){
            opcode="58";
        }else
        if(m.equals("MOV E C")){
            opcode="59";
        }else
        if(m.equals("MOV E D")){
            opcode="5A";
        }else
        if(m.equals("MOV E E")){
            opcode="5B";
        }else
        if(m.equals("MOV E H")){
            opcode="5C";
        }else
        if(m.equals("MOV E L")){
            opcode="5D";
        }else
        if(m.equals("MOV E M")){
            opcode="5E";
        }else
        if(m.equals("MOV H A")){
            opcode="67";
        }else
        if(m.equals("MOV H B")){
            opcode="60";
        }else
        if(m.equals("MOV H C")){
            opcode="61";
        }else
        if(m.equals("MOV H D")){
            opcode="62";
        }else
        if(m.equals("MOV H E")){
            opcode="63";
        }else
        if(m.equals("MOV H H")){
            opcode="64";
        }else
        if(m.equals("MOV H L")){
            opcode="65";
        }else
        if(m.equals("MOV H M")){
            opcode="66";
        }else
        if(m.equals("MOV L A")){
            opcode="6F";
        }else
        if(m.equals("MOV L B")){
            opcode="68";
        }else
        if(m.equals("MOV L C")){
            opcode="69";
        }else
        if(m.equals("MOV L D")){
            opcode="6A";
        }else
        if(m.equals("MOV L E")){
            opcode="6B";
        }else
        if(m.equals("MOV L H")){
            opcode="6C";
        }else
        if(m.equals("MOV L L")){
            opcode="6D";
        }else
        if(m.equals("MOV L M")){
            opcode="6E";
        }else
        if(m.equals("MOV M A")){
            opcode="77";
        }else
        if(m.equals("MOV M B")){
            opcode="70";
        }else
        if(m.equals("MOV M C")){
            opcode="71";
        }else
        if(m.equals("MOV M D")){
            opcode="72";
        }else
        if(m.equals("MOV M E")){
            opcode="73";
        }else
        if(m.equals("MOV M H")){
            opcode="74";
        }else
        if(m.equals("MOV M L")){
            opcode="75";
        }else
        if(m.equals("LDAX B")){
            opcode="0A";
        }else
        if(m.equals("LDAX D")){
            opcode="1A";
        }else
        if(m.equals("STAX B")){
            opcode="02";
        }else
        if(m.equals("STAX D")){
            opcode="12";
        }else
        if(m.equals("LHLD")){
            opcode="2A";
        }else
        if(m.equals("SHLD")){
            opcode="22";
        }else
        if(m.equals("LDA")){
            opcode="3A";
        }else
        if(m.equals("STA")){
            opcode="32";
        }else
        if(m.equals("XCHG")){
            opcode="EB";
        }else
        if(m.equals("LXI B")){
            opcode="01";
        }else
        if(m.equals("LXI D")){
            opcode="11";
        }else
        if(m.equals("LXI H")){
            opcode="21";
        }else
        if(m.equals("LXI SP")){
            opcode="31";
        }else
        if(m.equals("ADD A")){
            opcode="87";
        }else
        if(m.equals("ADD B")){
            opcode="80";
        }else
        if(m.equals("ADD C")){
            opcode="81";
        }else
        if(m.equals("ADD D")){
            opcode="82";
        }else
        if(m.equals("ADD E")){
            opcode="83";
        }else
        if(m.equals("ADD H")){
            opcode="84";
        }else
        if(m.equals("ADD L")){
            opcode="85";
        }else
        if(m.equals("ADD M")){
            opcode="86";
        }else
        if(m.equals("ADC A")){
            opcode="8F";
        }else
        if(m.equals("ADC B")){
            opcode="88";
        }else
        if(m.equals("ADC C")){
            opcode="89";
        }else
        if(m.equals("ADC D")){
            opcode="8A";
        }else
        if(m.equals("ADC E")){
            opcode="8B";
        }else
        if(m.equals("ADC H")){
            opcode="8C";
        }else
        if(m.equals("ADC L")){
            opcode="8D";
        }else
        if(m.equals("ADC M")){
            opcode="8E";
        }else
        if(m.equals("SUB A")){
            opcode="97";
        }else
        if(m.equals("SUB B")){
            opcode="90";
        }else
        if(m.equals("SUB C")){
            opcode="91";
        }else
        if(m.equals("SUB D")){
            opcode="92";
        }else
        if(m.equals("SUB E")){
            opcode="93";
        }else
        if(m.equals("SUB H")){
            opcode="94";
        }else
        if(m.equals("SUB L")){
            opcode="95";
        }else
        if(m.equals("SUB M")){
            opcode="96";
        }else
        if(m.equals("SBB A")){
            opcode="9F";
        }else
        if(m.equals("SBB B")){
            opcode="98";
        }else
        if(m.equals("SBB C")){
            opcode="99";
        }else
        if(m.equals("SBB D")){
            opcode="9A";
        }else
        if(m.equals("SBB E")){
            opcode="9B";
        }else
        if(m.equals("SBB H")){
            opcode="9C";
        }else
        if(m.equals("SBB L")){
            opcode="9D";
        }else
        if(m.equals("SBB M")){
            opcode="9E";
        }else
        if(m.equals("DAD B")){
            opcode="09";
        }else
        if(m.equals("DAD D")){
            opcode="19";
        }else
        if(m.equals("DAD H")){
            opcode="29";
        }else
        if(m.equals("DAD SP")){
            opcode="39";
        }else
        if(m.equals("INR A")){
            opcode="3C";
        }else
        if(m.equals("INR B")){
            opcode="04";
        }else
        if(m.equals("INR C")){
            opcode="0C";
        }else
        if(m.equals("INR D")){
            opcode="14";
        }else
        if(m.equals("INR E")){
            opcode="1C";
        }else
        if(m.equals("INR H")){
            opcode="24";
        }else
        if(m.equals("INR L")){
            opcode="2C";
        }else
        if(m.equals("INR M")){
            opcode="34";
        }else
        if(m.equals("DCR A")){
            opcode="3D";
        }else
        if(m.equals("DCR B")){
            opcode="05";
        }else
        if(m.equals("DCR C")){
            opcode="0D";
        }else
        if(m.equals("DCR D")){
            opcode="15";
        }else
        if(m.equals("DCR E")){
            opcode="1D";
        }else
        if(m.equals("DCR H")){
            opcode="25";
        }else
        if(m.equals("DCR L")){
            opcode="2D";
        }else
        if(m.equals("DCR M")){
            opcode="35";
        }else
        if(m.equals("INX B")){
            opcode="03";
        }else
        if(m.equals("INX D")){
            opcode="13";
        }else
        if(m.equals("INX H")){
            opcode="23";
        }else
        if(m.equals("INX SP")){
            opcode="33";
        }else
        if(m.equals("DCX B")){
            opcode="0B";
        }else
        if(m.equals("DCX D")){
            opcode="1B";
        }else
        if(m.equals("DCX H")){
            opcode="2B";
        }else
        if(m.equals("DCX SP")){
            opcode="3B";
        }else
        if(m.equals("DAA")){
            opcode="27";
        }else
        if(m.equals("CMA")){
            opcode="2F";
        }else
        if(m.equals("STC")){
            opcode="37";
        }else
        if(m.equals("CMC")){
            opcode="3F";
        }else
        if(m.equals("ANA A")){
            opcode="A7";
        }else
        if(m.equals("ANA B")){
            opcode="A0";
        }else
        if(m.equals("ANA C")){
            opcode="A1";
        }else
        if(m.equals("ANA D")){
            opcode="A2";
        }else
        if(m.equals("ANA E")){
            opcode="A3";
        }else
        if(m.equals("ANA H")){
            opcode="A4";
        }else
        if(m.equals("ANA L")){
            opcode="A5";
        }else
        if(m.equals("ANA M")){
            opcode="A6";
        }else
        if(m.equals("XRA A")){
            opcode="AF";
        }else
        if(m.equals("XRA B")){
            opcode="A8";
        }else
        if(m.equals("XRA C")){
            opcode="A9";
        }else
        if(m.equals("XRA D")){
            opcode="AA";
        }else
        if(m.equals("XRA E")){
            opcode="AB";
        }else
        if(m.equals("XRA H")){
            opcode="AC";
        }else
        if(m.equals("XRA L")){
            opcode="AD";
        }else
        if(m.equals("XRA M")){
            opcode="AE";
        }else
        if(m.equals("ORA A")){
            opcode="B7";
        }else
        if(m.equals("ORA B")){
            opcode="B0";
        }else
        if(m.equals("ORA C")){
            opcode="B1";
        }else
        if(m.equals("ORA D")){
            opcode="B2";
        }else
        if(m.equals("ORA E")){
            opcode="B3";
        }else
        if(m.equals("ORA H")){
            opcode="B4";
        }else
        if(m.equals("ORA L")){
            opcode="B5";
        }else
        if(m.equals("ORA M")){
            opcode="B6";
        }else
        if(m.equals("CMP A")){
            opcode="BF";
        }else
        if(m.equals("CMP B")){
            opcode="B8";
        }else
        if(m.equals("CMP C")){
            opcode="B9";
        }else
        if(m.equals("CMP D")){
            opcode="BA";
        }else
        if(m.equals("CMP E")){
            opcode="BB";
        }else
        if(m.equals("CMP H")){
            opcode="BC";
        }else
        if(m.equals("CMP L")){
            opcode="BD";
        }else
        if(m.equals("CMP M")){
            opcode="BE";
        }else
        if(m.equals("ADI")){
            opcode="C6";
        }else
        if(m.equals("ACI")){
            opcode="CE";
        }else
        if(m.equals("SUI")){
            opcode="D6";
        }else
        if(m.equals("SBI")){
            opcode="DE";
        }else
        if(m.equals("ANI")){
            opcode="E6";
        }else
        if(m.equals("XRI")){
            opcode="EE";
        }else
        if(m.equals("ORI")){
            opcode="F6";
        }else
        if(m.equals("CPI")){
            opcode="FE";
        }else
        if(m.equals("RLC")){
            opcode="07";
        }else
        if(m.equals("RRC")){
            opcode="0F";
        }else
        if(m.equals("RAL")){
            opcode="17";
        }else
        if(m.equals("RAR")){
            opcode="1F";
        }else
        if(m.equals("JMP")){
            opcode="C3";
        }else
        if(m.equals("JNZ")){
            opcode="C2";
        }else
        if(m.equals("JZ")){
            opcode="CA";
        }else
        if(m.equals("JNC")){
            opcode="D2";
        }else
        if(m.equals("JC")){
            opcode="DA";
        }else
        if(m.equals("JPO")){
            opcode="E2";
        }else
        if(m.equals("JPE")){
            opcode="EA";
        }else
        if(m.equals("JP")){
            opcode="F2";
        }else
        if(m.equals("JM")){
            opcode="FA";
        }else
        if(m.equals("PCHL")){
            opcode="E9";
        }else
        if(m.equals("CALL")){
            opcode="CD";
        }else
        if(m.equals("CNZ")){
            opcode="C4";
        }else
        if(m.equals("CZ")){
            opcode="CC";
        }else
        if(m.equals("CNC")){
            opcode="D4";
        }else
        if(m.equals("CC")){
            opcode="DC";
        }else
        if(m.equals("CPO")){
            opcode="E4";
        }else
        if(m.equals("CPE")){
            opcode="EC";
        }else
        if(m.equals("CP")){
            opcode="F4";
        }else
        if(m.equals("CM")){
            opcode="FC";
        }else
        if(m.equals("RET")){
            opcode="C9";
        }else
        if(m.equals("RNZ")){
            opcode="C0";
        }else
        if(m.equals("RZ")){
            opcode="C8";
        }else
        if(m.equals("RNC")){
            opcode="D0";
        }else
        if(m.equals("RC")){
            opcode="D8";
        }else
        if(m.equals("RPO")){
            opcode="E0";
        }else
        if(m.equals("RPE")){
            opcode="E8";
        }else
        if(m.equals("RP")){
            opcode="F0";
        }else
        if(m.equals("RM")){
            opcode="F8";
        }else
        if(m.equals("PUSH B")){
            opcode="C5";
        }else
        if(m.equals("PUSH D")){
            opcode="D5";
        }else
        if(m.equals("PUSH H")){
            opcode="E5";
        }else
        if(m.equals("PUSH PSW")){
            opcode="F5";
        }else
        if(m.equals("POP B")){
            opcode="C1";
        }else
        if(m.equals("POP D")){
            opcode="D1";
        }else
        if(m.equals("POP H")){
            opcode="E1";
        }else
        if(m.equals("POP PSW")){
            opcode="F1";
        }else
        if(m.equals("XTHL")){
            opcode="E3";
        }else
        if(m.equals("SPHL")){
            opcode="F9";
        }else
        if(m.equals("OUT")){
            opcode="D3";
        }else
        if(m.equals("IN")){
            opcode="DB";
        }else
        if(m.equals("DI")){
            opcode="F3";
        }else
        if(m.equals("EI")){
            opcode="FB";
        }else
        if(m.equals("NOP")){
            opcode="00";
        }else
        if(m.equals("HLT")){
            opcode="76";
        }else
        if(m.equals("RIM")){
            opcode="20";
        }else
        if(m.equals("SIM")){
            opcode="30";
        }else
        if(m.equals("RST0")){
            opcode="C7";
        }else
        if(m.equals("RST1")){
            opcode="CF";
        }else
        if(m.equals("RST2")){
            opcode="D7";
        }else
        if(m.equals("RST3")){
            opcode="DF";
        }else
        if(m.equals("RST4")){
            opcode="E7";
        }else
        if(m.equals("RST5")){
            opcode="EF";
        }else
        if(m.equals("RST6")){
            opcode="F7";
        }else
        if(m.equals("RST7")){
            opcode="FF";
        }else
        if(m.equals("RST 0")){
            opcode="C7";
        }else
        if(m.equals("RST 1")){
            opcode="CF";
        }else
        if(m.equals("RST 2")){
            opcode="D7";
        }else
        if(m.equals("RST 3")){
            opcode="DF";
        }else
        if(m.equals("RST 4")){
            opcode="E7";
        }else
        if(m.equals("RST 5")){
            opcode="EF";
        }else
        if(m.equals("RST 6")){
            opcode="F7";
        }else
        if(m.equals("RST 7")){
            opcode="FF";
        }else
        if(m.equals("RST 5.5")){
            opcode="hardware func.";
        }else
        if(m.equals("RST 6.5")){
            opcode="hardware func.";
        }else
        if(m.equals("RST 7.5")){
            opcode="hardware func.";
        }else
        if(m.equals("TRAP")){
            opcode="hardware func.";
        }
        return opcode;
    }

    /**
     * Returns the operand pattern for a mnemonic, or null when it is unknown. Element 0 is how
     * many tokens form the opcode key; each later element describes the token at the same index: r
     * register, rp pair, rp-sp pair for PUSH and POP, rp-bd pair for LDAX and STAX, c comma, d8 or
     * d16 data, label a label name, ri an RST number. The length minus one caps the tokens after
     * the mnemonic, commas included.
     */
    private String[] expectedSyntax(String initialMnemonic){
        String[] syntax=null;
        if(initialMnemonic.equals("MVI")){
            // MVI tokens are MVI, register, comma, data; the first two form the key, such as "MVI
            // B", and the data becomes one extra byte.
            syntax=new String[]{"2","r","c","d8"};
        }else
        if(initialMnemonic.equals("MOV")){
            // All four tokens form the key, the comma dropped by line_converter, so MOV lists one
            // byte and no data.
            syntax=new String[]{"4","r","c","r"};
        }else
        if(initialMnemonic.equals("LDAX")){
            syntax=new String[]{"2","rp-bd"};
        }else
        if(initialMnemonic.equals("STAX")){
            syntax=new String[]{"2","rp-bd"};
        }else
        if(initialMnemonic.equals("LHLD")){
            syntax=new String[]{"1","d16"};
        }else
        if(initialMnemonic.equals("SHLD")){
            syntax=new String[]{"1","d16"};
        }else
        if(initialMnemonic.equals("LDA")){
            syntax=new String[]{"1","d16"};
        }else
        if(initialMnemonic.equals("STA")){
            syntax=new String[]{"1","d16"};
        }else
        if(initialMnemonic.equals("XCHG")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("LXI")){
            // The key is "LXI H" or similar, and the 16-bit data follows as two bytes.
            syntax=new String[]{"2","rp","c","d16"};
        }else
        if(initialMnemonic.equals("ADD")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("ADC")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("SUB")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("SBB")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("DAD")){
            syntax=new String[]{"2","rp"};
        }else
        if(initialMnemonic.equals("INR")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("DCR")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("INX")){
            syntax=new String[]{"2","rp"};
        }else
        if(initialMnemonic.equals("DCX")){
            syntax=new String[]{"2","rp"};
        }else
        if(initialMnemonic.equals("DAA")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("CMA")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("STC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("CMC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("ANA")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("XRA")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("ORA")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("CMP")){
            syntax=new String[]{"2","r"};
        }else
        if(initialMnemonic.equals("ADI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("ACI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("SUI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("SBI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("ANI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("XRI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("ORI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("CPI")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("RLC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RRC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RAL")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RAR")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("JMP")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JNZ")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JZ")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JNC")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JC")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JPO")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JPE")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JP")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("JM")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("PCHL")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("CALL")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CNZ")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CZ")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CNC")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CC")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CPO")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CPE")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CP")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("CM")){
            syntax=new String[]{"1","label"};
        }else
        if(initialMnemonic.equals("RET")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RNZ")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RZ")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RNC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RC")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RPO")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RPE")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RP")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RM")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("PUSH")){
            // PUSH and POP accept PSW but not SP, unlike the 'rp' pattern.
            syntax=new String[]{"2","rp-sp"};
        }else
        if(initialMnemonic.equals("POP")){
            syntax=new String[]{"2","rp-sp"};
        }else
        if(initialMnemonic.equals("XTHL")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("SPHL")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("OUT")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("IN")){
            syntax=new String[]{"1","d8"};
        }else
        if(initialMnemonic.equals("DI")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("EI")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("NOP")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("HLT")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RIM")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("SIM")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST0")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST1")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST2")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST3")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST4")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST5")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST6")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST7")){
            syntax=new String[]{"1"};
        }else
        if(initialMnemonic.equals("RST")){
            // The number is part of the key, so "RST 5.5" is looked up as a whole.
            syntax=new String[]{"2","ri"};
        }else
        if(initialMnemonic.equals("TRAP")){
            syntax=new String[]{"1"};
        }
        return syntax;
    }

    /**
     * Appends one entry; messages from checkErrors already end in a newline and can span several
     * lines, and checkFullError and full_convert trim errorlog afterwards.
     */
    private void pushError(String e,int lineNumber){
        this.errorlog+="LINE "+lineNumber+": "+e+"\n";
    }

    /**
     * Converts a non-negative int to upper-case hex without leading zeros by emitting the higher
     * digits recursively: 300 gives decToHex(18) + 'C', which is "12C". A negative value indexes
     * hex out of range and throws.
     */
    public String decToHex(int d){
        return (d<16)?Character.toString(this.hex[d]):this.decToHex(d/16)+this.hex[d%16];
    }

    /**
     * Adds each digit times 16 to the power of its distance from the last digit: "2A" gives 2*16 +
     * 10 = 42. Any character outside the hex table, lower-case letters and '-' included, makes the
     * result -1.
     */
    public int hextoDec(String num){
        int l,n,dig;
        char ch;
        String h;
        n=0;
        h=new String(this.hex);
        l=num.length()-1;
        for(int i=0;i<=l;i++){
            ch=num.charAt(i);
            dig=h.indexOf(ch);
            if(dig==-1){
                n=-1;
                break;
            }
            n+=(int)(Math.pow(16,l-i))*dig;
        }
        return n;
    }

    /**
     * Splits on single spaces: one trailing space closes the last word, and the array size is the
     * count of spaces. "MVI A , 05" gives four tokens. Two spaces in a row would give an empty
     * token, which lines of doc do not have after lineFormatter; an empty line gives an empty
     * array.
     */
    private String[] stringToArray(String line){
        if(!line.equals("")){
            line+=" ";
        }
        int i,c=0;
        char ch;
        String word="";
        for(i=0;i<line.length();i++){
            ch=line.charAt(i);
            if(ch==' ')c++;
        }
        String[] arr=new String[c];
        i=0;
        int j=0;
        while(i<line.length()){
            ch=line.charAt(i);
            if(ch==' '){
                arr[j++]=word;
                word="";
            }else {
                word += ch;
            }
            i++;
        }
        return arr;
    }

    /**
     * True only for a one-character name among the eight register letters that is not listed in
     * invalid; matching is case-sensitive, which works because lineFormatter upper-cases operands.
     */
    public boolean isValidRegister(String r,String[] invalid){
        boolean flag=false;
        if(r.length()==1) {
            String[] arrR = new String[]{"A", "B", "C", "D", "E", "H", "L", "M"};
            boolean invFlag=false;
            for(String inv:invalid){
                if(r.equals(inv)){
                    invFlag=true;
                    break;
                }
            }
            if(!invFlag) {
                for (String rd : arrR) {
                    if (r.equals(rd)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Accepts B, D, H, SP or PSW unless the name appears in invalid; the length test only screens
     * out longer strings before the loops.
     */
    public boolean isValidRegisterPair(String r,String[] invalid){
        boolean flag=false;
        if(r.length()<=3) {
            String[] arrR = new String[]{"B", "D", "H", "SP","PSW"};
            boolean invFlag=false;
            for(String inv:invalid){
                if(r.equals(inv)){
                    invFlag=true;
                    break;
                }
            }
            if(!invFlag) {
                for (String rd : arrR) {
                    if (r.equals(rd)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Returns 0 if a data operand is usable, 1 for a bad form, 2 for a hex value with a non-hex
     * digit. The hex form must end in H and start with a decimal digit, so FF has to be written
     * 0FFH. With autoHex a trailing H is added when absent, so "25" is read as 25H and "FF" fails
     * with 1; without it "25" is taken as decimal.
     */
    private int isValidData(String data){
        int l=data.length()-1;
        int errCode=0;
        if(autoHex && data.charAt(l)!='H'){
            data+="H";
            l++;
        }
        // Taken as hex only with a trailing H and a leading digit; the H is cut off before
        // hextoDec checks the digits.
        if(data.charAt(l)=='H' && Character.isDigit(data.charAt(0))){
            data=data.substring(0,l);
            if(this.hextoDec(data)==-1){
                errCode=2;
            }
        }else{
            // Anything else is tried as decimal; errCode is 1 until parsing and conversion both
            // succeed. The decToHex result is unused, but that call throws for a negative number,
            // so "-5" also stays at 1.
            errCode=1;
            try {
                this.decToHex(Integer.parseInt(data));
                errCode=0;
            }catch (Exception e){

            }
        }
        return errCode;
    }

    /**
     * Compared as text, because the opcode is looked up by the text "RST " + n, so "05" or "5.0"
     * gives false.
     */
    public boolean isValidRSTargument(String n){
        boolean flag=false;
        try{
            String[] allowed={"0","1","2","3","4","5","6","7","5.5","6.5","7.5"};
            for (int i=0;i<allowed.length;i++){
                if(n.equals(allowed[i])){
                    flag=true;
                    break;
                }
            }
        }catch (Exception e){

        }
        return flag;
    }

    /**
     * Turns an operand already accepted by isValidData into bytes, high byte first: one for 8
     * bits, two for 16. i is the number of hex digits the field holds, 2 or 4. The digits are
     * left-padded to i and the last i are split into pairs. "5" for 8 bits becomes ["05"]; decimal
     * 300 for 8 bits becomes "12C" and keeps only "2C".
     */
    private String[] getData(String data,int bit){
        String[] datas;
        int l=data.length()-1,i=bit/4;
        // The same H is appended as in isValidData, so both read the operand the same way.
        if(autoHex && data.charAt(l)!='H'){
            data+="H";
            l++;
        }
        if (data.charAt(l)=='H'){
            data=data.substring(0,l);
        }else{
            data=decToHex(Integer.parseInt(data));
            l=data.length();
        }
        // l is the digit count in both branches, because the H's index equals the digit count once
        // the H is cut off, so bdiff zeros bring the number to i digits; a negative bdiff adds
        // none.
        int bdiff=i-l;
        for(int i1 = 0; i1<bdiff; i1++){
            data="0"+data;
        }
        l=data.length();
        datas=new String[i/2];
        if(i==2){
            datas[0]=data.substring(l-2,l);
        }else
        if(i==4){
            datas[0]=data.substring(l-4,l-2);
            datas[1]=data.substring(l-2,l);
        }
        return datas;
    }

    /**
     * Parses a start address typed by the user after trimming and upper-casing it: a trailing H
     * means hex, otherwise decimal. Returns the value when it is between 0 and 65535, else -1;
     * unparsable input leaves n at -1 and so also gives -1. "2000h" gives 8192 and "70000" gives
     * -1.
     */
    public int isValidMemoryAddress(String add){
        int n_add=-1;
        if(!add.equals("")) {
            add = add.trim().toUpperCase();
            int l,n=-1;
            l=add.length()-1;
            if(add.charAt(l)=='H'){
                try {
                    n = this.hextoDec(add.substring(0, l));
                }catch (Exception e){

                }
            }else{
                try {
                    n = Integer.parseInt(add);
                }catch (Exception e) {

                }
            }
            if(n>=0 && n<65536){
                n_add=n;
            }
        }
        return n_add;
    }

    /**
     * Normalises a valid address to four hex digits plus H, or returns "" when
     * isValidMemoryAddress rejects it. Decimal input goes through decToHex; hex input keeps its
     * last four digits, which drops nothing because a value below 65536 has only zeros before
     * them. "8192" and "2000h" both give "2000H", and "FFH" gives "00FFH".
     */
    public String addressConverter(String mem_add){
        int imem_add,l;
        String s1,s2;
        mem_add=mem_add.trim().toUpperCase();
        imem_add=isValidMemoryAddress(mem_add);
        if(imem_add!=-1){
            l=mem_add.length()-1;
            s2=(mem_add.charAt(l)!='H')?this.decToHex(imem_add):mem_add.substring(Math.max(0,l-4),l);
            s2=s2.toUpperCase();
            int bdiff=4-s2.length();
            for(int j=0;j<bdiff;j++){
                s2="0"+s2;
            }
            s1=s2+"H";
        }else{
            s1="";
        }
        return s1;
    }

    /**
     * Shortens a path under the external storage directory to "SD card" followed by the rest of
     * the path; any other path yields "".
     */
    public String pathConverter(String path){
        String dispPath="";
        String externalStorage= Environment.getExternalStorageDirectory().toString();
        if(path.startsWith(externalStorage)){
            int l=externalStorage.length();
            dispPath="SD card"+path.substring(l);
        }
        return dispPath;
    }

    /**
     * A word is a label definition exactly when it ends in ':'; lineFormatter tests each word with
     * this.
     */
    boolean isLabel(String s){
        return s.trim().endsWith(":");
    }

    /**
     * Stores the name without its final ':' together with its line index, growing both arrays by
     * one and copying the old entries so the two stay index-aligned.
     */
    void pushLabel(String l,int line_no){
        String s=l.trim();
        s=s.substring(0,s.length()-1);
        int i,j;
        i=this.labels.length+1;
        String[] tempLabels=new String[i];
        int[] tempLabelLines=new int[i];
        for(j=0;j<i-1;j++){
            tempLabels[j]=this.labels[j];
            tempLabelLines[j]=this.label_line[j];
        }
        tempLabels[j]=s;
        tempLabelLines[j]=line_no;
        this.labels=tempLabels;
        this.label_line=tempLabelLines;
    }

    /**
     * Counts how often s is defined, stopping at the second match: 0 undefined, 1 unique, 2
     * repeated. Matching is case-sensitive against the stored names.
     */
    int isValidLabel(String s){
        int i,c,r;
        r=c=0;
        s=s.trim();
        for(i=0;i<this.labels.length && c<2;i++){
            if(s.equals(this.labels[i])){
                c++;
            }
        }
        if(c==1){
            r=1;
        }else if(c>1){
            r=2;
        }
        return r;
    }

    /**
     * True for the nine jumps and nine calls, exactly the mnemonics whose expectedSyntax pattern
     * is a single label operand; each assembles to three bytes, which getLabelReference relies on.
     */
    boolean isLabelOperatedMnemonic(String m){
        String[] mm={"JMP","JC","JNC","JP","JM","JZ","JNZ","JPE","JPO","CC","CNC","CP","CM","CZ","CNZ","CPE","CPO","CALL"};
        for (int i=0;i<mm.length;i++){
            if(m.equalsIgnoreCase(mm[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * Computes a label's address by starting at copy_address and adding the size of every line
     * before the one it labels, then returns it as two hex bytes, high first, like getData for
     * d16. Returns an empty array when the name is not in labels; with a repeated name the first
     * entry counts. With base 2000H, "MVI A , 05" (2 bytes) and "JMP X" (3 bytes) before the label
     * give 2005H, returned as ["20","05"].
     */
    String[] getLabelReference(String label) throws IOException {
        int lno,c=0,a=this.copy_address;
        // Stops at the first index whose name equals label exactly; lno equals labels.length if
        // none does.
        for (lno=0;lno<this.labels.length && !label.equals(this.labels[lno]);lno++);
        if (lno!=this.labels.length) {
            BufferedReader br=new BufferedReader(new StringReader(this.doc));
            String code;
            String line;
            // Sum the sizes of all lines before the label's line
            while((line=br.readLine())!=null && (c++)<this.label_line[lno]){
                String s=line+" ";
                // Jumps and calls count as 3 bytes without converting them, so sizing never calls
                // back into getLabelReference for their own label operands. The appended space
                // lets indexOf find the end of a one-word line.
                if(this.isLabelOperatedMnemonic(line.substring(0,s.indexOf(' ')))){
                    a+=3;
                }else{
                    // Other lines are converted with changeAdd false so address does not move;
                    // each listing line is one byte, and an error line adds nothing.
                    code=this.line_converter(line.trim(),false);
                    BufferedReader br1=new BufferedReader(new StringReader(code));
                    while ((line=br1.readLine())!=null){
                        if(!line.equals("- - - ERROR - - -")) {
                            a++;
                        }
                    }
                }
            }
            // Appending H puts the address in the hex form that getData expects.
            return getData(decToHex(a)+"H",16);
        }else {
            return new String[0];
        }
    }
}
