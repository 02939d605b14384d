/*
 * Runs the app's home screen: it lists the .asm files in a chosen folder on external storage,
 * lists recovery files kept in app-private storage, and offers a navigation drawer with settings,
 * help, contact, changelog, about and rating entries. onCreate applies the theme from the stored
 * dark-mode flag, fills first-run defaults, wires the views and registers three broadcast
 * receivers that onDestroy later unregisters. The receivers either confirm and delete a named file
 * in the current folder or in private storage, or switch the current folder, and each then reloads
 * its list through refreshFiles or refreshRecovery. onResume redraws both lists and recreates the
 * activity when the stored dark-mode flag no longer matches the one captured at creation. Storage
 * permission decides whether the file list or a permission prompt is shown.
 */
package lanbenor.opcode8085;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Also acts as the navigation view's item listener, so every drawer selection arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    AdView adView;
    AdRequest adRequest;
    /**
     * All settings read here come from the one preferences file named "preferences"; the single
     * editor is reused for every write, and each batch of changes is written with commit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Button permission;
    RelativeLayout permissionLayout, empty;
    /**
     * Folder whose .asm files are listed; it starts from the saved default in onCreate and can be
     * replaced for the running activity by the path-change broadcast.
     */
    String path;
    TextView cd, filePath, emptyPath;
    BroadcastReceiver delete, pathChange, deleteRecovery;
    IntentFilter deleteIF, pathChangeIF, deleteRecoveryIF;
    ListView l, rfl;
    /**
     * Captured once in onCreate; onResume compares it with the stored value to decide on recreate,
     * and the dialogs and the file adapter pick their style from it.
     */
    boolean darkmode;
    LinearLayout lv, recoveryLayout;
    /**
     * Stays null when its construction throws in onCreate; refreshFiles then shows the raw path
     * instead of the converted one.
     */
    Converter c = null;
    DrawerLayout drawer;
    Button changeDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        editor = prefs.edit();
        darkmode = prefs.getBoolean("darkmode", false);
        
        // The preferences are read before super.onCreate because setTheme must run before the
        // views are created for the chosen theme to apply.
        if (darkmode) setTheme(R.style.MainActivityDarkmode);
        else setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if (darkmode) {
            navigationView.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
            navigationView.setItemIconTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            navigationView.setBackgroundColor(getResources().getColor(R.color.lightGray));
        }

        try {
            // A failure here is only printed; c remains null and refreshFiles falls back on the
            // plain path.
            c = new Converter("", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000");
        adView = findViewById(R.id.main_ad);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // GONE rather than INVISIBLE frees the space the ad slot would otherwise keep when no ad
        // loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }
        });

        String externalStorage = Environment.getExternalStorageDirectory().toString();

        // firstRun defaults to true when absent, so this block runs only while the key is missing
        // or true, and it sets firstRun false in the same commit as the other defaults. version is
        // stored as 3, so the next launch reaches showChangeLog(true) with a value below 4 and
        // shows the latest notes once.
        if (prefs.getBoolean("firstRun", true)) {
            editor.putString("def_save_path", externalStorage + "/Opcode 8085");
            editor.putBoolean("darkmode", false);
            editor.putInt("mem_option", 1);
            editor.putString("def_mem", "0000H");
            editor.putBoolean("ask_before_clear", true);
            editor.putBoolean("firstRun", false);
            editor.putBoolean("syntax_highlighting", true);
            editor.putBoolean("enable_recovery", true);
            editor.putInt("save_interval", 5);
            editor.putInt("version", 3);
            editor.putBoolean("autoHexWarning", false);
            editor.commit();

            // On the first run only this welcome dialog appears; the changelog waits for the next
            // launch.
            new AlertDialog.Builder(this)
                    .setTitle("Hello user!")
                    .setMessage("Please understand that this app is for educational purpose only." +
                            "\n\nIts is advised to read the FAQ first." +
                            " If you find anything incorrect, please feel free to contact over email.")
                    .setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent faq = new Intent(MainActivity.this, FAQ.class);
                            startActivity(faq);
                        }
                    })
                    .setPositiveButton("CLOSE", null)
                    .show();
        }

        else showChangeLog(true);

        recoveryLayout = findViewById(R.id.recovery_layout);
        // Runs on every layout pass and caps the recovery panel at 400 pixels whenever its
        // measured height exceeds that, so a long recovery list cannot take more than that share
        // of the screen.
        recoveryLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (recoveryLayout.getHeight() > 400) recoveryLayout.getLayoutParams().height = 400;
                    }
                });

        // Uses the same fallback as the first-run block, so the path is defined even when
        // def_save_path is absent.
        path = prefs.getString("def_save_path", externalStorage + "/Opcode 8085");
        // The same intent, carrying no extras, is reused for every tap of the new-program button.
        final Intent editorIntent = new Intent(this, Editor.class);
        FloatingActionButton fab = findViewById(R.id.new_prog);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(editorIntent);
            }
        });
        permission = findViewById(R.id.permission_main);
        permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPermission();
            }
        });
        permissionLayout = findViewById(R.id.permission_request_layout);
        empty = findViewById(R.id.emptyScreen);
        cd = findViewById(R.id.main_change_dir_text);
        cd.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        emptyPath = findViewById(R.id.empty_path_show);
        filePath = findViewById(R.id.main_filled_filepath);
        if (darkmode) {
            emptyPath.setTextColor(getResources().getColor(R.color.lightGray));
            cd.setTextColor(getResources().getColor(R.color.lightGray));
            filePath.setTextColor(getResources().getColor(R.color.lightGray));
        }
        // The underlined text and the change-directory button below start the same file browser
        // request, with useCase 1 and the current path as extras.
        cd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent f = new Intent(MainActivity.this, FileBrowser.class);
                f.putExtra("useCase", 1);
                f.putExtra("requested_path", path);
                startActivity(f);
            }
        });

        lv = findViewById(R.id.main_file_list_view);
        l = findViewById(R.id.main_file_list);
        // Handles the delete_this_file broadcast: the filename extra names a file directly inside
        // the current folder, and nothing is deleted until the user confirms.
        delete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String name = intent.getStringExtra("filename");
                AlertDialog.Builder confirmDelete;
                if (darkmode) confirmDelete =
                        new AlertDialog.Builder(MainActivity.this, R.style.FileDarkmode);
                else confirmDelete =
                        new AlertDialog.Builder(MainActivity.this);

                confirmDelete.setTitle("Sure to delete?")
                        .setMessage("File: " + name + " will be deleted permanently.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Permission is rechecked at confirmation time because it can be
                                // revoked while the dialog is open; without it the tap does
                                // nothing.
                                if (isStorageAccessAvailable())
                                    try {
                                        // fileInside rejects a name that resolves outside the
                                        // folder, and its IOException message is shown by the
                                        // catch below; a null filename extra also ends up in that
                                        // catch.
                                        File fileToDelete = fileInside(new File(path), name);
                                        if (fileToDelete.delete()) {
                                            Toast.makeText(MainActivity.this, "Deleted successfully",
                                                    Toast.LENGTH_SHORT).show();
                                            // A successful delete reloads the list, which switches
                                            // to the empty screen once the last .asm file is gone.
                                            refreshFiles();
                                        }
                                        else Toast.makeText(MainActivity.this, "Delete failed",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception E) {
                                        Toast.makeText(MainActivity.this, E.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setIcon(R.drawable.ic_exclamation)
                        .show();
            }
        };
        deleteIF = new IntentFilter("delete_this_file");
        registerReceiver(delete, deleteIF);

        rfl = findViewById(R.id.recovery_file_list);
        // Same confirm-then-delete flow for the delete_recovery_file broadcast, but against
        // app-private storage from getFilesDir, so no storage permission check is made.
        deleteRecovery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String name = intent.getStringExtra("filename");
                AlertDialog.Builder confirmDelete;
                if (darkmode) confirmDelete =
                        new AlertDialog.Builder(MainActivity.this, R.style.FileDarkmode);
                else confirmDelete =
                        new AlertDialog.Builder(MainActivity.this);

                confirmDelete.setTitle("Sure to delete recovery file?")
                        .setMessage("File: " + name
                                + " will be deleted permanently from recovery.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        File fileToDelete = fileInside(getFilesDir(), name);
                                        if (fileToDelete.delete()) {
                                            Toast.makeText(MainActivity.this, "Deleted successfully",
                                                    Toast.LENGTH_SHORT).show();
                                            // refreshRecovery hides the whole recovery panel once
                                            // no matching file is left.
                                            refreshRecovery();
                                        }
                                        else Toast.makeText(MainActivity.this, "Delete failed",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception E) {
                                        Toast.makeText(MainActivity.this, E.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setIcon(R.drawable.ic_exclamation)
                        .show();
            }
        };
        deleteRecoveryIF = new IntentFilter("delete_recovery_file");
        registerReceiver(deleteRecovery, deleteRecoveryIF);

        changeDir = findViewById(R.id.main_change_dir_button);
        changeDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent f = new Intent(MainActivity.this, FileBrowser.class);
                f.putExtra("useCase", 1);
                f.putExtra("requested_path", path);
                startActivity(f);
            }
        });

        // Switches the listed folder for this activity only: the new path is not written to
        // preferences, so a later onCreate starts again from def_save_path.
        pathChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                path = intent.getStringExtra("path");
                refreshFiles();
            }
        };
        pathChangeIF = new IntentFilter("one_time_path_set");
        registerReceiver(pathChange, pathChangeIF);

        // The two buttons' text color depends only on the platform level: white from Lollipop on,
        // the dark primary color below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            permission.setTextColor(getResources().getColor(R.color.white));
            changeDir.setTextColor(getResources().getColor(R.color.white));
        } else {
            permission.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            changeDir.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * With onlyLatest true the newest release notes show at most once: a stored version below 4
     * shows them and raises it to 4, so the 3 written on the first run shows them on the next
     * launch and a stored 4 shows nothing. With onlyLatest false all releases are joined, newest
     * first, into one dialog and nothing is stored.
     */
    void showChangeLog(boolean onlyLatest) {

        // Defaults to 1 when the key is absent, which is below 4, so such installs also see the
        // latest notes.
        int currVer = prefs.getInt("version", 1);
        AlertDialog.Builder changelog;
        if (darkmode) changelog = new AlertDialog.Builder(this, R.style.FileDarkmode);
        else changelog = new AlertDialog.Builder(this);

        if (onlyLatest) {
            if (currVer < 4) {
                String title = getString(R.string.version_3_1_name);
                String message = getString(R.string.version_3_1_content);
                changelog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("CLOSE", null)
                        .show();

                editor.putInt("version", 4);
                // getBoolean falls back to true, so these lines write true only when the value is
                // stored as true or missing; a stored false is left alone. In effect they record
                // the default true for keys not yet stored.
                if (prefs.getBoolean("autoHex", true)) editor.putBoolean("autoHex", true);
                if (prefs.getBoolean("lineCorrespondence", true)) editor.putBoolean("lineCorrespondence", true);
                editor.commit();
            }
        } else {
            String title = "Changelog";
            String message = "";
            message += getString(R.string.version_3_1_name) + "\n";
            message += getString(R.string.version_3_1_content) + "\n\n";
            message += getString(R.string.version_3_0_name) + "\n";
            message += getString(R.string.version_3_0_content) + "\n\n";
            message += getString(R.string.version_2_0_name) + "\n";
            message += getString(R.string.version_2_0_content) + "\n\n";
            message += "Version 1.0" + "\n";
            message += "\u2022 Initial release";
            changelog.setTitle(title).setMessage(message).setPositiveButton("CLOSE", null).show();
        }
    }

    /**
     * Each receiver registered in onCreate is unregistered here, one call per register, so none
     * stays bound to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(delete);
        unregisterReceiver(pathChange);
        unregisterReceiver(deleteRecovery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean current_darkmode = prefs.getBoolean("darkmode", false);
        // A changed dark-mode preference triggers recreate so onCreate applies the matching theme
        // again.
        if (darkmode != current_darkmode) recreate();
        // Without permission the prompt is shown and both the empty screen and the file list are
        // hidden; the recovery list is refreshed either way because it lives in private storage.
        if (isStorageAccessAvailable()) {
            refreshFiles();
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
        }
        refreshRecovery();
    }

    /**
     * Reloads the list for path: mkdirs creates the folder if needed, and the filter keeps names
     * ending in .asm or .ASM only, so prog.Asm is skipped. No match shows the empty screen naming
     * the folder, while any match gets a new adapter. Without permission it requests permission
     * instead, and any exception is shown as a toast.
     */
    void refreshFiles() {
        if (isStorageAccessAvailable()) {
            try {
                File file = new File(path);
                file.mkdirs();
                File[] allFiles = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().endsWith(".asm") || file.getName().endsWith(".ASM");
                    }
                });
                String modPath;
                // The converted form is only for display; path itself stays unchanged for file
                // operations.
                if (c != null) modPath = c.pathConverter(path);
                else modPath = path;
                if (allFiles.length == 0) {
                    empty.setVisibility(View.VISIBLE);
                    emptyPath.setText("Showing files under:\n" + modPath);
                    lv.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    MainActivityCustomAdapter adapter = new MainActivityCustomAdapter(allFiles, this, darkmode);
                    l.invalidate();
                    l.setAdapter(adapter);
                    filePath.setText(modPath);
                }
            } catch (Exception E) {
                Toast.makeText(this, E.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else getPermission();
    }

    /**
     * Lists files in app-private storage ending in .rec, .asm or .ASM; the panel is shown with a
     * new adapter when at least one matches and hidden otherwise, and errors become a toast.
     */
    void refreshRecovery() {

        try {
            File internalMemory = getFilesDir();
            File[] recoveryFiles = internalMemory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return (file.getName().endsWith(".rec")
                            || file.getName().endsWith(".asm")
                            || file.getName().endsWith(".ASM"));
                }
            });
            if (recoveryFiles.length != 0) {
                recoveryLayout.setVisibility(View.VISIBLE);
                RecoveryFileCustomAdapter adapter =
                        new RecoveryFileCustomAdapter(recoveryFiles, this);
                rfl.setAdapter(adapter);
            } else recoveryLayout.setVisibility(View.GONE);
        } catch (Exception E) {
            Toast.makeText(this, E.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves name against base and accepts it only when its canonical path lies under base's
     * canonical path. The separator is appended so a sibling sharing the prefix fails: with base
     * /sdcard/Opcode 8085, a name resolving to /sdcard/Opcode 8085b/x.asm does not start with
     * /sdcard/Opcode 8085/, and ../x.asm resolves to /sdcard/x.asm, so both throw.
     */
    private static File fileInside(File base, String name) throws IOException {
        File candidate = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!candidate.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid file name: " + name);
        return candidate;
    }

    /**
     * Both permissions go in one request; onRequestPermissionsResult matches request code 11 and
     * reads the results at indexes 0 and 1 in this write-then-read order.
     */
    void getPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                11);
    }

    boolean isStorageAccessAvailable() {
        // Both permissions are required.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        else return false;
    }

    /**
     * Every selection ends by closing the drawer and returning true, marking it handled; an id
     * with no case only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_prefs:
                Intent p = new Intent(this, Preferences.class);
                startActivity(p);
                break;
            case R.id.faq:
                Intent f = new Intent(this, FAQ.class);
                startActivity(f);
                break;
            case R.id.contact:
                AlertDialog.Builder confirmEmail;
                if (darkmode) confirmEmail =
                        new AlertDialog.Builder(MainActivity.this, R.style.FileDarkmode);
                else confirmEmail =
                        new AlertDialog.Builder(MainActivity.this);
                confirmEmail.setTitle("Are you sure you want to send an email?")
                        .setMessage("Please only contact if you are sure of a bug." +
                                " To avoid unnecessary emails, please read the FAQ first.\n\n" +
                                "Your email address will not be used for anything else other than if" +
                                " it is necessary to mail back.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // ACTION_SENDTO with a bare mailto: URI lets only apps that handle
                                // email answer; the recipient and subject travel as extras.
                                Intent email = new Intent(Intent.ACTION_SENDTO);
                                email.setData(Uri.parse("mailto:"));
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
                                try {
                                    // The chooser is wrapped in try so a failure to start it shows
                                    // its message instead of ending the activity.
                                    startActivity(Intent.createChooser(email, "Select mailing app, example Gmail."));
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(MainActivity.this, FAQ.class));
                            }
                        }).show();
                break;
            case R.id.thanks:
                AlertDialog.Builder thanks;
                if (darkmode) thanks = new AlertDialog.Builder(this, R.style.FileDarkmode);
                else thanks = new AlertDialog.Builder(this, R.style.AppTheme_FileBrowser);
                thanks.setTitle("Special thanks to")
                        .setIcon(R.drawable.ic_thanks)
                        .setMessage(R.string.contributions)
                        .setPositiveButton("CLOSE", null)
                        .show();
                break;
            case R.id.changelog:
                showChangeLog(false);
                break;
            case R.id.about:
                View v = getLayoutInflater().inflate(R.layout.about_app, null);
                AlertDialog.Builder about;
                if (darkmode) about = new AlertDialog.Builder(this, R.style.FileDarkmode);
                else about = new AlertDialog.Builder(this, R.style.AppTheme_FileBrowser);
                about.setView(v)
                        .setTitle("About")
                        .setPositiveButton("CLOSE", null)
                        .show();
                break;
            case R.id.rate:
                // The menu entry passes manual true, so the prompt offers only Cancel besides
                // SURE.
                askForRate(true);
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the rating prompt in two forms. Manual adds only Cancel. Automatic, from the back
     * press, adds Never show, which clears askForRating and finishes, and Later, which finishes
     * without touching the flag, so the next back press asks again. SURE always clears
     * askForRating, even when no store app opens the link.
     */
    void askForRate(boolean manual) {
        AlertDialog.Builder rate;
        if (darkmode) rate = new AlertDialog.Builder(this, R.style.FileDarkmode);
        else rate = new AlertDialog.Builder(this, R.style.AppTheme_FileBrowser);

        rate.setTitle("Your opinion is valuable")
                .setIcon(R.drawable.ic_rate)
                .setMessage("Please rate this app and leave a review for future improvements.")
                .setPositiveButton("SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The market scheme needs an app store to handle it.
                        Uri uri = Uri.parse("market://details?id=lanbenor.opcode8085");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // The market scheme with this package id opens the app's store page; a
                            // missing handler is caught and reported instead of crashing.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, "No app store found", Toast.LENGTH_SHORT).show();
                        }
                        editor.putBoolean("askForRating", false);
                        editor.commit();
                    }
                });
        if (!manual) {
            rate.setNeutralButton("Never show", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    editor.putBoolean("askForRating", false);
                    editor.commit();
                    finish();
                }
            }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            rate.setNegativeButton("Cancel", null);
        }
        rate.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            // an interrupted request delivers no results
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // When both are granted the prompt is hidden and the list loaded; any other
                // outcome leaves the prompt in place and only shows a toast.
                permissionLayout.setVisibility(View.GONE);
                refreshFiles();
            } else Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise, while askForRating is true, which is also
        // its default when unset, the automatic rating prompt replaces leaving, and only after the
        // flag is cleared does back finish the activity normally.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);

        else if (prefs.getBoolean("askForRating", true)) askForRate(false);

        else super.onBackPressed();
    }
}
