/*
 * Settings screen that loads its items from R.xml.preferences, fills them from the "preferences"
 * store and writes each change back to that store through one shared editor. Several item keys
 * differ from the stored keys: for example "clear" is stored as "ask_before_clear", "dark_mode" as
 * "darkmode" and "default_mem" as "def_mem". The values other screens read therefore come from
 * these listeners rather than from the items' own storage. The default save path arrives by a
 * "default_path_set" broadcast whose receiver lives from onCreate to onDestroy. Switching dark
 * mode recreates the activity, which runs onCreate again under the new theme.
 */
package lanbenor.opcode8085;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

public class Preferences extends AppCompatPreferenceActivity {

    ListPreference mem, saveIntervals;
    EditTextPreference def_mem;
    CheckBoxPreference clear, autoHex, recovery;
    PreferenceScreen saveScreen;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SwitchPreference darkmode, syntax_highlighting, lineCorrespondence;
    BroadcastReceiver savePathReceiver;
    IntentFilter savePathReceiverIF;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // This editor is shared by every listener below; each commit writes synchronously before
        // the listener returns.
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        editor = prefs.edit();
        // The theme is set before super.onCreate so the preference views inflate in it.
        if(prefs.getBoolean("darkmode", false))
            setTheme(R.style.DarkMode);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mem = (ListPreference) findPreference("mem");
        def_mem = (EditTextPreference) findPreference("default_mem");
        clear = (CheckBoxPreference) findPreference("clear");
        autoHex = (CheckBoxPreference) findPreference("autoHex");
        saveScreen = (PreferenceScreen) findPreference("save_path");
        darkmode = (SwitchPreference) findPreference("dark_mode");
        syntax_highlighting = (SwitchPreference) findPreference("syntax_highlighting");
        recovery = (CheckBoxPreference) findPreference("enable_recovery");
        saveIntervals = (ListPreference) findPreference("save_interval");

        // The list choice is stored as an int: 1 maps to "Ask every time" and 2 to "Use default
        // and don't ask again". Any other number leaves the list as the XML set it.
        int mo = prefs.getInt("mem_option", 1);
        if(mo==1) {
            mem.setSummary("Ask every time");
            mem.setValue("Ask every time");
        } else if(mo==2){
            mem.setSummary("Use default and don't ask again");
            mem.setValue("Use default and don't ask again");
        }
        // The default address is shown both in the edit box and as the summary; with nothing
        // stored, both read "0000H".
        def_mem.setText(prefs.getString("def_mem", "0000H"));
        def_mem.setSummary(prefs.getString("def_mem", "0000H"));
        boolean ah = prefs.getBoolean("autoHex", true);
        autoHex.setChecked(ah);
        if(ah)
            autoHex.setSummary("No need to append 'H' at the end of arguments");
        else
            autoHex.setSummary("Add 'H' at the end of arguments to make them hex.");
        clear.setChecked(prefs.getBoolean("ask_before_clear", true));
        saveScreen.setSummary(prefs.getString("def_save_path", ""));
        darkmode.setChecked(prefs.getBoolean("darkmode", false));
        syntax_highlighting.setChecked(prefs.getBoolean("syntax_highlighting", true));
        boolean rec = prefs.getBoolean("enable_recovery", true);
        recovery.setChecked(rec);
        // The interval is kept as an int, but a ListPreference holds strings, so it is converted
        // here and parsed back in its listener.
        int s = prefs.getInt("save_interval", 5);
        saveIntervals.setValue(String.valueOf(s));
        saveIntervals.setSummary("Files will be saved after "+s+" seconds");
        // The interval only matters while recovery is on, so its item is disabled otherwise.
        if(!rec)
            saveIntervals.setEnabled(false);
        else
            saveIntervals.setEnabled(true);
        lineCorrespondence = (SwitchPreference) findPreference("lineCorrespondence");
        boolean lc = prefs.getBoolean("lineCorrespondence", true);
        lineCorrespondence.setChecked(lc);
        if(lc)
            lineCorrespondence.setSummary("Actual code will be displayed beside opcode");
        else
            lineCorrespondence.setSummary("Only opcode will be shown.");

        mem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The chosen text is mapped back to 1 or 2; any other text still becomes the
                // summary but leaves mem_option as it was.
                String opt = o.toString();
                mem.setSummary(opt);
                if (opt.equals("Ask every time")) {
                    editor.putInt("mem_option", 1);
                } else if (opt.equals("Use default and don't ask again")) {
                    editor.putInt("mem_option", 2);
                }
                editor.commit();
                return true;
            }
        });

        def_mem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String add = o.toString();
                try {
                    // Converter is built only for its address helpers; a return of -1 from
                    // isValidMemoryAddress marks the text as invalid.
                    Converter c = new Converter("", Preferences.this);
                    if (c.isValidMemoryAddress(add) != -1) {
                        // A valid address is normalised by addressConverter before it is stored
                        // and shown, so the summary shows the converted form rather than what was
                        // typed.
                        add = c.addressConverter(add);
                        editor.putString("def_mem", add);
                        editor.commit();
                        def_mem.setSummary(add);
                    } else {
                        Toast.makeText(Preferences.this, "Invalid memory address", Toast.LENGTH_SHORT).show();
                        // Returning false rejects the change, so the edit box keeps its previous
                        // value.
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        clear.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new checkbox value arrives as a Boolean; its string form is parsed back, so
                // "true" gives true.
                editor.putBoolean("ask_before_clear", Boolean.parseBoolean(o.toString()));
                editor.commit();
                return true;
            }
        });

        autoHex.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean ah = Boolean.parseBoolean(o.toString());
                editor.putBoolean("autoHex", ah);
                editor.commit();
                if(ah)
                    autoHex.setSummary("No need to append 'H' at the end of arguments");
                else
                    autoHex.setSummary("Add 'H' at the end of arguments to make them hex.");
                return true;
            }
        });

        darkmode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                editor.putBoolean("darkmode", Boolean.parseBoolean(o.toString()));
                editor.commit();
                // The value is read back from the store just committed, then recreate rebuilds the
                // screen so onCreate applies the matching theme.
                boolean darkmode = prefs.getBoolean("darkmode", false);
                if(darkmode)
                    setTheme(R.style.DarkMode);
                else
                    setTheme(R.style.AppTheme);
                recreate();
                return true;
            }
        });

        syntax_highlighting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                editor.putBoolean("syntax_highlighting", Boolean.parseBoolean(o.toString()));
                editor.commit();
                return true;
            }
        });

        savePathReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The returned "path" extra is stored as def_save_path and shown as the summary of
                // the save path screen.
                String pathReturned = intent.getStringExtra("path");
                editor.putString("def_save_path", pathReturned);
                editor.commit();
                saveScreen.setSummary(pathReturned);
            }
        };
        savePathReceiverIF = new IntentFilter("default_path_set");
        // Registered here and unregistered in onDestroy; recreate on a theme change runs both, so
        // registrations stay paired.
        registerReceiver(savePathReceiver, savePathReceiverIF);

        recovery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean b = Boolean.parseBoolean(o.toString());
                editor.putBoolean("enable_recovery", b);
                editor.commit();
                // Turning recovery off greys out the interval list, matching the check made at
                // startup.
                if(!b)
                    saveIntervals.setEnabled(false);
                else
                    saveIntervals.setEnabled(true);
                return true;
            }
        });

        saveIntervals.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The list value is a string such as "10", parsed to 10, stored, and shown as
                // "Files will be saved after 10 seconds".
                int s = Integer.parseInt(o.toString());
                editor.putInt("save_interval", s);
                editor.commit();
                saveIntervals.setSummary("Files will be saved after "+s+" seconds");
                return true;
            }
        });

        lineCorrespondence.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean lc = Boolean.parseBoolean(o.toString());
                // Opcode reads this flag to choose between the side-by-side views and the
                // opcode-only text.
                editor.putBoolean("lineCorrespondence", lc);
                editor.commit();
                if(lc)
                    lineCorrespondence.setSummary("Actual code will be displayed beside opcode");
                else
                    lineCorrespondence.setSummary("Only opcode will be shown.");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // Up navigation just closes the screen; every item returns true.
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(savePathReceiver);
    }
}
