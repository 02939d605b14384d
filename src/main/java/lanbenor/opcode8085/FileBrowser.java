/*
 * Lets the user browse folders under external storage, create new ones and pick one. The picked
 * path goes out as a broadcast with a "path" extra and may also be stored as "def_save_path" in
 * the "preferences" store. onCreate reads the start folder and mode from the intent and asks for
 * storage permissions. Folders are listed only once both permissions are granted. showFolders is
 * the one place that moves the shared `path` field, and the list, up, create and confirm handlers
 * all build on that current folder. pathSelected checks the folder, then broadcasts, stores and
 * closes according to the mode.
 */
package lanbenor.opcode8085;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class FileBrowser extends Activity {

    /**
     * Stays null if its constructor throws, and showFolders then shows the raw path instead of the
     * converted one.
     */
    Converter converter = null;

    ListView list;
    CheckBox set_default;
    TextView filePathDisplayed;
    /**
     * `path` is the folder currently listed. showFolders changes it only after that folder was
     * listed without error.
     */
    String path, externalStorage;
    ArrayAdapter<String> foldersAdapter;
    ImageButton up, create, ok;
    Button use_default;
    /**
     * Mode 0 chooses the default folder and shows the "use default" button. Mode 1 makes a
     * one-time choice and shows a checkbox to also save it as the default. pathSelected also
     * accepts mode 2.
     */
    int useCase;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        editor = prefs.edit();

        boolean darkmode = prefs.getBoolean("darkmode", false);
        if (darkmode) setTheme(R.style.FileDarkmode);
        else setTheme(R.style.AppTheme_FileBrowser);

        try {
            converter = new Converter("", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.file_browser);

        externalStorage = Environment.getExternalStorageDirectory().toString();
        // Fallback start folder. The intent extras below usually replace it.
        path = prefs.getString("def_save_path", externalStorage + "/Opcode 8085");
        useCase = 0;
        // When the intent carries no extras, getExtras() returns null and the exception is
        // swallowed, so the stored path and mode 0 stay in force.
        try {
            Bundle extras = getIntent().getExtras();
            useCase = extras.getInt("useCase");
            path = extras.getString("requested_path");
        } catch (Exception e) {}

        list = findViewById(R.id.file_list);
        filePathDisplayed = findViewById(R.id.file_path_displayed);
        up = findViewById(R.id.file_up);
        create = findViewById(R.id.create_folder);
        ok = findViewById(R.id.select_folder);
        use_default = findViewById(R.id.use_default);
        set_default = findViewById(R.id.set_default_path);

        if (darkmode) {
            filePathDisplayed.setTextColor(getResources().getColor(R.color.white));
            list.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkDarkmode));
        }

        if (useCase == 0) {
            use_default.setVisibility(View.VISIBLE);
            set_default.setVisibility(View.GONE);
        }
        else {
            use_default.setVisibility(View.GONE);
            set_default.setVisibility(View.VISIBLE);
        }

        int req = 10;
        String[] permission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The folder list stays empty until onRequestPermissionsResult reports the user's answer.
        ActivityCompat.requestPermissions(this, permission, req);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Appends the tapped name to the current folder. Tapping the "NO DIRECTORIES HERE"
                // placeholder builds a path that does not exist, so canWrite is false and the
                // toast appears instead.
                String proposedPath = path + "/" + list.getItemAtPosition(position).toString();
                File proposedFilepath = new File(proposedPath);
                if (proposedFilepath.canWrite() && proposedFilepath.canRead()) {
                    showFolders(proposedPath);
                }
                else {
                    Toast.makeText(FileBrowser.this, "Directory not READABLE or WRITABLE", Toast.LENGTH_SHORT).show();
                }
            }
        });

        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the last path segment, e.g. ".../0/Opcode 8085" becomes ".../0".
                // showFolders hides this button at the storage root, so the root itself is never
                // cut further.
                String proposedPath = path.substring(0, path.lastIndexOf('/'));
                showFolders(proposedPath);
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder newFolderDialog = new AlertDialog.Builder(FileBrowser.this);
                final EditText filename = new EditText(FileBrowser.this);
                newFolderDialog.setView(filename);

                newFolderDialog.setTitle("Enter directory name")
                        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // mkdirs also creates missing parents, so a name such as "a/b"
                                // makes both levels. It returns false when the folder already
                                // exists, which gives the "could not be made" toast.
                                String proposedPath = path + "/" + filename.getText().toString();
                                try {
                                    File proposedDir = new File(proposedPath);
                                    proposedDir.setReadable(true);
                                    proposedDir.setWritable(true);
                                    if (proposedDir.mkdirs()) {
                                        Toast.makeText(FileBrowser.this, "Directory made", Toast.LENGTH_SHORT).show();
                                        showFolders(proposedPath);
                                    }
                                    else Toast.makeText(FileBrowser.this, "Directory could not be made", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(FileBrowser.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms the folder currently listed, using the mode received in the intent.
                pathSelected(path, useCase);
            }
        });

        use_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the browsed folder with the built-in default before selecting it. The
                // button is shown only in mode 0.
                path = externalStorage + "/Opcode 8085";
                pathSelected(path, useCase);
                // pathSelected closes the screen only when the path was stored.
                if (isFinishing()) Toast.makeText(FileBrowser.this, "Default path set.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name. Nothing happens unless the folder exists
     * and is readable and writable. Mode 0 broadcasts "default_path_set", stores the path and
     * closes. Mode 1 broadcasts "one_time_path_set", stores the path only if the checkbox is
     * ticked, and closes. Mode 2 stores and broadcasts "default_path_set" but leaves the browser
     * open. Any other mode does nothing.
     */
    void pathSelected(String path, int useCase) {

        try {
            File dir = new File(path);
            if (dir.exists() && dir.canRead() && dir.canWrite()) {
                Intent sendPath = new Intent();
                sendPath.putExtra("path", path);

                if (useCase == 0) {
                    sendPath.setAction("default_path_set");
                    sendBroadcast(sendPath);
                    editor.putString("def_save_path", path);
                    // commit writes synchronously, so the preference is saved before finish()
                    // runs.
                    editor.commit();
                    finish();
                }
                else if (useCase == 1) {
                    sendPath.setAction("one_time_path_set");
                    sendBroadcast(sendPath);
                    if (set_default.isChecked()) {
                        editor.putString("def_save_path", path);
                        editor.commit();
                    }
                    finish();
                }
                else if (useCase == 2) {
                    editor.putString("def_save_path", path);
                    editor.commit();
                    sendPath.setAction("default_path_set");
                    sendBroadcast(sendPath);
                }
            } else
                Toast.makeText(FileBrowser.this, "Directory does not exist or is NOT READABLE WRITABLE", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(FileBrowser.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns only the names of child folders, leaving out files, in whatever order listFiles
     * gives them.
     */
    String[] getSubdir(File parent) {

        File[] subdirs = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        String[] names = new String[subdirs.length];
        for (int i = 0; i < subdirs.length; i++)
            names[i] = subdirs[i].getName();
        return names;
    }

    /**
     * Lists the subfolders of the given path and makes it the current folder. Any exception leaves
     * the previous `path` in place and shows an error.
     */
    void showFolders(String path) {

        // Exact string comparison, so the up button hides only when the path equals the storage
        // root as returned by Environment.
        if (path.equals(externalStorage)) up.setVisibility(View.INVISIBLE);
        else up.setVisibility(View.VISIBLE);
        try {
            File filepath = new File(path);
            // Creates the folder if it is missing, so the default "Opcode 8085" folder exists
            // after its first visit.
            filepath.mkdirs();
            if (converter != null) filePathDisplayed.setText(converter.pathConverter(path));
            else filePathDisplayed.setText(path);
            foldersAdapter = new ArrayAdapter<>(this, R.layout.file_explorer_list_view, getSubdir(filepath));

            // An empty folder gets a single placeholder row so the list is not blank. That row
            // uses the system layout instead of the custom one.
            if (foldersAdapter.getCount() == 0 )
                foldersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {"NO DIRECTORIES HERE"});

            list.setAdapter(foldersAdapter);
            // Set last, so `path` changes only once the listing succeeded.
            this.path = path;

        } catch (Exception exception) {
            filePathDisplayed.setText("Error in filepath. Press 'Use default' button.");
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Result indexes follow the request array: 0 is write, 1 is read. An interrupted request
        // delivers no results.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Only now does the first listing of the start folder appear.
            showFolders(path);
            // When choosing the default, mode 2 saves and broadcasts the starting folder as
            // default without closing the browser. A one-time choice leaves the default alone.
            if (useCase == 0) pathSelected(path, 2);
        }
        else {
            Toast.makeText(this, "Permissions denied", Toast.LENGTH_SHORT).show();
            // Without both permissions the browser closes without choosing anything.
            finish();
        }
    }
}
