/*
 * Tests the main screen's navigation drawer. pick opens the drawer, taps an item and waits for the
 * drawer to close, using settle to play the slide frame by frame because nothing draws it here.
 * Each test starts a later run so that no first-run dialog gets in the way, then checks the FAQ
 * screen, the contact, thanks, changelog and about dialogs, the rating flow and what back does.
 */
package lanbenor.opcode8085;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    /**
     * Set by start and by the restarts within a test; pick and settle read it.
     */
    MainActivity main;

    /** The frames of the drawer's slide: nothing draws here, and a drawer slides as it draws. */
    DrawerLayout settle() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Sixty 16 ms frames, about one second, give the slide time to finish; computeScroll steps
        // the drawer's settling once per frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer;
    }

    /** Opens the drawer, taps the item and lets the drawer close. */
    void pick(int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The test fails here if the drawer did not open, and again if it did not close.
        assertTrue(settle().isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        assertFalse(settle().isDrawerOpen(GravityCompat.START));
    }

    void start() {
        laterRun();
        main = startMain();
    }

    @Test
    public void faqShowsItsSevenImagesAndUpClosesIt() {
        start();
        pick(R.id.faq);
        FAQ faq = follow(FAQ.class);
        // Each of the seven images must be visible, have a picture and carry no colour filter.
        int[] images = {R.id.faq1, R.id.faq2, R.id.faq3, R.id.faq4, R.id.faq5, R.id.faq6, R.id.faq7};
        for (int id : images) {
            ImageView image = faq.findViewById(id);
            assertTrue(image.isShown() && image.getDrawable() != null && image.getColorFilter() == null);
        }
        // The home button in the action bar finishes the FAQ screen.
        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());
    }

    @Test
    public void contactConfirmsThenOffersTheMailApps() {
        start();
        pick(R.id.contact);
        assertTrue(dialogText().contains("Are you sure you want to send an email?"));
        answer(BUTTON_POSITIVE);
        // The app starts a chooser whose EXTRA_INTENT holds the mail intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        pick(R.id.contact);
        // The contact dialog's neutral button opens the FAQ instead.
        answer(BUTTON_NEUTRAL);
        nextStarted(FAQ.class);
    }

    @Test
    public void thanksChangelogAndAboutShowTheirTexts() {
        start();
        pick(R.id.thanks);
        assertTrue(dialogText().contains(app.getString(R.string.contributions)));
        pick(R.id.changelog);
        String log = dialogText();
        assertTrue(log.contains("Version 3.1") && log.contains("Version 3.0")
                && log.contains("Version 2.0") && log.contains("Version 1.0"));
        // Lowering the stored version and reopening the changelog leaves it at 3, so viewing the
        // log from the drawer does not update it.
        prefs.edit().putInt("version", 3).commit();
        pick(R.id.changelog);
        assertEquals(3, prefs.getInt("version", 0));
        pick(R.id.about);
        assertTrue(dialogText().contains(app.getString(R.string.about)));
    }

    @Test
    public void rateOpensTheStoreLinkAndStopsTheQuestion() {
        start();
        pick(R.id.rate);
        answer(BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=lanbenor.opcode8085"), store.getData());
        assertFalse(prefs.getBoolean("askForRating", true));

        prefs.edit().putBoolean("askForRating", true).commit();
        // checkActivities makes intents with no matching activity fail, so the store link brings a
        // toast, and the question is still switched off.
        shadowOf(app).checkActivities(true);
        pick(R.id.rate);
        answer(BUTTON_POSITIVE);
        assertEquals("No app store found", toast());
        assertFalse(prefs.getBoolean("askForRating", true));
        // With askForRating off, back finishes at once.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenAsksForARatingUntilNeverShow() {
        start();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // While the drawer is open, back only closes it.
        main.onBackPressed();
        assertFalse(settle().isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(dialogText().contains("Your opinion is valuable"));
        // Negative leaves the app but keeps the question for next time, while neutral turns it
        // off.
        answer(BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertTrue(prefs.getBoolean("askForRating", true));

        main = startMain();
        main.onBackPressed();
        answer(BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        assertFalse(prefs.getBoolean("askForRating", true));
        main = startMain();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(dialog().isShowing());
    }
}
