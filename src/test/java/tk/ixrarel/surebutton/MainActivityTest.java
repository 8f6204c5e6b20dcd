/*
 * Robolectric tests drive MainActivity through its views, options menu and main looper, checking
 * the count text, button visibility, stored preferences, toasts and sound playback. setUp records
 * every media source the activity plays and then builds a fresh activity. The helpers wrap clicks,
 * menu picks and looper time so each test reads as a series of user actions. Game tests move
 * simulated time forward with idleFor, and they must call awaitReset before idling through the
 * end-of-game delay, because that delay is posted from another thread.
 */
package tk.ixrarel.surebutton;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A set, so a sound played many times counts once; after 60 taps the test expects exactly
     * three distinct sources.
     */
    private final Set<DataSource> played = new HashSet<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The host's part: Robolectric plays a sound only once it has media info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Gives each source a 1000 ms duration and no preparation delay, so a started player
            // reaches STARTED without extra idling.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // Uses the same file name and mode the activity reads, so values written here show up in a
        // rebuilt activity.
        return activity.getSharedPreferences("tag", Context.MODE_PRIVATE);
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.textViewGreg)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void tap() {
        click(R.id.imageButtonSelector);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private void idleFor(long millis) {
        // Moves the looper clock forward and runs every message due within that time; idleFor(0)
        // runs only messages that are already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** gameOver posts its 3 s reset from a worker thread: waits until it is queued. */
    private void awaitReset() throws InterruptedException {
        // Polls because the worker thread's post races the test thread; idling before the message
        // is queued would let simulated time pass without the reset.
        while (!activity.threadHandler.hasMessages(0)) {
            Thread.sleep(1);
        }
    }

    private void changeCount(String input, int button) {
        menu(R.id.changeCount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the count dialog and not one left from
        // an earlier call.
        assertEquals("Choose Count", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.editCountText)).setText(input);
        dialog.getButton(button).performClick();
        // Runs anything the button click posted to the main looper before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsTheStoredCountWithRetryAndExitHidden() {
        assertEquals("Sure Count: 0", text());
        assertEquals(View.GONE, visibility(R.id.retryButton));
        assertEquals(View.GONE, visibility(R.id.exitButton));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Change Count", menu.findItem(R.id.changeCount).getTitle());
        assertEquals("Mini Game", menu.findItem(R.id.miniGame).getTitle());
        prefs().edit().putInt("count", 7).commit();
        // Rebuilding reads the stored value, so the text moves from 0 to the 7 written above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sure Count: 7", text());
    }

    @Test
    public void tapCountsStoresAndPlaysEachOfTheSounds() {
        for (int i = 0; i < 60; i++) {
            tap();
        }
        assertEquals("Sure!", ShadowToast.getTextOfLatestToast());
        assertEquals("Sure Count: 60", text());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mySound).getState());
        assertEquals(3, played.size());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sure Count: 60", text());
    }

    @Test
    public void changeCountConfirmsANumber() {
        changeCount("42", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sure Count: 42", text());
        assertEquals(42, prefs().getInt("count", -1));
        assertEquals("Sure Count is now 42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeCountKeepsTheCountOnBadInputAndCancel() {
        tap();
        // An empty string, letters and a number past int range each show the same toast and keep
        // the count at 1.
        for (String input : new String[] {"", "abc", "99999999999"}) {
            changeCount(input, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Stop trying to crash my apps", ShadowToast.getTextOfLatestToast());
            assertEquals("Sure Count: 1", text());
        }
        // The negative button throws away "42", so neither the text nor the stored count changes.
        changeCount("42", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Sure Count: 1", text());
        assertEquals(1, prefs().getInt("count", -1));
    }

    @Test
    public void miniGameWaitsForTheFirstTapAndIgnoresTheMenuWhileRunning() {
        prefs().edit().putInt("highCount", 4).commit();
        menu(R.id.miniGame);
        assertEquals("Tap to Start Game\nSeconds remaining: 15\nYour Score: 0\nHigh Score: 4", text());
        assertEquals(View.VISIBLE, visibility(R.id.exitButton));
        assertEquals(View.GONE, visibility(R.id.retryButton));
        tap();
        idleFor(0);
        // Picking the menu again mid-game must not reset it: the score stays at 1 rather than
        // going back to the start screen.
        menu(R.id.miniGame);
        assertEquals("Seconds remaining: 15\nYour Score: 1\nHigh Score: 4", text());
    }

    @Test
    public void gameCountsTapsForFifteenSecondsAndStoresARecord() throws InterruptedException {
        prefs().edit().putInt("highCount", 2).commit();
        menu(R.id.miniGame);
        tap();
        assertEquals(View.GONE, visibility(R.id.exitButton));
        tap();
        tap();
        idleFor(1000);
        assertEquals("Seconds remaining: 14\nYour Score: 3\nHigh Score: 2", text());
        idleFor(14000);
        // After 15 s in all, a score of 3 beats the stored 2, so the high score becomes 3 and is
        // saved.
        assertEquals("GR8 B8 M8 I R8 8/8\nYour Score: 3\nHigh Score: 3", text());
        assertEquals(View.VISIBLE, visibility(R.id.retryButton));
        assertEquals(3, prefs().getInt("highCount", -1));
        assertEquals("Congratulations on your high score!", ShadowToast.getTextOfLatestToast());
        awaitReset();
        idleFor(3000);
        tap();
        // Game taps also add to the count: three during the game plus this tap make 4.
        assertEquals("Sure Count: 4", text());
        assertEquals(View.GONE, visibility(R.id.retryButton));
    }

    @Test
    public void retryStartsANewGameThatTheOldResetLeavesRunning() throws InterruptedException {
        prefs().edit().putInt("highCount", 5).commit();
        menu(R.id.miniGame);
        tap();
        idleFor(15000);
        assertEquals("GR8 B8 M8 I R8 8/8\nYour Score: 1\nHigh Score: 5", text());
        assertEquals(5, prefs().getInt("highCount", -1));
        // A score of 1 is below the stored 5, so no congratulations appear and the latest toast is
        // the tap's own.
        assertEquals("Sure!", ShadowToast.getTextOfLatestToast());
        awaitReset();
        // Clicked after the old reset is queued but before it fires; idleFor(3000) then runs that
        // old reset.
        click(R.id.retryButton);
        assertEquals("Tap to Start Game\nSeconds remaining: 15\nYour Score: 0\nHigh Score: 5", text());
        assertEquals(View.VISIBLE, visibility(R.id.exitButton));
        assertEquals(View.GONE, visibility(R.id.retryButton));
        idleFor(3000);
        tap();
        idleFor(15000);
        assertEquals("GR8 B8 M8 I R8 8/8\nYour Score: 1\nHigh Score: 5", text());
        // A score of 1 must not let a tap after the game start another countdown.
        awaitReset();
        idleFor(3000);
        tap();
        idleFor(1000);
        // Taps at the first game, the retried game and this one make 3, and no countdown text
        // replaces the count.
        assertEquals("Sure Count: 3", text());
    }

    @Test
    public void exitEndsTheGameBeforeItsFirstTap() {
        menu(R.id.miniGame);
        click(R.id.exitButton);
        assertEquals("Sure Count: 0", text());
        assertEquals(View.GONE, visibility(R.id.exitButton));
        tap();
        idleFor(1000);
        // After exit, a tap counts normally and a further second brings no game screen back.
        assertEquals("Sure Count: 1", text());
    }
}
