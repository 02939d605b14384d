/*
 * Pairs compiled opcode text with source lines and builds one inflated row view per source line.
 * The opcode string is read line by line, and lines are collected until a "nxt" marker. At that
 * point the block fills the row's opcode text, the next raw_doc line fills its line text, and a
 * fresh row is started. getViews also appends each block to onlyOpcode, so getOnlyOpcode returns
 * text only after getViews has run. A second call to getViews appends the same blocks again.
 */
package lanbenor.opcode8085;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

public class LineCorrespondenceGenerator {

    Context context;
    LayoutInflater layoutInflater;
    String opcode, raw_doc;
    boolean darkmode;
    /**
     * Joins every block untrimmed, newlines included, and is filled only by getViews.
     */
    String onlyOpcode;

    LineCorrespondenceGenerator (Context context, String opcode, String raw_doc, boolean darkmode) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.opcode = opcode;
        this.raw_doc = raw_doc;
        this.darkmode = darkmode;
        onlyOpcode = "";
    }

    Vector<View> getViews() throws IOException {
        Vector<View> views = new Vector<>();
        View toAdd;
        // The row is inflated before the loop so the first block has a target. A block after the
        // last "nxt" stays in a row that is never added, so it is left out of both the views and
        // onlyOpcode.
        toAdd = layoutInflater.inflate(R.layout.line_corr_output, null);
        TextView opcodeText = toAdd.findViewById(R.id.opcodeText);
        TextView lineText = toAdd.findViewById(R.id.lineText);

        if (darkmode) {
            opcodeText.setBackgroundColor(context.getResources().getColor(R.color.colorPrimarDarkmode));
            opcodeText.setTextColor(context.getResources().getColor(R.color.white));
            lineText.setBackgroundColor(context.getResources().getColor(R.color.colorPrimarDarkmode));
            lineText.setTextColor(context.getResources().getColor(R.color.white));
        }

        String s = "";
        BufferedReader comp = new BufferedReader(new StringReader(opcode)),
                       rawsrcfile = new BufferedReader(new StringReader(raw_doc));

        String ss;

        // "nxt" closes the opcode block belonging to the next source line
        while ((ss = comp.readLine()) != null) {
            // Example: opcode "A1\nB2\nnxt\nC3\nnxt" with raw_doc "first\nsecond" gives rows
            // ("A1\nB2", "first") and ("C3", "second"), and onlyOpcode becomes "A1\nB2\nC3\n".
            if (ss.equals("nxt")) {
                // If raw_doc runs out of lines before the markers do, readLine returns null and
                // the row's line text is empty.
                lineText.setText(rawsrcfile.readLine());
                onlyOpcode += s;

                // Trimming removes the trailing newline for display only. onlyOpcode keeps the
                // untrimmed block.
                opcodeText.setText(s.trim());

                views.add(toAdd);

                toAdd.invalidate();
                opcodeText.invalidate();
                lineText.invalidate();

                s = "";
                toAdd = layoutInflater.inflate(R.layout.line_corr_output, null);
                opcodeText = toAdd.findViewById(R.id.opcodeText);
                lineText = toAdd.findViewById(R.id.lineText);

                if (darkmode) {
                    opcodeText.setBackgroundColor(context.getResources().getColor(R.color.colorPrimarDarkmode));
                    opcodeText.setTextColor(context.getResources().getColor(R.color.white));
                    lineText.setBackgroundColor(context.getResources().getColor(R.color.colorPrimarDarkmode));
                    lineText.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
            else{
                // A line ending in "-" marks the row being built: its source line turns red and
                // fake-bold. The "-" line itself still goes into that row's opcode text.
                if (ss.endsWith("-")) {
                    lineText.setTextColor(context.getResources().getColor(R.color.red));
                    lineText.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
                }
                s += ss + "\n";
            }
        }
        return views;
    }

    /**
     * Returns the text that getViews collected, or the empty string if getViews has not run yet.
     */
    String getOnlyOpcode() throws IOException {
        return onlyOpcode;
    }
}
