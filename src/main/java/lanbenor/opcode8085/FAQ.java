/*
 * Shows a static help screen of seven images, themed from the "darkmode" flag in the "preferences"
 * store. In dark mode each image gets a light gray tint, and the action bar's home arrow closes
 * the screen.
 */
package lanbenor.opcode8085;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

public class FAQ extends AppCompatActivity {

    ImageView faqImage1, faqImage2, faqImage3, faqImage4, faqImage5, faqImage6, faqImage7;

    SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView, so that views
        // inflated from the layout pick up the dark or light style.
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean darkmode = prefs.getBoolean("darkmode", false);
        if (darkmode) setTheme(R.style.DarkMode);
        else setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        faqImage1 = findViewById(R.id.faq1);
        faqImage2 = findViewById(R.id.faq2);
        faqImage3 = findViewById(R.id.faq3);
        faqImage4 = findViewById(R.id.faq4);
        faqImage5 = findViewById(R.id.faq5);
        faqImage6 = findViewById(R.id.faq6);
        faqImage7 = findViewById(R.id.faq7);

        // The tint sets every pixel of each image to light gray so it stays visible on the dark
        // background. The light theme leaves the images untinted.
        if (darkmode) {
            faqImage1.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage2.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage3.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage4.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage5.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage6.setColorFilter(getResources().getColor(R.color.lightGray));
            faqImage7.setColorFilter(getResources().getColor(R.color.lightGray));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled by returning true, but only the home arrow
        // finishes the activity.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
