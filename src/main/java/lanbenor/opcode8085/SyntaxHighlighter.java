/*
 * Recolours the words around each edit in an EditText by adding or removing foreground colour
 * spans. One instance is attached as the text watcher. On each change it rereads the whole text
 * and widens the edited range to take in one neighbouring word on each side. After the change it
 * starts a fresh task carrying that text, range, colour table and Editable. The task splits the
 * range into words off the UI thread and publishes each word's range, plus any
 * semicolon-to-line-end range, so that highlight changes spans back on the UI thread.
 */
package lanbenor.opcode8085;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;

public class SyntaxHighlighter extends AsyncTask<Void, Integer[], Void> implements TextWatcher {
    
    EditText editor;
    /**
     * Start and end offsets of the range to recolour, both inclusive, as produced by
     * formatableSpan.
     */
    int[] indices = {0, 0};
    String code = "";
    /**
     * Rows of keyword and colour string; column 0 is matched ignoring case and column 1 must parse
     * with Color.parseColor.
     */
    String [][] colorScheme;
    /**
     * Text whose spans are changed, taken from afterTextChanged and handed to each task.
     */
    Editable e;

    /**
     * Leaves the editor unset, so attachTextWatcher must run before any text event reaches this
     * instance.
     */
    SyntaxHighlighter () {
        editor = null;
    }
    
    /**
     * Builds a task from the watcher's current state, because an AsyncTask instance can be
     * executed only once.
     */
    public SyntaxHighlighter (EditText editText, String code, int[] indices, String [][] colorScheme, Editable e) {
        editor = editText;
        this.code = code;
        this.indices = indices;
        this.colorScheme = colorScheme;
        this.e = e;
    }
    
    void setColorScheme(String [][] colorScheme) {
        this.colorScheme = colorScheme;
    }
    
    void attachTextWatcher (EditText e) {
        this.editor = e;
        this.editor.addTextChangedListener(this);
        code = editor.getText().toString();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        code = editor.getText().toString();
        // start to start + count covers exactly the characters just inserted.
        indices = formatableSpan(start, start + count);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        e = editable;
        SyntaxHighlighter sh = new SyntaxHighlighter(editor, code, indices, colorScheme, e);
        sh.execute();
    }
    
    /**
     * Widens the range by one word each side; in "MOV A, B" with start on B, the backward scan
     * stops at the space before A, giving 3.
     */
    int [] formatableSpan (int start, int end) {
        int len = code.length();
        int[] reqd = new int[2]; //start and end of formatable word
        // Clamps both ends into 0..len-1; an empty text leaves both at 0.
        if (start >= len) { //sanitize span entries
            if (len - 1 >=0)  start = len - 1;
            else start = 0;
        } else if (start >= len) {
            start = len - 1;
        }
        if ( end <= 0) {
            end = 0;
        } else if (end >= len) {
            end = len - 1;
        }
        // Counts separator run (0 to 1), then word (1 to 2), then the next separator (2 to 3),
        // which ends the scan.
        int breakChar = 0;
        //getting start of word
        for (int cursor = start; cursor >= 0; cursor--) {
            try {
                if (code.length() == 0) break;
                char singleChar = code.charAt(cursor);
                // Reaching offset 0 means no earlier separator run exists, so the span starts at
                // the text's beginning.
                if (cursor == 0) {
                    reqd[0] = 0;
                    break;
                } else if (singleChar == ' ' || singleChar == ',' || singleChar == '\n') {
                    if (breakChar != 1) breakChar++;
                } else {
                    if (breakChar == 1) breakChar ++;
                }
                if (breakChar >= 3) {
                    reqd[0] = cursor;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("hl", "formatablespan begin " + e.getMessage());
            }
        }
        breakChar = 0;
        //getting end of word
        for (int cursor = end; cursor < len; cursor++) {
            try {
                char singleChar = code.charAt(cursor);
                if (cursor == len - 1) {
                    reqd[1] = len - 1;
                    break;
                } else if (singleChar == ' ' || singleChar == ',' || singleChar == '\n') {
                    if (breakChar != 1) breakChar++;
                } else {
                    if (breakChar == 1) breakChar++;
                }
                if (breakChar >= 3) {
                    // Steps back off the separator so the span ends on the neighbour word's last
                    // character.
                    reqd[1] = cursor - 1;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("hl", "formatablespan end " + e.getMessage());
            }
        }
        return reqd;
    }
    
    void highlight (Integer[] indices) {
        int start = indices[0];
        int end = indices[1];
        // The end is exclusive here, so callers pass one past the word's last character.
        String t = code.substring(start, end);
        // "-1" marks no match: labels ending in ':' and text starting with ';' get fixed colours,
        // anything else needs a table row.
        String color = "-1";
        if (t.endsWith(":")) {
            color = "#5677FC";
        } else if (!t.startsWith(";")){
            for (int i = 0; i < colorScheme.length; i++) {
                if (t.equalsIgnoreCase(colorScheme[i][0])) {
                    color = colorScheme[i][1];
                    break;
                }
            }
        }
        else {
            color = "#8D6E63";
        }
        if (!color.equals("-1")) {
            try {
                ForegroundColorSpan c = new ForegroundColorSpan(Color.parseColor(color));
                e.setSpan(c, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("hl", "highlight apply " + e.getMessage());
            }
        }
        else {
            // With no colour, existing spans are removed so a word that stops matching loses its
            // old colour.
            try {
                ForegroundColorSpan[] entries = e.getSpans(start, end, ForegroundColorSpan.class);
                for (int i = 0; i < entries.length; i++) {
                    e.removeSpan(entries[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("hl", "highlight remove " + e.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer[]... values) {
        super.onProgressUpdate(values);
        
        // Runs on the UI thread, where touching the Editable is allowed.
        highlight(values[0]);
    }

    void commentAndHighlight (int start, int end) {
        publishProgress(new Integer[]{start, end});
        try {
            // a stops on the newline itself, so line starts with it; indexOf plus a is still the
            // absolute offset of the semicolon.
            int a = start;
            while (a > 0) {
                if (code.charAt(a) == '\n') break;
                a--;
            }
            int b = end;
            while (b < code.length()) {
                if (code.charAt(b) == '\n') break;
                b++;
            }
            String line = code.substring(a, b);
            if (line.indexOf(';') != -1) {
                publishProgress(new Integer[]{(line.indexOf(';') + a), b });
            }
        } catch (Exception e) {
            Log.d("hl", "commentAndHighlight " + e.getMessage());
        }
    }
    
    void wordHighlight () {
        boolean wordStarted = false;
        int wordBegin = 0;

        int start = indices[0];
        int end = indices[1];

        try {
            if (code == null) return;
            if (code.length() == 0) return;
            int i;
            // end is inclusive; a word still open after the loop is closed with i equal to end +
            // 1.
            for (i = start; i <= end; i++) {
                char t = code.charAt(i);
                if (t == ' ' || t == '\t' || t == '\n' || t == ',' || t == ';') {
                    if (t == ';') {
                        // A lone ';' is coloured, then its line is coloured from the semicolon to
                        // the line end.
                        commentAndHighlight(i, i + 1);
                    } else {
                        if (wordStarted) {
                            wordStarted = false;
                            commentAndHighlight(wordBegin, i);
                        }
                    }
                }
                else {
                    if (!wordStarted) {
                        wordBegin = i;
                        wordStarted = true;
                    }
                }
            }
            if (wordStarted){
                commentAndHighlight(wordBegin, i);
            }
        } catch (Exception E) {
            E.printStackTrace();
            Log.d("hl", "wordHighlight " + E.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
    
    @Override
    protected Void doInBackground(Void... voids) {
        // Runs off the UI thread; every span change goes through publishProgress.
        wordHighlight();
        return null;
    }
}
