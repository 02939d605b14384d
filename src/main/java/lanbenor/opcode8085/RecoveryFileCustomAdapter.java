/*
 * Lists recovery files, each row with a name and a delete button; the files are used as given,
 * with no extra row. Tapping delete broadcasts "delete_recovery_file" with the file name for a
 * receiver to act on. Tapping the row reads the file and opens Editor with its code, its name and
 * isRecovery true. Each position has its own view type, so a row is built once and only handed
 * back for the same position.
 */
package lanbenor.opcode8085;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class RecoveryFileCustomAdapter extends BaseAdapter {
    File[] files;
    private Context context;

    public RecoveryFileCustomAdapter(File[] f, Context context) {
        // The caller's array is kept as is, not copied.
        files = f;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type, so an empty array still reports 1.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int pos) {

        return files[pos];
    }

    @Override
    public long getItemId(int pos) {
        return 0;
        //just return 0 if your list items do not have an Id variable.
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int index = position;
        View view = convertView;

        // Row contents are set only on first inflation; a convertView for this position already
        // holds them.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recovery_file_list_layout, null);

            //Handle TextView and display string from your list
            ImageButton d = view.findViewById(R.id.delete_recovery_file);
            TextView n = view.findViewById(R.id.recovery_file_name);
            final String fn = files[position].getName();
            // show the name without its last extension unless it is ".asm"
            String ext = fn.substring(fn.lastIndexOf('.'));
            if(ext.equalsIgnoreCase(".asm"))
                n.setText(fn);
            else
                n.setText(fn.substring(0, fn.lastIndexOf('.')));

            d.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent deleteFile = new Intent("delete_recovery_file");
                    String fileName = files[index].getName();
                    deleteFile.putExtra("filename", fileName);
                    context.sendBroadcast(deleteFile);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editor = new Intent(context, Editor.class);
                    String code = "";
                    try (FileReader fileReader = new FileReader(files[index]);
                         BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Each line is rejoined with "\n", so the code always ends in a
                            // newline.
                            code = code + line + "\n";
                        }
                    } catch (Exception e) {
                        // On a read failure the message is toasted and the editor is not started.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    editor.putExtra("code", code);
                    editor.putExtra("filename", fn);
                    // Marked true here, where the main file list sends false for the same extra.
                    editor.putExtra("isRecovery", true);
                    context.startActivity(editor);
                }
            });
        }
        return view;
    }
}
