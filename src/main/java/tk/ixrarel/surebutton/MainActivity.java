/*
 * A single screen counts taps on a large button, keeping the running total in private preferences
 * under "count" and playing a random sound with a short toast on every tap. The options menu
 * either starts a 15-second mini game or opens a dialog to set the total by hand. The
 * isGameRunning flag decides whether a tap refreshes the total display or raises the game score.
 * The first game tap starts a CountDownTimer; when it finishes, a new high score is saved under
 * "highCount" and the flag is cleared 3 seconds later through threadHandler.
 */
package tk.ixrarel.surebutton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    SharedPreferences sharedpreferences;
    TextView countView;
    /**
     * Lifetime tap total, loaded from preferences in onCreate and written back after every change.
     */
    private int count = 0;
    /**
     * Taps in the current game; reset to 0 by startMiniGame, and reaching 1 is what starts the
     * timer.
     */
    private int gameCount = 0;
    /**
     * Best game score, reread from preferences at the start of each game.
     */
    private int highCount = 0;
    Button imageButton;
    Button retryButton;
    Button exitButton;
    MediaPlayer mySound;
    int[] sounds = new int[] {R.raw.sure, R.raw.sure2, R.raw.surerobot};
    Toast mToast;
    /**
     * Set by startMiniGame and on every timer tick, cleared by the exit button or 3 seconds after
     * a game ends.
     */
    boolean isGameRunning = false;
    /**
     * Built while the activity is created, so runnables posted to it run on the main thread.
     */
    final Handler threadHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedpreferences = getSharedPreferences("tag", Context.MODE_PRIVATE);
        // The field's initial 0 is the default when nothing has been stored yet.
        count = sharedpreferences.getInt("count", count);

        countView = findViewById(R.id.textViewGreg);
        countView.setText("Sure Count: " + count);
        retryButton = findViewById(R.id.retryButton);
        // Retry and exit stay hidden until a game needs them.
        retryButton.setVisibility(View.GONE);
        exitButton = findViewById(R.id.exitButton);
        exitButton.setVisibility(View.GONE);

        addListenerOnButton();
        addRetryButtonListener();
        addExitButtonListener();
    }

    private void addRetryButtonListener() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the delayed flag reset still pending from gameOver, so a retry within 3
                // seconds of the end is not switched off mid-game.
                threadHandler.removeCallbacksAndMessages(null);
                startMiniGame();
            }
        });
    }


    private void addExitButtonListener() {
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit is only visible before the first game tap, because startTimer hides it, so
                // no countdown is running at this point.
                isGameRunning = false;
                countView.setText("Sure Count: " + count);
                exitButton.setVisibility(View.GONE);
            }
        });
    }

    public void addListenerOnButton() {
        imageButton = findViewById(R.id.imageButtonSelector);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAToast("Sure!");
                // The lifetime total rises and is committed on every tap, including taps made
                // during a game.
                count++;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("count", count);
                editor.commit();
                Log.v("MainActivity", "isGameRunning = " + isGameRunning);
                if (!isGameRunning) {
                    Log.v("MainActivity", "if function called for false");
                    // Outside a game, a tap shows the total again and hides the retry button left
                    // over from the last game.
                    countView.setText("Sure Count: " + count);
                    retryButton.setVisibility(View.GONE);

                }
                if (isGameRunning) {
                    Log.v("MainActivity", "if function called for true");
                    gameCount++;

                    // The first tap of a mini game starts the countdown
                    if (gameCount == 1) {
                        startTimer();
                    }
                }


                // Play one of the sounds at random
                Random r = new Random();
                // nextInt(3) yields an index from 0 to 2, one for each entry in sounds.
                int rndm = r.nextInt(sounds.length);
                // Each tap creates its own player, so quick taps play over each other instead of
                // cutting one off.
                mySound = MediaPlayer.create(getApplicationContext(), sounds[rndm]);
                mySound.start();
                mySound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each player stops and releases itself when its sound ends.
                        mp.stop();
                        mp.release();
                    }
                });

            }
        });
    }

    public void showAToast(String message) {
        // Cancelling the previous toast makes rapid taps replace the message rather than queue
        // many copies.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.miniGame:
                // Choosing the game again while one is running does nothing.
                if(!isGameRunning) {
                    startMiniGame();
                }
                break;
            case R.id.changeCount:
                showCountDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    private void showCountDialog() {

        View countChangeView = LayoutInflater.from(this).inflate(R.layout.change_count, null);
        AlertDialog.Builder countAlert = new AlertDialog.Builder(this);
        countAlert.setTitle("Choose Count");
        countAlert.setView(countChangeView);

        final EditText countInput = countChangeView.findViewById(R.id.editCountText);
        countAlert.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input is rejected before parsing.
                        if (countInput.getText().toString().equalsIgnoreCase("")) {
                            showAToast("Stop trying to crash my apps");
                        } else {
                            try {
                                // Negative numbers such as "-5" parse normally. Text that is not a
                                // number, or is beyond int range, throws before the assignment, so
                                // count and the stored value stay as they were.
                                count = Integer.parseInt(countInput.getText().toString());
                            } catch (NumberFormatException e) {
                                showAToast("Stop trying to crash my apps");
                                return;
                            }
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt("count", count);
                            editor.commit();
                            countView.setText("Sure Count: " + count);
                            showAToast("Sure Count is now " + count);
                        }
                    }
                });

        countAlert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        countAlert.show();
    }


    private void startMiniGame() {
        retryButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.VISIBLE);
        gameCount = 0;
        // The stored value wins when present; otherwise the in-memory best is kept.
        highCount = sharedpreferences.getInt("highCount", highCount);
        isGameRunning = true;
        // The 15 shown here matches the 15000 ms passed to the timer.
        countView.setText("Tap to Start Game" + "\n" + "Seconds remaining: "
                + 15 + "\n" + "Your Score: " + gameCount + "\n" + "High Score: " + highCount);



    }

    private void startTimer() {
        exitButton.setVisibility(View.GONE);
        // Ticks every 1000 ms. Integer division floors the remaining time, so 14999 ms displays as
        // 14.
        CountDownTimer timer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Reasserts the flag on each tick while the countdown runs.
                isGameRunning = true;

                countView.setText("Seconds remaining: " + millisUntilFinished / 1000
                        + "\n" + "Your Score: " + gameCount + "\n" + "High Score: " + highCount);
            }

            public void onFinish() {
                retryButton.setVisibility(View.VISIBLE);
                // Runs before the text is set, so the displayed High Score already includes a
                // record just made.
                highScoreCheck();

                countView.setText("GR8 B8 M8 I R8 8/8"
                        + "\n" + "Your Score: " + gameCount + "\n" + "High Score: " + highCount);
                gameOver();

            }
        };
        timer.start();
    }


    private void highScoreCheck() {
        // Only a strictly greater score counts; a tie is neither saved nor congratulated.
        if (gameCount > highCount) {
            highCount = gameCount;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("highCount", highCount);
            editor.commit();
            showAToast("Congratulations on your high score!");
        }
    }

    // Keeps the game flagged as running for a short while after it ends
    private void gameOver() {
        // The new thread only posts to threadHandler, so the flag reset itself runs on the
        // handler's thread after the 3000 ms delay.
        Thread thread = new Thread() {
            public void run() {
                threadHandler.postDelayed(new Runnable() {
                    public void run() {
                        isGameRunning = false;
                    }
                }, 3000);
            }
        };
        thread.start();
    }

}
