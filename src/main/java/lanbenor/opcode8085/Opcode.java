/*
 * Shows the result of an assembly run: the opcode text, optional errors and a banner ad, with
 * buttons that copy the opcode or the errors to the clipboard. The theme and the
 * "lineCorrespondence" choice come from the "preferences" store, and the code, error and source
 * text come from the starting intent's "code", "errors" and "raw_doc" extras. With line
 * correspondence on, LineCorrespondenceGenerator builds views that pair source lines with opcode,
 * and these are added to the output layout. The plain opcode view is then hidden but still filled,
 * so copying keeps working. The up arrow finishes the activity.
 */
package lanbenor.opcode8085;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class Opcode extends AppCompatActivity {
    TextView opcode_txt, error_txt;
    Button copy, errCopy;
    ScrollView err_scroller;
    AdView adView;
    AdRequest adRequest;
    LinearLayout output;
    boolean darkmode, lineCorrespondence;
    SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate and setContentView so the inflated views
        // pick it up.
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        darkmode = prefs.getBoolean("darkmode", false);
        if(darkmode)
            setTheme(R.style.DarkMode);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.opcode);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        opcode_txt = findViewById(R.id.opcode_text);
        error_txt = findViewById(R.id.error_text);
        err_scroller = findViewById(R.id.error_scroller);
        output = findViewById(R.id.output);
        copy = findViewById(R.id.copy_code);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever opcode_txt holds, which in line-correspondence mode is the
                // opcode-only text set further below.
                ClipData clip = ClipData.newPlainText("Opcode", opcode_txt.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Opcode.this, "Opcode copied", Toast.LENGTH_SHORT).show();
            }
        });
        errCopy = findViewById(R.id.copy_error);
        errCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Opcode", error_txt.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Opcode.this, "Error copied", Toast.LENGTH_SHORT).show();
            }
        });

        if(darkmode) {
            output.setBackgroundColor(getResources().getColor(R.color.colorPrimarDarkmode));
            error_txt.setBackgroundColor(getResources().getColor(R.color.colorPrimarDarkmode));
            error_txt.setTextColor(getResources().getColor(R.color.white));
        } else {
            output.setBackgroundColor(getResources().getColor(R.color.white));
        }

        lineCorrespondence = prefs.getBoolean("lineCorrespondence", true);

        Bundle bundle = getIntent().getExtras();
        String code = "";
        String error = "", raw_doc="";
        // If the intent carries no extras, getExtras returns null, the first call throws, and the
        // three strings keep their empty defaults.
        try {
            code = bundle.getString("code");
            error = bundle.getString("errors");
            raw_doc =bundle.getString("raw_doc");
        } catch(Exception E) {E.printStackTrace();}

        if(!lineCorrespondence) {
            if(darkmode) {
                opcode_txt.setBackgroundColor(getResources().getColor(R.color.colorPrimarDarkmode));
                opcode_txt.setTextColor(getResources().getColor(R.color.white));
            }
            // In plain mode the opcode text is shown as passed, and the dark colours are applied
            // only to this view.
            opcode_txt.setText(code);
        } else {
            opcode_txt.setVisibility(View.GONE);
            LineCorrespondenceGenerator lineCorrespondenceGenerator = new LineCorrespondenceGenerator(this, code, raw_doc, darkmode);
            // An IOException from the generator is only printed, leaving the output layout and
            // opcode text as far as they got.
            try {
                for(View v : lineCorrespondenceGenerator.getViews()) {
                    output.addView(v);
                }
                // The hidden view still receives the opcode-only text so the copy button has
                // something to copy.
                opcode_txt.setText(lineCorrespondenceGenerator.getOnlyOpcode());
            } catch (IOException e) {e.printStackTrace();}
        }

        // The error scroller and its copy button are shown only when there is error text; an empty
        // string hides both.
        if(!error.equals("")) {
            error_txt.setText(error);
            err_scroller.setVisibility(View.VISIBLE);
            errCopy.setVisibility(View.VISIBLE);
        } else {
            err_scroller.setVisibility(View.GONE);
            errCopy.setVisibility(View.GONE);
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000");
        adView = findViewById(R.id.opcode_ad);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed ad load hides the banner so it leaves no empty slot.
                adView.setVisibility(View.GONE);
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home (up) item is handled, but every item returns true, marking it
                // consumed.
                finish();
                break;
        }
        return true;
    }
}
