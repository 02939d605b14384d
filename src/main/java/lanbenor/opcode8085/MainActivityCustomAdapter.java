/*
 * Feeds a ListView with one row per given file plus a blank last row, showing each file's name
 * with a delete button and an icon tinted for dark mode. Tapping a row reads the whole file as
 * text and starts Editor with that code, the name and isRecovery false. Tapping delete only
 * broadcasts a "delete_this_file" intent carrying the name, so the receiver for that action does
 * the removal. Each position is its own view type, so a row view is built once and then reused
 * only for the same position.
 */
package lanbenor.opcode8085;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MainActivityCustomAdapter extends BaseAdapter implements ListAdapter {
    File[] files;
    private Context context;
    boolean darkmode;

    // an extra empty file is appended as a blank last row
    public MainActivityCustomAdapter(File[] f, Context context, boolean darkmode) {
        // One slot larger than the input so the blank File can sit at the end; an empty input
        // array still yields one row.
        files = new File[f.length + 1];
        int i;
        for(i=0; i < f.length; i++) {
            files[i] = f[i];
        }
        files[i] = new File("");
        this.context = context;
        this.darkmode = darkmode;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per row keeps the ListView from recycling a row's view into another
        // position. Because the blank row makes the count at least 1, this never falls below the
        // required minimum of one view type.
        return getCount();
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

        // Work is done only on first inflation; a returned convertView already belongs to this
        // same position, so its text and listeners are still right.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_list_layout, null);

            //Handle TextView and display string from your list
            ImageButton d = view.findViewById(R.id.custom_file_delete);
            ImageView icon = view.findViewById(R.id.codeIcon);
            TextView n = view.findViewById(R.id.custom_file_name);
            final String fn = files[position].getName();
            n.setText(fn);
            if(darkmode) {
                d.setColorFilter(context.getResources().getColor(R.color.lightGray));
                icon.setColorFilter(context.getResources().getColor(R.color.lightGray));
            }
            // The blank row's name is empty, so it gets no listeners and is hidden while still
            // taking up its space in the list.
            if(!fn.equals("")) {
                d.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent deleteFile = new Intent("delete_this_file");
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
                                // Lines are rejoined with "\n", so the code always ends with a
                                // newline and any "\r\n" endings become "\n".
                                code = code + line + "\n";
                            }
                        } catch (Exception e) {
                            // On a read failure the exception's message is toasted and the editor
                            // is not opened.
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        editor.putExtra("code", code);
                        editor.putExtra("filename", fn);
                        editor.putExtra("isRecovery", false);
                        context.startActivity(editor);
                    }
                });
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
