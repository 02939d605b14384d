/*
 * Hosts the assembly code editor. It loads text passed in by intent, can color mnemonics and
 * registers, and checks and converts the code through Converter before opening Opcode with the
 * result. Saving goes through a permission request, a file-name dialog and, when the name already
 * exists among the .asm files, an overwrite prompt; writeTheFile then resets initCode, the
 * baseline the exit check compares against. While recovery is enabled, a repeating countdown timer
 * copies the text to a file in private storage after edits, and deleteRecoveryFile removes that
 * copy on save or exit. A broadcast carrying a new path reopens the save dialog there.
 */
package lanbenor.opcode8085;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;

public class Editor extends AppCompatActivity implements View.OnClickListener{

    Button convert , clear;
    EditText codeEditor;
    /**
     * initCode is the text as last loaded or saved, and dialogConfirmExit compares the editor
     * against it. recoveryFilename stays empty while recovery is disabled, so deleteRecoveryFile
     * touches no file until it first reassigns the name.
     */
    String path, initCode, extension, filename, recoveryFilename = "";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    BroadcastReceiver receiver;
    IntentFilter intentFilter;
    /**
     * timerTicking is set once the backup timer ticks and cleared on finish or delete, so new
     * edits do not start a second timer while one runs.
     */
    boolean isRecovery, timerTicking, darkmode;
    TimerCountDown timer;
    /**
     * Milliseconds between backups, derived from the save_interval setting given in seconds.
     */
    int saveInterval;
    AdView adView;
    AdRequest adRequest;
    SyntaxHighlighter highlighter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        editor = prefs.edit();
        darkmode = prefs.getBoolean("darkmode", false);
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        if(darkmode) this.setTheme(R.style.DarkMode);
        else this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000");
        adView = findViewById(R.id.editor_ad);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Hides the banner when no ad loads, so it takes no space.
                adView.setVisibility(View.GONE);
            }
        });

        convert = findViewById(R.id.convert_code);
        convert.setOnClickListener(this);
        clear = findViewById(R.id.clear_editor);
        clear.setOnClickListener(this);
        initCode ="";
        codeEditor = findViewById(R.id.code_editor);
        if(prefs.getBoolean("darkmode",false)){
            codeEditor.setBackgroundColor(getResources().getColor(R.color.colorPrimarDarkmode));
            codeEditor.setTextColor(getResources().getColor(R.color.white));
            codeEditor.setHintTextColor(getResources().getColor(R.color.lightGray));
        }

        // showAutoHexWarning clears this flag, so the notice appears only once.
        if(prefs.getBoolean("autoHexWarning", true)) showAutoHexWarning();
        if(prefs.getBoolean("syntax_highlighting", true)) {
            highlighter = new SyntaxHighlighter();
            // Each pair maps a word to a color: one color for most mnemonics, another for hlt,
            // trap and the rst forms, and a third for register and register-pair names.
            String[][] colorScheme = {
                    {"mvi", "#FF00FF"}, {"mov", "#FF00FF"}, {"ldax", "#FF00FF"}, {"stax", "#FF00FF"},
                    {"lhld", "#FF00FF"}, {"shld", "#FF00FF"}, {"lda", "#FF00FF"}, {"sta", "#FF00FF"},
                    {"xchg", "#FF00FF"}, {"lxi", "#FF00FF"}, {"add", "#FF00FF"}, {"adc", "#FF00FF"}, {"sub", "#FF00FF"},
                    {"sbb", "#FF00FF"}, {"dad", "#FF00FF"}, {"inr", "#FF00FF"}, {"dcr", "#FF00FF"}, {"inx", "#FF00FF"},
                    {"dcx", "#FF00FF"}, {"daa", "#FF00FF"}, {"cma", "#FF00FF"}, {"stc", "#FF00FF"}, {"cmc", "#FF00FF"},
                    {"ana", "#FF00FF"}, {"xra", "#FF00FF"}, {"ora", "#FF00FF"}, {"cmp", "#FF00FF"}, {"adi", "#FF00FF"},
                    {"aci", "#FF00FF"}, {"sui", "#FF00FF"}, {"sbi", "#FF00FF"}, {"ani", "#FF00FF"}, {"xri", "#FF00FF"},
                    {"ori", "#FF00FF"}, {"cpi", "#FF00FF"}, {"rlc", "#FF00FF"}, {"rrc", "#FF00FF"}, {"ral", "#FF00FF"},
                    {"rar", "#FF00FF"}, {"jmp", "#FF00FF"}, {"jnz", "#FF00FF"}, {"jz", "#FF00FF"}, {"jnc", "#FF00FF"},
                    {"jc", "#FF00FF"}, {"jpo", "#FF00FF"}, {"jpe", "#FF00FF"}, {"jp", "#FF00FF"}, {"jm", "#FF00FF"},
                    {"pchl", "#FF00FF"}, {"call", "#FF00FF"}, {"cnz", "#FF00FF"}, {"cz", "#FF00FF"}, {"cnc", "#FF00FF"},
                    {"cc", "#FF00FF"}, {"cpo", "#FF00FF"}, {"cpe", "#FF00FF"}, {"cp", "#FF00FF"}, {"cm", "#FF00FF"},
                    {"ret", "#FF00FF"}, {"rnz", "#FF00FF"}, {"rz", "#FF00FF"}, {"rnc", "#FF00FF"}, {"rc", "#FF00FF"},
                    {"rpo", "#FF00FF"}, {"rpe", "#FF00FF"}, {"rp", "#FF00FF"}, {"rm", "#FF00FF"}, {"push", "#FF00FF"},
                    {"pop", "#FF00FF"}, {"xthl", "#FF00FF"}, {"sphl", "#FF00FF"}, {"out", "#FF00FF"}, {"in", "#FF00FF"},
                    {"di", "#FF00FF"}, {"ei", "#FF00FF"}, {"pi", "#FF00FF"}, {"nop", "#FF00FF"}, {"rim", "#FF00FF"},
                    {"sim", "#FF00FF"}, {"hlt", "#FF4500"}, {"rst", "#FF4500"}, {"rst0", "#FF4500"}, {"rst1", "#FF4500"},
                    {"rst2", "#FF4500"}, {"rst3", "#FF4500"}, {"rst4", "#FF4500"}, {"rst5", "#FF4500"}, {"rst6", "#FF4500"},
                    {"rst7", "#FF4500"}, {"trap", "#FF4500"}, {"a", "#00AA00"}, {"b", "#00AA00"}, {"c", "#00AA00"},
                    {"d", "#00AA00"}, {"e", "#00AA00"}, {"h", "#00AA00"}, {"l", "#00AA00"}, {"m", "#00AA00"},
                    {"sp", "#00AA00"}, {"psw", "#00AA00"}
            };
            highlighter.setColorScheme(colorScheme);
            highlighter.attachTextWatcher(codeEditor);
        }

        filename = "";
        extension = ".asm";
        isRecovery = false;
        // Any missing extra throws and is swallowed, so opening without extras leaves an empty
        // editor with a blank name and the .asm extension.
        try{
            Bundle bundle = getIntent().getExtras();
            String code = bundle.getString("code");
            filename = bundle.getString("filename");
            // For example, prog.asm gives extension .asm and name prog. Unsaved file.rec gives
            // .rec, which is replaced by .asm with a blank name so the save dialog starts empty.
            extension = filename.substring(filename.lastIndexOf('.'));
            isRecovery = bundle.getBoolean("isRecovery", false);
            if(extension.equalsIgnoreCase(".asm")) filename = filename.substring(0, filename.lastIndexOf('.'));
            else{
                extension = ".asm";
                filename = "";
            }
            // Recovered text leaves initCode empty, so the editor counts as changed and exiting
            // warns before the recovery file is deleted.
            if (!isRecovery) initCode = code;
            codeEditor.setText(code);

        } catch (Exception ignored) {}

        if(prefs.getBoolean("enable_recovery", true)) {
            recoveryFilename = "Unsaved file.rec";
            // A named file backs up under its own name, such as prog.asm, in private storage;
            // otherwise it uses the fixed unsaved name.
            if (!filename.equals("")) recoveryFilename = filename + extension;
            timerTicking = false;
            saveInterval = prefs.getInt("save_interval", 5);
            // With the default of 5 the interval is 5000 ms.
            saveInterval = saveInterval * 1000;
            codeEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only the first edit after the timer stops starts a new one; later edits are
                    // caught by the running timer's ticks.
                    if (!timerTicking) {
                        // Runs for ten intervals, for example 50000 ms ticking every 5000 ms,
                        // after which onFinish restarts it.
                        timer = new TimerCountDown(saveInterval * 10, saveInterval);
                        timer.start();
                    }
                }
            });
        }

        // Default save folder, replaced by the def_save_path setting when that is present.
        path = prefs.getString("def_save_path", Environment.getExternalStorageDirectory().toString()+"/Opcode 8085");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A one-time location replaces path for this activity, and the save dialog reopens
                // there.
                path = intent.getStringExtra("path");
                saveDialog();
            }
        };
        intentFilter = new IntentFilter("one_time_path_set");
        registerReceiver( receiver, intentFilter);

        // The up arrow is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.convert_code:
                String doc = codeEditor.getText().toString();

                // Text made only of whitespace is treated as empty.
                if (doc.trim().equals("")){
                    Toast.makeText(this, "Nothing to convert", Toast.LENGTH_SHORT).show();
                    break;
                }
                try {
                    Converter converter = new Converter(doc, this);
                    // checkFullError fills errorlog; an empty log counts as error-free.
                    converter.checkFullError();
                    String error = converter.errorlog;
                    if (error.equals("")){
                        // mem_option 1 asks for the start address each time; any other value uses
                        // the stored default through the -999 marker.
                        if (prefs.getInt("mem_option", 1)==1){
                            startOpcode(converter, true);
                        } else {
                            justStartOpcode(converter, -999);
                        }
                    } else {
                        AlertDialog.Builder showErrors = new AlertDialog.Builder(this);
                        showErrors.setTitle("Errors found");
                        showErrors.setIcon(R.drawable.ic_error);
                        View view1 = getLayoutInflater().inflate(R.layout.error_dialog,null);
                        TextView errText = view1.findViewById(R.id.alertErrorText);
                        if(prefs.getBoolean("darkmode",false)) {
                            errText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkDarkmode));
                            errText.setTextColor(getResources().getColor(R.color.white));
                        }
                        errText.setText(error);
                        showErrors.setView(view1);
                        showErrors.setPositiveButton("Go Back",null);
                        // Continuing despite errors still converts, but passes noError false so
                        // the address dialog shows no success title.
                        showErrors.setNegativeButton("Ignore and continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    if (prefs.getInt("mem_option", 1)==1){
                                        startOpcode(converter, false);
                                    } else {
                                        justStartOpcode(converter, -999);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        showErrors.show();
                    }
                } catch (IOException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;

            case R.id.clear_editor:
                // Clearing an already empty editor does nothing; otherwise ask_before_clear
                // decides whether to confirm first.
                if(!codeEditor.getText().toString().equals("")) {
                    if(prefs.getBoolean("ask_before_clear", true)) {
                        new AlertDialog.Builder(this).setTitle("Sure to clear editor?")
                                .setIcon(R.drawable.ic_exclamation)
                                .setMessage("All work will be lost unless saved.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        codeEditor.setText("");
                                    }
                                }).setNegativeButton("Cancel", null).show();
                    } else codeEditor.setText("");
                }
                break;

        }
    }

    /**
     * Asks for the program's start address, prefilled with def_mem. On a valid address it stores
     * any chosen defaults and hands off to justStartOpcode.
     */
    public void startOpcode(final Converter converter, boolean noError) throws IOException {
        AlertDialog.Builder ask_memory = new AlertDialog.Builder(this);
        if (noError) ask_memory.setIcon(R.drawable.ic_tick_ok).setTitle("No errors found");
        View v = getLayoutInflater().inflate(R.layout.start_converter_dialog, null);
        final EditText mem = v.findViewById(R.id.mem);
        final CheckBox def = v.findViewById(R.id.set_default);
        CheckBox dont_ask = v.findViewById(R.id.dont_ask);
        mem.setText(prefs.getString("def_mem","0000H"));
        dont_ask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Not asking again means the default address is used later, so set default is
                // forced on and locked while don't ask is checked.
                if(b) {
                    def.setChecked(true);
                    def.setEnabled(false);
                } else def.setEnabled(true);
            }
        });
        ask_memory.setView(v);
        ask_memory.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String mem_add = mem.getText().toString();
                // -1 marks an invalid address; the dialog then closes with a toast and nothing
                // runs.
                int imem_add = converter.isValidMemoryAddress(mem_add);
                if (imem_add != -1){
                    if(def.isChecked()) {
                        // Stored in the form addressConverter returns; justStartOpcode later reads
                        // back only its first four characters.
                        mem_add = converter.addressConverter(mem_add);
                        editor.putString("def_mem", mem_add);
                    }
                    if(dont_ask.isChecked()) editor.putInt("mem_option",2);
                    else editor.putInt("mem_option",1);
                    // commit writes synchronously, so the settings are stored before conversion
                    // starts.
                    editor.commit();
                    try {
                        justStartOpcode(converter, imem_add);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Editor.this, "Invalid memory address", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ask_memory.setNegativeButton("Cancel",null);
        ask_memory.show();
    }

    /**
     * Converts with the given start address and opens Opcode with the opcode text, the error log
     * and the raw source.
     */
    public void justStartOpcode(Converter converter, int add) throws IOException {
        // -999 means no address was asked for: the first four characters of def_mem, for example
        // 0000 from 0000H, are parsed with hextoDec.
        if (add == -999){
            String def_mem = prefs.getString("def_mem","0000H").substring(0,4);
            add = converter.hextoDec(def_mem);
        }
        converter.setAddress(add);
        try {
            // A conversion failure is only logged; Opcode still opens with whatever fields the
            // converter holds.
            converter.full_convert();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String code = converter.opcode;
        String error = converter.errorlog;
        String raw_doc = converter.raw_doc;
        Intent opc  = new Intent(this, Opcode.class);
        opc.putExtra("code", code);
        opc.putExtra("errors", error);
        opc.putExtra("raw_doc", raw_doc);
        startActivity(opc);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The up arrow goes through the same unsaved-changes check as Back.
            case android.R.id.home:
                dialogConfirmExit();
                break;

            case R.id.save_code:
                if(codeEditor.getText().toString().trim().equals(""))
                    Toast.makeText(this, "Nothing to save", Toast.LENGTH_SHORT).show();
                else save();
                break;
        }
        return true;
    }

    public void save(){
        // Request code 1 ties the answer to onRequestPermissionsResult, and the save dialog opens
        // only from there.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check.
        if (requestCode == 1 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
            try {
                File filepath = new File(path);
                // Creates the save folder first so that listing it in saveDialog finds a
                // directory.
                filepath.mkdirs();
                saveDialog();
            } catch (Exception E) {
                Toast.makeText(this, "Error in path. Trying to open default location.", Toast.LENGTH_SHORT).show();
                startFileExplore(Environment.getExternalStorageDirectory().toString()+"/Opcode 8085");
            }
        }
        else if (requestCode == 1){
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens FileBrowser at the given folder after creating it, passing useCase 1 and the requested
     * path.
     */
    void startFileExplore(String path){
        try {
            File filepath = new File(path);
            filepath.mkdirs();
            Intent fe = new Intent(this , FileBrowser.class);
            fe.putExtra("useCase",1);
            fe.putExtra("requested_path", path);
            startActivity(fe);
        } catch (Exception E) {
            Toast.makeText(this, E.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    void saveDialog(){
        final EditText name;
        AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
        saveDialog.setTitle("Enter file name");
        saveDialog.setMessage("File being saved under:\n"+ path);
        name = new EditText(this);
        name.setText(filename);
        saveDialog.setView(name);
        saveDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String fn = name.getText().toString();
                // filename is kept even when blank, so the next dialog shows what was typed.
                filename = fn;
                if (!fn.equals("")) {
                    File filePath;
                    try {
                        filePath = new File(path);
                        // Only .asm names are compared, matching the extension used for saving. If
                        // path is not a readable directory, listFiles returns null and the loop
                        // below throws, which ends in the toast.
                        File[] allFiles = filePath.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.getName().endsWith(".asm");
                            }
                        });

                        final File saveFile = new File(path, fn + extension);
                        boolean isPresent=false;
                        for (int j = 0; j < allFiles.length; j++) {
                            // An exact name match, such as prog.asm, goes to overwriteDialog
                            // instead of writing.
                            if (saveFile.getName().equals(allFiles[j].getName())){
                                isPresent = true;
                                break;
                            }
                        }

                        if(!isPresent){
                        writeTheFile(saveFile);
                    } else overwriteDialog(saveFile);

                    } catch (Exception e) {
                        Toast.makeText(Editor.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Editor.this, "File name cannot be blank.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveDialog.setNegativeButton("Cancel", null);
        // Different location opens the file browser; the receiver set up in onCreate reopens this
        // dialog when a path broadcast arrives.
        saveDialog.setNeutralButton("Different location", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startFileExplore(path);
            }
        });
        saveDialog.show();
    }

    void overwriteDialog(final File saveFile){
        new AlertDialog.Builder(this).setTitle("Overwrite?")
                .setMessage("Same file name exists. Do you want to overwrite?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        writeTheFile(saveFile);
                    }
                }).setNegativeButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Back returns to the name dialog so another name can be typed.
                saveDialog();
            }
        }).show();
    }

    void writeTheFile(File saveFile){
        // Try-with-resources closes both writers again on exit; the explicit closes flush the text
        // before initCode is updated.
        try (FileWriter fileWriter = new FileWriter(saveFile);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            String codeToSave = codeEditor.getText().toString();
            bufferedWriter.write(codeToSave);
            bufferedWriter.close();
            fileWriter.close();
            // The saved text becomes the new baseline, so exiting right away needs no
            // confirmation.
            initCode = codeToSave;
            // Also stops the backup timer and moves future backups to the saved name.
            deleteRecoveryFile();
            Toast.makeText(Editor.this, "File saved under: " + path, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(Editor.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling here stops path broadcasts and backups once the activity is
        // gone.
        unregisterReceiver(receiver);
        if (timer != null) timer.cancel();
    }

    @Override
    public void onBackPressed() {
        dialogConfirmExit();
    }

    /**
     * Exits at once when the text equals initCode; otherwise a dialog warns, worded for recovered
     * files when isRecovery is set. Both exit paths delete the recovery file first.
     */
    void dialogConfirmExit(){
        AlertDialog.Builder confirmExit = new AlertDialog.Builder(this);
        String titleWarning, message;
        if (isRecovery) {
            titleWarning = "Recovery will be lost!!!";
            message = "This file was recovered. Closing the editor without saving will delete the file";
        } else {
            titleWarning = "Sure to exit?";
            message = "Editor has been changed without saving. All changes will be discarded.";
        }
        confirmExit.setTitle(titleWarning).setMessage(message).setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteRecoveryFile();
                // Editor.super calls the activity's own back handling, skipping the override that
                // would open this dialog again.
                Editor.super.onBackPressed();
            }
        }).setNegativeButton("Back to editor",null);
        if(!initCode.equals(codeEditor.getText().toString())){
            confirmExit.show();
        } else {
            deleteRecoveryFile();
            super.onBackPressed();
        }
    }

    /**
     * Deletes the current backup, stops the timer and points recoveryFilename at filename plus
     * extension for later backups.
     */
    void deleteRecoveryFile(){
        if(!recoveryFilename.equals("")) {
            File recFile = new File(getFilesDir(), recoveryFilename);
            recFile.delete();
        }
        if (timer != null) timer.cancel();
        timerTicking = false;
        recoveryFilename = filename + extension;
    }

    /**
     * Each tick starts a BackgroundSave of the current text, and finishing starts a fresh timer of
     * the same length, so backups repeat for as long as the activity runs.
     */
    class TimerCountDown extends CountDownTimer {
        public TimerCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Set on tick, so afterTextChanged starts no second timer.
            timerTicking = true;
            BackgroundSave backgroundSave = null;
            try {
                backgroundSave = new BackgroundSave(codeEditor, recoveryFilename, Editor.this);
                // An AsyncTask instance may run only once, hence a new one per tick.
                backgroundSave.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            timerTicking = false;
            timer = new TimerCountDown(saveInterval*10, saveInterval);
            timer.start();
        }
    }

    void showAutoHexWarning(){
        AlertDialog.Builder ah;
        // Builds the dialog with a theme that matches dark mode.
        if(darkmode) ah = new AlertDialog.Builder(this, R.style.FileDarkmode);
        else ah = new AlertDialog.Builder(this, R.style.AppTheme_FileBrowser);
        ah.setTitle("Auto Hex is ON").setMessage("All arguments (irrespective of 'H' ending) are automatically " +
                        "taken an hexadecimal. Read FAQ for more information.")
                .setPositiveButton("OK", null).setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Editor.this, FAQ.class));
            }
        }).show();
        // Cleared right after showing so the warning appears only once.
        editor.putBoolean("autoHexWarning", false);
        editor.commit();
    }

}
