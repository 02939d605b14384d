/*
 * Writes a snapshot of an editor's text on a background thread to a named file in the app's
 * private files directory, replacing any earlier content. The text is read once, in the
 * constructor on the calling thread, so edits made later do not reach a save that is already
 * queued.
 */
package lanbenor.opcode8085;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class BackgroundSave extends AsyncTask<Void, Void, Void> {

    String code, recFileName;
    Context context;
    EditText editText;

    FileWriter fileWriter;
    BufferedWriter bufferedWriter;
    BufferedReader bufferedReader;

    BackgroundSave(EditText editText, String name, Context context) throws IOException {
        this.context = context;
        this.editText = editText;
        // Reading the text here keeps widget access on the thread that builds the task.
        this.code = editText.getText().toString();
        recFileName = name;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            bufferedReader = new BufferedReader(new StringReader(code));
            File rec = new File(context.getFilesDir(), recFileName);
            fileWriter = new FileWriter(rec);
            bufferedWriter = new BufferedWriter(fileWriter);
            String line;
            // Each line gets a trailing newline, so text without a final newline gains one, and
            // empty text gives an empty file.
            while ((line = bufferedReader.readLine())!=null){
                bufferedWriter.write(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the buffered writer flushes it and closes fileWriter too.
                if (bufferedWriter != null) bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
