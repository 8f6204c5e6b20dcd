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

    private final Set<DataSource> played = new HashSet<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The host's part: Robolectric plays a sound only once it has media info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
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
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** gameOver posts its 3 s reset from a worker thread: waits until it is queued. */
    private void awaitReset() throws InterruptedException {
        while (!activity.threadHandler.hasMessages(0)) {
            Thread.sleep(1);
        }
    }

    private void changeCount(String input, int button) {
        menu(R.id.changeCount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Count", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.editCountText)).setText(input);
        dialog.getButton(button).performClick();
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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sure Count: 7", text());
    }
}
