/*
 * Runs the main metronome screen. It sizes and wires every control, pushes each user change into
 * the shared Metronome singleton, and copies that singleton back into the controls in refreshUi.
 * Beat messages on beatHandler update the bar and beat counters and fire the optional screen flash
 * and vibration, and refreshHandler asks for a full redraw. The static instance field is set while
 * the activity is in front and cleared in onPause and onStop, and FlasherTask reaches the views
 * only through it. The flags suppressListeners and pendingSpinnerEvents keep programmatic spinner
 * changes from being applied as user edits, and leavingApp tells onStop whether to keep playing
 * under a notification, release the metronome, or do neither.
 */
package pl.weldevo.guitarstuner.metronome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.weldevo.metronome_pitchfork.R;

import core.library.main.ui.CoreMainActivity;
import core.library.viewmodel.factory.CoreViewModelFactory;

import kotlin.Unit;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;
import pl.weldevo.guitarstuner.MetronomeViewModelFactory;
import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.util.DeviceUtils;

/**
 * Builds on CoreMainActivity, whose getCoreMainVM() supplies the banner height, interstitials,
 * purchases and the no-ads flag, and overrides getViewModelFactory, hideAds and showAds from it.
 */
public class MetronomeActivity extends CoreMainActivity {

    /**
     * When true, the next onResume reruns applyLayout and then sets this back to false.
     */
    public static boolean needsRelayout = false;
    /**
     * The activity currently in front. It is null between onPause or onStop and the next onStart,
     * onResume, onRestart, focus gain, applyLayout or hideSettingsPanel call, and getInstance()
     * callers such as FlasherTask must check for null.
     */
    static MetronomeActivity instance = null;
    /**
     * Total swing of the press animation: 0.05 gives a scale running from 0.975 to 1.025.
     */
    static float animScale = 0.05f;
    /**
     * While true, the three spinner item listeners drop their callback. It is raised around
     * programmatic updates and lowered when the user touches a spinner; the flash and vibration
     * toggle listeners do not read it.
     */
    Boolean suppressListeners = true;
    /**
     * Counts spinner selection callbacks still to be swallowed, and each swallowed callback
     * decrements it. onCreate and onResume set it to 4, and a touch on a time signature or
     * subdivision spinner zeroes it so the user's own pick is applied.
     */
    int pendingSpinnerEvents = 4;
    /**
     * Time of the previous tap-tempo press, null until the first tap.
     */
    Calendar lastTapTime = null;
    /**
     * Treats each message as one beat, on the main thread. It refreshes the beat-in-measure and
     * measure counters from the Metronome, starts a FlasherTask when flash is on, and schedules a
     * 50 ms vibration when vibration is on and the device has a vibrator. The message contents are
     * never read.
     */
    @SuppressLint("HandlerLeak")
    Handler beatHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // FlasherTask shows the flash layer before its background step and hides it
            // afterwards, so each beat gives one short flash.
            if (Metronome.getInstance().getFlash() > 0) {
                new FlasherTask().execute((Void[]) null);
            }

            ((TextView) findViewById(R.id.measureBeatTextView)).setText(Metronome.getInstance().getBeatInMeasure() + "");
            ((TextView) findViewById(R.id.measureCurrentTextView)).setText(Metronome.getInstance().getMeasureCount() + "");

            findViewById(R.id.measureBeatTextView).invalidate();
            findViewById(R.id.measureCurrentTextView).invalidate();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MetronomeActivity.this);
            if (Metronome.getInstance().getVibrate() > 0 && hasVibrator()) {
                // Any exception from the vibrator service is swallowed; the counters above have
                // already been updated by then.
                try {
                    final Vibrator vibrator = (Vibrator) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // The delay before the 50 ms pulse comes from the "vibra_move" preference in
                    // milliseconds, defaulting to 100 as the preferences screen shows.
                    int delay = prefs.getInt("vibra_move", 100);
                    if (vibrator != null) {
                        // The new Handler is built on the main looper here and delays the pulse.
                        // With the default of 100, the device vibrates 100 ms after the counters
                        // change, for 50 ms.
                        new Handler().postDelayed(() -> vibrator.vibrate(50), delay);
                    }

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Any message at all triggers a full refreshUi, so no payload is needed.
     */
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshUi();
        }
    };
    /**
     * Holds the activity for the purchase call inside the anonymous observer, where this refers to
     * the observer.
     */
    private Activity activity = this;

    private Handler increaseHandler = new Handler();
    /**
     * Repeat step for holding the plus button. Each run adds 1 bpm, redraws and reposts itself 100
     * ms later until onTempoPlusTouched removes it. Holding for one second raises the tempo by
     * about 10.
     */
    private Runnable increaseTempoRunnable = new Runnable() {
        @Override
        public void run() {
            Metronome.getInstance().setTempo(
                    Metronome.getInstance().getTempo() + 1);
            updateTempoDisplay();
            increaseHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + 100);
        }
    };
    private Handler decreaseHandler = new Handler();
    /**
     * Mirror of increaseTempoRunnable: lowers the tempo by 1 every 100 ms while the minus button
     * is held.
     */
    private Runnable decreaseTempoRunnable = new Runnable() {
        @Override
        public void run() {
            Metronome.getInstance().setTempo(
                    Metronome.getInstance().getTempo() - 1);
            updateTempoDisplay();
            decreaseHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + 100);
        }
    };
    /**
     * Fetched in onResume and used in onStop to post or cancel the playing notification.
     */
    private NotificationManager notificationManager;
    /**
     * Set true by each handler that opens another screen, a store listing or a web page. onStop
     * reads it to skip both the background notification and the release, then resets it.
     */
    private boolean leavingApp;
    /**
     * Panel fragment currently shown, if any. The back key removes it before the settings panel is
     * toggled.
     */
    private InfoPagerFragment panelFragment;
    private FragmentTransaction fragmentTransaction;

    /**
     * True between onStart and onStop; removePanelFragment commits only while it is set.
     */
    private boolean started;

    /**
     * finish() only schedules the shutdown, so the rest still runs: the panel is hidden, and a
     * playing metronome is stopped with its flash overlay hidden. leavingApp is left unchanged
     * here.
     */
    private void onExitClicked(View view) {
        finish();
        hideSettingsPanel();
        if (Metronome.getInstance().isPlaying()) {
            Metronome.getInstance().stopThread();
            findViewById(R.id.flasherDim).setVisibility(View.GONE);
            findViewById(R.id.flasherDim).setBackgroundColor(16777215);
        }
    }

    /**
     * Shows an interstitial through the view model first. openPreferences runs as the
     * continuation, which is why it returns Unit.
     */
    private void onSettingsClicked(View view) {
        getCoreMainVM().getInterstitialHelper().showThen(false, value -> openPreferences(value));
    }

    /**
     * Opens the publisher's listing in a store app, and DeviceUtils decides which store URI is
     * used. If no app can handle the link, a toast is shown instead. leavingApp is set either way,
     * so the next onStop neither notifies nor releases.
     */
    private void onMoreAppsClicked(View view) {
        hideSettingsPanel();

        Intent viewIntent;

        if (DeviceUtils.isSamsungStore()) {
            viewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("samsungapps://SellerDetail/exampleseller"));
        } else {
            viewIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:ExampleDeveloper"));
        }

        try {
            startActivity(viewIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.msg_browsernotfound),
                    Toast.LENGTH_SHORT).show();
        }
        leavingApp = true;
    }

    /**
     * Sets the tempo from the gap in milliseconds between two consecutive taps. A gap of 0 ms or
     * less, or of 5000 ms or more, is ignored, but the tap still becomes the new reference.
     * Example: taps 500 ms apart pass 500 to setTempoFromTap, while a tap 6 s after the last one
     * only restarts the measurement.
     */
    private void onTapTempoClicked(View view) {
        hideSettingsPanel();
        animatePress(view);
        if (lastTapTime != null) {
            long diff = Calendar.getInstance().getTimeInMillis()
                    - lastTapTime.getTimeInMillis();
            if (diff > 0 && diff < 5000) {
                Metronome.getInstance().setTempoFromTap(diff);
                updateTempoDisplay();
            }
        }
        lastTapTime = Calendar.getInstance();
    }

    /**
     * One step of +1 bpm. Because the touch handler returns false, this click also fires when a
     * long press is released, adding one more step.
     */
    private void onTempoPlusClicked(View view) {
        animatePress(view);
        hideSettingsPanel();
        Metronome.getInstance().setTempo(Metronome.getInstance().getTempo() + 1);
        updateTempoDisplay();
    }

    /**
     * Starts the repeat 100 ms after the finger goes down and stops it on up or cancel. Removing
     * first leaves only one repeat chain per press. Returning false passes the event on, so the
     * normal click still runs.
     */
    private boolean onTempoPlusTouched(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            increaseHandler.removeCallbacks(increaseTempoRunnable);
            increaseHandler.postAtTime(increaseTempoRunnable,
                    SystemClock.uptimeMillis() + 100);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            increaseHandler.removeCallbacks(increaseTempoRunnable);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            increaseHandler.removeCallbacks(increaseTempoRunnable);
        }
        return false;
    }

    /**
     * Same press-and-hold scheme as onTempoPlusTouched, driving decreaseTempoRunnable.
     */
    private boolean onTempoMinusTouched(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            decreaseHandler.removeCallbacks(decreaseTempoRunnable);
            decreaseHandler.postAtTime(decreaseTempoRunnable,
                    SystemClock.uptimeMillis() + 100);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            decreaseHandler.removeCallbacks(decreaseTempoRunnable);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            decreaseHandler.removeCallbacks(decreaseTempoRunnable);
        }
        return false;
    }

    /**
     * With a loaded playlist this opens its song list; without one, the user chooses a playlist to
     * edit.
     */
    private void onPlaylistClicked(View view) {
        if (Metronome.getInstance().getPlaylist() != null) {
            hideSettingsPanel();
            startActivity(new Intent(MetronomeActivity.this, PlaylistSongListActivity.class));
            leavingApp = true;
        } else {
            hideSettingsPanel();
            startActivity(new Intent(MetronomeActivity.this, PlaylistSelectForEditActivity.class));
            leavingApp = true;
        }
    }

    private void onTempoMinusClicked(View view) {
        animatePress(view);
        hideSettingsPanel();
        Metronome.getInstance().setTempo(Metronome.getInstance().getTempo() - 1);
        updateTempoDisplay();
    }

    /**
     * Any touch on the beats-per-bar spinner marks the next selection as a user choice by clearing
     * both the pending count and the suppress flag. Returning false lets the spinner open as
     * usual.
     */
    private boolean onMetrumUpperTouched(View view, MotionEvent motionEvent) {
        pendingSpinnerEvents = 0;
        suppressListeners = false;
        return false;
    }

    private boolean onMetrumLowerTouched(View view, MotionEvent motionEvent) {
        pendingSpinnerEvents = 0;
        suppressListeners = false;
        return false;
    }

    private void onBarDivisionClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this,
                BarSplitBoxesActivity.class));
        leavingApp = true;
    }

    /**
     * Swaps the collapsed subdivision button for the spinner and resets its selection to 0 while
     * listeners are suppressed. It then re-enables listeners and opens the drop-down with
     * performClick, so the next pick is applied.
     */
    private void onSubdivisionButtonClicked(View view) {
        hideSettingsPanel();
        suppressListeners = true;
        findViewById(R.id.SubdivisionSpinner).setVisibility(View.VISIBLE);
        ((Spinner) findViewById(R.id.SubdivisionSpinner)).setSelection(0);
        findViewById(R.id.SubdivisionButton).setVisibility(View.GONE);
        findViewById(R.id.SubdivisionButton).invalidate();
        findViewById(R.id.SubdivisionSpinner).invalidate();
        pendingSpinnerEvents = 0;
        suppressListeners = false;
        findViewById(R.id.SubdivisionSpinner).performClick();

    }

    /**
     * Touching the spinner directly does the same swap without reopening it, and clears the
     * pending count so the choice about to be made goes through.
     */
    private boolean onSubdivisionSpinnerTouched(View view, MotionEvent motionEvent) {
        hideSettingsPanel();
        suppressListeners = true;
        findViewById(R.id.SubdivisionSpinner).setVisibility(View.VISIBLE);
        findViewById(R.id.SubdivisionButton).setVisibility(View.GONE);
        pendingSpinnerEvents = 0;
        suppressListeners = false;
        return false;
    }

    /**
     * Returns null while the activity is paused or stopped.
     */
    public static MetronomeActivity getInstance() {
        return instance;
    }

    /**
     * Stores 1 for on and 0 for off, and refreshUi reads it back as getFlash() == 1. Turning flash
     * off also hides the dim overlay at once, because FlasherTask hides only the flash layer after
     * each beat.
     */
    private void onFlashToggled(CompoundButton compoundButton, boolean isChecked) {
        hideSettingsPanel();
        if (isChecked) {
            Metronome.getInstance().setFlash(1);
        } else {
            getInstance().findViewById(R.id.flasherDim).setVisibility(
                    View.GONE);
            findViewById(R.id.flasherDim).setBackgroundColor(16777215);
            Metronome.getInstance().setFlash(0);
        }
    }

    /**
     * Cycles through the four sound types: (type + 1) % 4 takes 3 back to 0. The new-skin button
     * also plays the press animation.
     */
    private void onSoundChangeNewClicked(View view) {
        Metronome.getInstance().setSoundType((Metronome.getInstance().getSoundType() + 1) % 4);
        updateSoundIcons();
        animatePress(view);
    }

    /**
     * Same cycle for the old-skin button, without the animation.
     */
    private void onSoundChangeOldClicked(View view) {
        Metronome.getInstance().setSoundType((Metronome.getInstance().getSoundType() + 1) % 4);
        updateSoundIcons();
    }

    /**
     * Stores 1 or 0; beatHandler vibrates only when getVibrate() is above 0 and the device reports
     * a vibrator.
     */
    private void onVibroToggled(CompoundButton compoundButton, boolean isChecked) {
        hideSettingsPanel();
        if (isChecked) {
            Metronome.getInstance().setVibrate(1);
        } else {
            Metronome.getInstance().setVibrate(0);
        }
    }

    private void onPlaylistCreateClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this, PlaylistSelectForEditActivity.class));
        leavingApp = true;
    }

    private void onPlaylistLoadClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this,
                PlaylistLoadActivity.class));
        leavingApp = true;
    }

    /**
     * Commits only while started, because committing a fragment transaction after the activity has
     * saved its state throws IllegalStateException. Any exception here is printed, and the
     * fragment reference is kept if it comes before the reset.
     */
    private void removePanelFragment() {
        try {
            if (panelFragment != null && started) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(panelFragment);
                fragmentTransaction.commit();
                panelFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSongSaveClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this,
                SongSaveActivity.class));
        this.leavingApp = true;
    }

    /**
     * Resolves a drawable by name at run time and adds the suffix _new for the new skin, so
     * "tap_background" becomes "tap_background_new". getIdentifier returns 0 when no drawable has
     * that name.
     */
    private int getDrawableId(String name) {
        if (Metronome.settings.isSkinNew()) {
            return getResources().getIdentifier(
                    name + "_new",
                    "drawable",
                    getPackageName());
        } else {
            return getResources().getIdentifier(name,
                    "drawable",
                    getPackageName());
        }
    }

    /**
     * Slides the settings panel down by its own height over 300 ms; hideSettingsListener makes it
     * GONE when the slide ends. Nothing happens when the panel is not visible, so controls can
     * call it on every use. It also registers this activity as instance.
     */
    private void hideSettingsPanel() {
        instance = this;
        final LinearLayout settings = findViewById(R.id.settings);
        if (settings.getVisibility() == View.VISIBLE) {
            TranslateAnimation slideDown = new TranslateAnimation(0,
                    0, 0, settings.getHeight());
            slideDown.setAnimationListener(hideSettingsListener);
            slideDown.setDuration(300);
            slideDown.setInterpolator(new AccelerateInterpolator(
                    1.0F));
            settings.startAnimation(slideDown);
        }
    }

    /**
     * Sizes every view from the screen and wires all listeners. It runs from onCreate, and from
     * onResume when needsRelayout is set; the old skin re-inflates main, the new skin keeps the
     * current views. mainHeight is the display height minus the banner height and 2 dp. On a 1080
     * x 1920 screen with a 150 px banner at density 3, that is 1920 - 156 = 1764 px, and the tempo
     * value text becomes 0.045 x 1764, about 79 px.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void applyLayout() {
        boolean isNewLayout = Metronome.settings.isSkinNew();
        if (!isNewLayout)
            setContentView(R.layout.main);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        int headerHeight = getCoreMainVM().getBannerHelper().getBannerHeight() + dpToPx(2);

        int mainHeight = displayMetrics.heightPixels - headerHeight;
        findViewById(R.id.rootLayout).setBackgroundResource(getDrawableId("background_dark"));
        findViewById(R.id.mainLinearLayout).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mainHeight));
        // Callbacks raised while the views are set up below are ignored. applyLayout never lowers
        // this flag; onCreate and onResume do afterwards.
        suppressListeners = true;
        // -------------TEXTS--------
        ((TextView) findViewById(R.id.tempoTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04f * mainHeight);
        ((TextView) findViewById(R.id.bpmTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.028f * mainHeight);
        ((TextView) findViewById(R.id.tempoDescriptionTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.028f * mainHeight);
        ((TextView) findViewById(R.id.tempoValueTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.045f
                * mainHeight);
        // Languages whose code contains neither en nor pl get smaller counter and title text, for
        // example 0.05 instead of 0.065 of mainHeight for the counter title.
        boolean languageIsNotEnOrPl = !Locale.getDefault().getLanguage().contains("en") && !Locale.getDefault().getLanguage().contains("pl");
        if (languageIsNotEnOrPl) {
            ((TextView) findViewById(R.id.counterTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.05f * mainHeight);
            ((TextView) findViewById(R.id.barTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.03f);
            ((TextView) findViewById(R.id.beatTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.03f);
            ((TextView) findViewById(R.id.measureBeatTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * mainHeight);
            ((TextView) findViewById(R.id.measureCurrentTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04f * mainHeight);
        } else {
            ((TextView) findViewById(R.id.counterTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.065f * mainHeight);
            ((TextView) findViewById(R.id.barTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.037f * mainHeight);
            ((TextView) findViewById(R.id.beatTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.037f * mainHeight);
            ((TextView) findViewById(R.id.measureBeatTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04f * mainHeight);
            ((TextView) findViewById(R.id.measureCurrentTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.05f * mainHeight);
        }
        ((TextView) findViewById(R.id.timeSignatureTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * mainHeight);
        ((TextView) findViewById(R.id.vibrateTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.022f * mainHeight);
        ((TextView) findViewById(R.id.soundChangeTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.022f * mainHeight);
        ((TextView) findViewById(R.id.flashLedTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.022f * mainHeight);
        ((TextView) findViewById(R.id.playlistTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.025f);
        ((TextView) findViewById(R.id.playlistNameTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.025f);
        ((TextView) findViewById(R.id.songNameTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.025f);
        ((TextView) findViewById(R.id.songtTitleTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mainHeight * 0.025f);
// -----------PLAY BUTTON ---------------
        final Button play_button = findViewById(R.id.play);
        play_button.setBackgroundResource(getDrawableId("togglebutton_background"));
        LinearLayout.LayoutParams playParams = (LinearLayout.LayoutParams) play_button
                .getLayoutParams();
        // The new skin gets a square play button at 45% of the width, 486 px on a 1080 px screen.
        // The old skin is resized only when a third of mainHeight exceeds half the width divided
        // by 1.51. With 1764 and 1080, 588 > 357.6, so the button becomes 486 x 321 px; otherwise
        // it keeps its layout size.
        if (isNewLayout) {
            playParams.height = playParams.width = (int) (screenWidth * 0.45F);
        } else if (mainHeight / 3 > screenWidth / 2 / 1.51f) {
            playParams.height = (int) (screenWidth * 0.45f
                    / 1.51f);
            playParams.width = (int) (screenWidth * 0.45f);
        }
        play_button.setLayoutParams(playParams);
        play_button.setOnClickListener(view -> onPlayClicked(view));
//--------------PLAYLIST SONG BUTTON------------------------
        findViewById(R.id.main_playlist_list).setOnClickListener(view -> onPlaylistClicked(view));

        // The new skin hides the separator lines and gives the flash, vibration and sound buttons
        // one shared size: 12% of the width at a 1.41 ratio, so 1080 px gives 129 x 91 px.
        if (isNewLayout) {
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            ToggleButton flashBtn = findViewById(R.id.main_toggle_flash);
            flashBtn.setBackgroundResource(R.drawable.toggle_onoff_new);
            flashBtn.setGravity(Gravity.TOP);
            flashBtn.setTextOn("");
            flashBtn.setTextOff("");
            float width = screenWidth * 0.12f;
            float height = width / 1.41f;
            LinearLayout.LayoutParams onOffParams = new LinearLayout.LayoutParams((int) width, (int) height);
            onOffParams.leftMargin = 2;
            onOffParams.rightMargin = 2;
            onOffParams.topMargin = 5;
            flashBtn.setLayoutParams(onOffParams);
            ToggleButton vibroBtn = findViewById(R.id.main_toggle_vibro);
            vibroBtn.setBackgroundResource(R.drawable.toggle_onoff_new);

            vibroBtn.setGravity(Gravity.TOP);
            vibroBtn.setTextOn("");
            vibroBtn.setTextOff("");
            vibroBtn.setLayoutParams(onOffParams);
            ImageView soundChangeBtn = findViewById(R.id.main_sound_change_new);
            soundChangeBtn.setLayoutParams(onOffParams);
            findViewById(R.id.tempoLinearLayout).setBackgroundResource(R.drawable.dark_blue_background);
            findViewById(R.id.main_playlist_list).setBackgroundResource(R.drawable.dark_blue_background);
            findViewById(R.id.counterLinearLayout).setBackgroundResource(R.drawable.light_blue_background);
        }
        ((ToggleButton) findViewById(R.id.main_toggle_flash)).setOnCheckedChangeListener((compoundButton, isChecked) -> onFlashToggled(compoundButton, isChecked));
//-----------------------SOUND_CHANGE_BUTTON--------------------------
        findViewById(R.id.main_sound_change_new).setOnClickListener(view -> onSoundChangeNewClicked(view));
//-----------------------SOUND_CHANGE_BUTTON--------------------------
        findViewById(R.id.main_sound_change_old).setOnClickListener(view -> onSoundChangeOldClicked(view));
        ((ToggleButton) findViewById(R.id.main_toggle_vibro)).setOnCheckedChangeListener((compoundButton, isChecked) -> onVibroToggled(compoundButton, isChecked));

        findViewById(R.id.main_menu_playlist_create).setOnClickListener(view -> onPlaylistCreateClicked(view));

        findViewById(R.id.main_menu_playlist_load).setOnClickListener(view -> onPlaylistLoadClicked(view));

        findViewById(R.id.main_menu_song_save).setOnClickListener(view -> onSongSaveClicked(view));

        findViewById(R.id.main_menu_song_load).setOnClickListener(view -> {
            onSongLoadClicked(view);
        });

        findViewById(R.id.main_menu_about).setOnClickListener(view -> onAboutClicked(view));
// -----------------------EXIT_BUTTON-----------------------
        findViewById(R.id.close).setOnClickListener(view -> onExitClicked(view));
        findViewById(R.id.main_menu_settings).setOnClickListener(view -> onSettingsClicked(view));
        // distinctUntilChanged makes the observer run only when the no-ads state changes. When
        // no-ads is active the promotion and purchase buttons are hidden; otherwise their click
        // handlers are attached.
        Transformations.distinctUntilChanged(getCoreMainVM().getNoAdsActive())
                .observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean noAdsActive) {
                        if (noAdsActive) {
                            findViewById(R.id.facebook).setVisibility(View.GONE);
                            findViewById(R.id.buy_pro).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.buy_pro).setOnClickListener(view -> buyNoAds(view));

                            findViewById(R.id.facebook)
                                    .setOnClickListener(view -> openFacebookPage(view));
                        }
                    }

                    // Starts a purchase of the product id formed from the package name plus
                    // ".noads".
                    private void buyNoAds(View view) {
                        getCoreMainVM().purchase(activity, getPackageName() + ".noads");
                    }

                    // Opens the publisher's page in a browser. The toast covers the case where
                    // nothing can handle the link, and leavingApp is set either way.
                    private void openFacebookPage(View view) {
                        hideSettingsPanel();
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.facebook.com/exampledeveloper"));

                        try {
                            startActivity(viewIntent);

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getBaseContext(),
                                    getString(R.string.msg_browsernotfound),
                                    Toast.LENGTH_SHORT).show();
                        }

                        leavingApp = true;
                    }
                });

        findViewById(R.id.more_apps).setOnClickListener(view -> onMoreAppsClicked(view));

        // ---------------SHOP----------------
        if (DeviceUtils.isSamsungStore()) {
            ((ImageView) findViewById(R.id.shop_icon)).setImageResource(R.drawable.samsung_icon);
        }
//---------SONG NAME-------------------------------------------
        if (Metronome.getInstance().getSong() != null) {
            ((TextView) findViewById(R.id.songNameTextView)).setText(Metronome.getInstance().getSong().getName());
        }
// ---------PLAYLIST NAME--------------------------------------
        if (Metronome.getInstance().getPlaylist() != null) {
            ((TextView) findViewById(R.id.playlistNameTextView)).setText(Metronome.getInstance().getPlaylist().toString());
        }

// -----------TAP BUTTON--------------------------------
        Button tap_button = findViewById(R.id.TempoTap);
        // The tap button follows the play-button rule at 50%. The new skin makes it a 540 px
        // square on a 1080 px screen; the old skin makes it 540 x 357 px when the same height test
        // passes.
        tap_button.setBackgroundResource(getDrawableId("tap_background"));
        LinearLayout.LayoutParams tapParams = (LinearLayout.LayoutParams) tap_button
                .getLayoutParams();
        if (isNewLayout) {
            tapParams.height = tapParams.width = (int) (screenWidth * 0.5f);
        } else if (mainHeight / 3 > screenWidth / 2 / 1.51f) {
            tapParams.height = (int) (screenWidth * 0.5f / 1.51f);
            tapParams.width = (int) (screenWidth * 0.5f);
        }
        tap_button.setLayoutParams(tapParams);
        tap_button
                .setOnClickListener(view -> onTapTempoClicked(view));
//---------SEEK_BAR-----------------------------------------
        ((SeekBar) findViewById(R.id.TempoSeekBar)).setMax(220);
        //-------------PLUS_MINUS_BUTTON---------------------------------
        final Button tempoPlusButton = findViewById(R.id.TempoPlus);
        tempoPlusButton
                .setOnClickListener(view -> onTempoPlusClicked(view));
        LinearLayout.LayoutParams plusParams = (LinearLayout.LayoutParams) tempoPlusButton
                .getLayoutParams();
        // When the height test passes, the old skin sizes the plus and minus buttons to 19% of the
        // width at a 1.51 ratio, 205 x 135 px on a 1080 px screen. The new skin only swaps their
        // backgrounds.
        if (isNewLayout)
            tempoPlusButton.setBackgroundResource(R.drawable.plus_new);
        else if (mainHeight / 3 > screenWidth / 2 / 1.51f) {
            plusParams.height = (int) (screenWidth * 0.19f / 1.51f);
            plusParams.width = (int) (screenWidth * 0.19f);
        }

        tempoPlusButton.setLayoutParams(plusParams);
        // Each tempo button carries a touch listener for hold-to-repeat and a click listener for
        // single steps.
        tempoPlusButton
                .setOnTouchListener((view, motionEvent) -> onTempoPlusTouched(view, motionEvent));
        final Button tempoMinusButton = findViewById(R.id.TempoMinus);
        LinearLayout.LayoutParams minusParams = (LinearLayout.LayoutParams) tempoMinusButton
                .getLayoutParams();

        if (isNewLayout) tempoMinusButton.setBackgroundResource(R.drawable.minus_new);
        else if (mainHeight / 3 > screenWidth / 2 / 1.51f) {
            minusParams.height = (int) (screenWidth * 0.19f / 1.51f);
            minusParams.width = (int) (screenWidth * 0.19f);
        }
        tempoMinusButton.setLayoutParams(minusParams);
        tempoMinusButton
                .setOnTouchListener((view, motionEvent) -> onTempoMinusTouched(view, motionEvent));

        tempoMinusButton.setOnClickListener(view -> onTempoMinusClicked(view));
        ((SeekBar) findViewById(R.id.TempoSeekBar))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // The bar's range 0..220 maps to tempo 20..240 by adding 20, so progress 100
                    // sets 120 bpm. Only user drags count: setProgress from updateTempoDisplay
                    // arrives with fromUser false and does not loop back.
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            Log.d("DATA RESTART", "TEMPO SEEKBAR");
                            hideSettingsPanel();
                            Metronome.getInstance().setTempo(progress + 20);
                            updateTempoDisplay();
                        }
                    }
                });
        updateTempoDisplay();
        // Beats-per-bar choices are the strings 1 to 21, and item index i stands for i + 1 beats.
        String[] strSpinner = new String[21];
        for (int i = 0; i < 21; i++) {
            strSpinner[i] = (i + 1) + "";
        }
        findViewById(R.id.spinnerMetrumUpper).setClickable(true);
        ((Spinner) findViewById(R.id.spinnerMetrumUpper))
                .setAdapter(new MetrumAdapter(((Spinner) findViewById(R.id.spinnerMetrumUpper)),
                        this, android.R.layout.simple_spinner_item, strSpinner));

        findViewById(R.id.spinnerMetrumUpper).setOnTouchListener(
                (view, motionEvent) -> onMetrumUpperTouched(view, motionEvent));

        ((Spinner) findViewById(R.id.spinnerMetrumUpper))
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int index, long id) {
                        Log.d("FIRELIST", "SpinnerMetrumUpper " + pendingSpinnerEvents);
                        // Skipped while suppressed or while callbacks are pending, and each skip
                        // uses up one pending count. A user pick at index 3 sets a pattern holding
                        // the single value 4.
                        if (pendingSpinnerEvents > 0 || suppressListeners) {
                            pendingSpinnerEvents--;
                            return;
                        }
                        Log.d("DATA RESTART", "METRUM UPPER");
                        hideSettingsPanel();
                        Metronome.getInstance().setPattern(
                                new int[]{index + 1});
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
        // Lower spinner labels are 1, 2, 4, 8 and 16. The listener maps each index to a note value
        // so that label times value is 64: label 1 gives 64, label 8 gives 8, label 16 gives 4.
        findViewById(R.id.spinnerMetrumLower).setClickable(true);
        ((Spinner) findViewById(R.id.spinnerMetrumLower)).setAdapter(
                new MetrumAdapter(((Spinner) findViewById(R.id.spinnerMetrumLower)),
                        this, android.R.layout.simple_spinner_item, (new String[]{"1",
                        "2", "4", "8", "16"})));

        findViewById(R.id.spinnerMetrumLower).setOnTouchListener(
                (view, motionEvent) -> onMetrumLowerTouched(view, motionEvent));

        ((Spinner) findViewById(R.id.spinnerMetrumLower))
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int index, long id) {
                        if (pendingSpinnerEvents > 0 || suppressListeners) {
                            pendingSpinnerEvents--;
                            return;
                        }
                        hideSettingsPanel();
                        switch (index) {
                            case 0:
                                Metronome.getInstance().setNoteValue(
                                        64);
                                break;
                            case 1:
                                Metronome.getInstance().setNoteValue(
                                        32);
                                break;
                            case 2:
                                Metronome.getInstance().setNoteValue(
                                        16);
                                break;
                            case 3:
                                Metronome.getInstance().setNoteValue(
                                        8);
                                break;
                            case 4:
                                Metronome.getInstance().setNoteValue(
                                        4);
                                break;
                        }
                        // A new note value changes how many subdivision choices exist, so the
                        // pattern and timing are rebuilt and the subdivision spinner is refilled.
                        Metronome.getInstance().rebuildPattern();
                        Metronome.getInstance().updateTiming();
                        updateSubdivisionSpinner();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
        findViewById(R.id.barDivision).setOnClickListener(view -> onBarDivisionClicked(view));

        findViewById(R.id.SubdivisionButton).setOnClickListener(view -> onSubdivisionButtonClicked(view));

        findViewById(R.id.SubdivisionSpinner).setOnTouchListener(
                (view, motionEvent) -> onSubdivisionSpinnerTouched(view, motionEvent));

        ((Spinner) findViewById(R.id.SubdivisionSpinner))
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int index, long id) {
                        if (pendingSpinnerEvents > 0 || suppressListeners) {
                            pendingSpinnerEvents--;
                            return;
                        }
                        // Index 0 means no subdivision and collapses the spinner back into its
                        // button; any other index keeps the spinner shown.
                        Metronome.getInstance().setSubdivision(index);
                        Metronome.getInstance().rebuildPattern();
                        Metronome.getInstance().updateTiming();
                        if (index == 0) {
                            findViewById(R.id.SubdivisionSpinner).setVisibility(
                                    View.GONE);
                            findViewById(R.id.SubdivisionButton).setVisibility(
                                    View.VISIBLE);
                        } else {
                            findViewById(R.id.SubdivisionSpinner).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.SubdivisionButton).setVisibility(
                                    View.GONE);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ((SeekBar) findViewById(R.id.seekBarVolume))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Writes the volume synchronously under sound_volume with commit, then
                        // reads it back into the Metronome so the stored value and the player
                        // match. 50 is the default when nothing has been saved.
                        if (fromUser) {
                            Log.d("DATA RESTART", "VOLUME SEEKBAR");
                            hideSettingsPanel();

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("sound_volume", progress);
                                editor.commit();
                                Metronome.getInstance().setVolume(
                                        prefs.getInt("sound_volume", 50));

                        }
                    }
                });

        ((SeekBar) findViewById(R.id.seekBarVolume))
                .setProgress(prefs.getInt("sound_volume", 50));

        // Registers this activity as the front instance once every view is wired.
        instance = this;

    }

    /**
     * Continuation for the interstitial shown by onSettingsClicked; the Boolean it receives is not
     * used.
     */
    private Unit openPreferences(Boolean value) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this,
                PreferencesActivity.class));
        leavingApp = true;
        return Unit.INSTANCE;
    }

    private boolean hasPanelFragment() {
        return panelFragment != null;
    }

    /**
     * Copies the Metronome state back into every control while listeners are suppressed: play
     * state, tempo, sound icon, volume, beats per bar (value minus 1 as index), note value,
     * subdivision, flash, vibration, and the song and playlist names, which are blanked when
     * absent. The flash and vibration toggles ignore suppressListeners, so a change here runs
     * their handlers, which write the same value back.
     */
    private void refreshUi() {
        suppressListeners = true;

        ((ToggleButton) findViewById(R.id.play)).setChecked(Metronome.getInstance().isPlaying());

        updateTempoDisplay();
        updateSoundIcons();

        ((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(Metronome.getInstance().getVolume());

        ((Spinner) findViewById(R.id.spinnerMetrumUpper)).setSelection(Metronome
                .getInstance().getBeatsPerMeasure() - 1);

        updateSubdivisionSpinner();

        // Inverse of the lower spinner mapping: 64 selects index 0 and 4 selects index 4. Any
        // other note value leaves the selection as it is.
        switch (Metronome.getInstance().getNoteValue()) {
            case 64:
                ((Spinner) findViewById(R.id.spinnerMetrumLower))
                        .setSelection(0);
                break;
            case 32:
                ((Spinner) findViewById(R.id.spinnerMetrumLower))
                        .setSelection(1);
                break;
            case 16:
                ((Spinner) findViewById(R.id.spinnerMetrumLower))
                        .setSelection(2);
                break;
            case 8:
                ((Spinner) findViewById(R.id.spinnerMetrumLower))
                        .setSelection(3);
                break;
            case 4:
                ((Spinner) findViewById(R.id.spinnerMetrumLower))
                        .setSelection(4);
                break;
        }

        ((ToggleButton) findViewById(R.id.main_toggle_flash)).setChecked(Metronome.getInstance()
                .getFlash() == 1);

        ((ToggleButton) findViewById(R.id.main_toggle_vibro)).setChecked(Metronome.getInstance()
                .getVibrate() == 1);

        //---------SONG NAME-------------------------------------------
        if (Metronome.getInstance().getSong() != null) {
            ((TextView) findViewById(R.id.songNameTextView)).setText(Metronome.getInstance().getSong().getName());
        } else {
            ((TextView) findViewById(R.id.songNameTextView)).setText("");
        }

// ---------PLAYLIST NAME--------------------------------------
        if (Metronome.getInstance().getPlaylist() != null) {
            ((TextView) findViewById(R.id.playlistNameTextView)).setText(Metronome.getInstance().getPlaylist().toString());
        } else {
            ((TextView) findViewById(R.id.playlistNameTextView)).setText("");
        }

        suppressListeners = false;
    }

    /**
     * Supplies this app's view model factory to the base activity.
     */
    @Override
    public CoreViewModelFactory getViewModelFactory() {
        return new MetronomeViewModelFactory(this);
    }

    /**
     * Hides both the ad separator and the ad container; showAds reverses it.
     */
    @Override
    public void hideAds() {
        findViewById(R.id.adsLine).setVisibility(View.GONE);
        findViewById(R.id.adsLayout).setVisibility(View.GONE);
    }

    /**
     * Disables the button for one beat, 60000 / tempo ms, so a second press within that time is
     * ignored; at 120 bpm that is 500 ms. Stopping also hides the flash overlay, while starting is
     * left to Metronome.start().
     */
    private void onPlayClicked(View view) {
        view.setClickable(false);
        animatePress(view);
        long handlerDelay = 60000 / Metronome.getInstance().getTempo();
        new Handler().postDelayed(() -> view.setClickable(true), handlerDelay);
        hideSettingsPanel();
        if (Metronome.getInstance().isPlaying()) {
            Metronome.getInstance().stopThread();
            findViewById(R.id.flasherDim).setVisibility(View.GONE);
            findViewById(R.id.flasherDim).setBackgroundColor(16777215);
        } else Metronome.getInstance().start();
    }

    /**
     * Refills the subdivision spinner only when its item count does not fit the note value: 6
     * choices for 64, 32 and 16, 4 for 8, and 2 for 4. It then selects the stored subdivision and
     * shows either the spinner or, for 0, the collapsed button.
     */
    private void updateSubdivisionSpinner() {
        Log.d("DB:SUB", "RFS1 " + Metronome.getInstance().getSubdivision() + " " + suppressListeners + " "
                + pendingSpinnerEvents);
        switch (Metronome.getInstance().getNoteValue()) {
            case 64:
                if (((Spinner) findViewById(R.id.SubdivisionSpinner)).getCount() != 6) {
                    String[] strSubdivision = new String[6];
                    for (int i = 0; i < 6; i++) {
                        strSubdivision[i] = i + "";
                    }
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .setAdapter(new SubdivisionAdapter(this, R.layout.spinner_subdivison,
                                    strSubdivision));
                }
                break;
            case 32:
                if (((Spinner) findViewById(R.id.SubdivisionSpinner)).getCount() != 6) {
                    String[] strSubdivision = new String[6];
                    for (int i = 0; i < 6; i++) {
                        strSubdivision[i] = i + "";
                    }
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .setAdapter(new SubdivisionAdapter(this, R.layout.spinner_subdivison,
                                    strSubdivision));
                }
                break;
            case 16:
                if (((Spinner) findViewById(R.id.SubdivisionSpinner)).getCount() != 6) {
                    String[] strSubdivision = new String[6];
                    for (int i = 0; i < 6; i++) {
                        strSubdivision[i] = i + "";
                    }
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .setAdapter(new SubdivisionAdapter(this, R.layout.spinner_subdivison,
                                    strSubdivision));
                }
                break;
            case 8:
                if (((Spinner) findViewById(R.id.SubdivisionSpinner)).getCount() != 4) {
                    final String[] SUBDIVIDE = new String[]{"0", "1", "2",
                            "3"};
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .setAdapter(new SubdivisionAdapter(this, R.layout.spinner_subdivison,
                                    SUBDIVIDE));
                }
                break;
            case 4:
                if (((Spinner) findViewById(R.id.SubdivisionSpinner)).getCount() != 2) {
                    final String[] SUBDIVIDE = new String[]{"0", "1"};
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .setAdapter(new SubdivisionAdapter(this, R.layout.spinner_subdivison,
                                    SUBDIVIDE));
                }
                break;
        }
        Log.d("DB:SUB",
                "RFS2 " + Metronome.getInstance().getSubdivision() + " " + suppressListeners + " "
                        + pendingSpinnerEvents);

        ((Spinner) findViewById(R.id.SubdivisionSpinner)).setSelection(Metronome
                .getInstance().getSubdivision());

        if (Metronome.getInstance().getSubdivision() == 0) {
            findViewById(R.id.SubdivisionSpinner)
                    .setVisibility(View.GONE);
            findViewById(R.id.SubdivisionButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.SubdivisionSpinner).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.SubdivisionButton)
                    .setVisibility(View.GONE);
        }
        Log.d("DB:SUB",
                "RFS3 " + Metronome.getInstance().getSubdivision() + " " + suppressListeners + " "
                        + pendingSpinnerEvents);
    }

    private void onSongLoadClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(this, SongLoadActivity.class));
        this.leavingApp = true;
    }

    /**
     * Writes the number and moves the seek bar to tempo - 20. It picks one of ten tempo names by
     * the upper bounds 40, 60, 66, 76, 108, 120, 132, 168 and 200: 100 bpm falls in the 108 band
     * and shows tempo5, and 210 shows tempo10.
     */
    private void updateTempoDisplay() {
        ((TextView) findViewById(R.id.tempoValueTextView)).setText(Metronome.getInstance().getTempo() + "");
        ((SeekBar) findViewById(R.id.TempoSeekBar)).setProgress(Metronome.getInstance().getTempo() - 20);
        if (Metronome.getInstance().getTempo() <= 40)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo1);
        else if (Metronome.getInstance().getTempo() <= 60)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo2);
        else if (Metronome.getInstance().getTempo() <= 66)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo3);
        else if (Metronome.getInstance().getTempo() <= 76)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo4);
        else if (Metronome.getInstance().getTempo() <= 108)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo5);
        else if (Metronome.getInstance().getTempo() <= 120)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo6);
        else if (Metronome.getInstance().getTempo() <= 132)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo7);
        else if (Metronome.getInstance().getTempo() <= 168)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo8);
        else if (Metronome.getInstance().getTempo() <= 200)
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo9);
        else
            ((TextView) findViewById(R.id.tempoDescriptionTextView)).setText(R.string.tempo10);
    }

    private void onAboutClicked(View view) {
        hideSettingsPanel();
        startActivity(new Intent(MetronomeActivity.this,
                AboutActivity.class));
        leavingApp = true;
    }

    /**
     * Click handler chosen by view tag; only RateUsYes acts, opening the store page for this
     * package.
     */
    public void buttonClick(View view) {
        String viewTag = (String) view.getTag();
        switch (viewTag) {
            case "RateUsYes":
                StoreLinkOpener.openStoreLink(this, getPackageName());
                break;
        }
    }

    /**
     * Deletes everything below dir and returns how many entries were removed, directories
     * included; dir itself is kept. Subdirectories are emptied first so that their own delete can
     * succeed. A cache holding one file and a folder with two files returns 4. A null or
     * non-directory argument returns 0, and an exception ends the walk and returns the count
     * reached so far.
     */
    int clearDirectory(File dir) {
        int numFilesDeleted = 0;
        if (dir == null) {
            return numFilesDeleted;
        }

        if (dir.isDirectory()) {
            try {

                File[] fileOrDirectories = dir.listFiles();
                for (File fileOrDirectory : fileOrDirectories) {
                    if (fileOrDirectory.isDirectory()) {
                        numFilesDeleted += clearDirectory(fileOrDirectory); // recursively delete contents
                    }

                    if (fileOrDirectory.delete()) {
                        numFilesDeleted++;
                    }
                }

            } catch (Exception e) {
                Log.d("CACHE CLEAR", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return numFilesDeleted;
    }

    /**
     * Suppression and the pending count of 4 are set before super.onCreate, so selection callbacks
     * raised while the layout is built are ignored. Metronome.getInstance() is called with its
     * result discarded before applyLayout reads the Metronome. STREAM_MUSIC makes the volume keys
     * change the media volume while this screen is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        suppressListeners = true;
        instance = this;
        pendingSpinnerEvents = 4;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Metronome.getInstance();
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        applyLayout();
        suppressListeners = false;
        Log.d("BOOT", "OnCreate Completed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Menu and back both toggle the settings panel with a 300 ms slide, except that back first
     * removes an open panel fragment. Both keys are consumed, so back never reaches the default
     * handling; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasPanelFragment() && keyCode == KeyEvent.KEYCODE_BACK) {
                removePanelFragment();
            } else {
                TranslateAnimation animation;
                final LinearLayout settings = findViewById(R.id.settings);
                if (settings.getVisibility() != View.VISIBLE) {
                    // The panel is made visible before the slide-in so the animation can be seen.
                    // Hiding waits for hideSettingsListener at the end of the slide-out.
                    settings.setVisibility(View.VISIBLE);
                    animation = new TranslateAnimation(0, 0,
                            settings.getHeight(), 0);
                } else {
                    animation = new TranslateAnimation(0, 0, 0,
                            settings.getHeight());
                    animation.setAnimationListener(hideSettingsListener);
                }
                animation.setDuration(300);
                animation.setInterpolator(new AccelerateInterpolator(1.0F));
                settings.startAnimation(animation);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Clears the static instance so FlasherTask and other getInstance() callers stop reaching this
     * screen while it is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        instance = null;
    }

    @Override
    protected void onRestart() {
        // Raises suppression around the base restart and re-registers this activity as instance.
        suppressListeners = true;
        instance = this;
        super.onRestart();
        suppressListeners = false;
    }

    /**
     * Reruns applyLayout when needsRelayout asks for it, redraws from the Metronome, and cancels
     * notifications 1 and 2, including the one onStop posts while playing. The pending count goes
     * back to 4 after the redraw, and any open settings panel slides away.
     */
    @Override
    public void onResume() {
        suppressListeners = true;
        Log.d("BOOT",
                "Resume " + Metronome.getInstance().getSubdivision() + " " + suppressListeners + " "
                        + pendingSpinnerEvents);
        // Called with its result discarded, before the redraw.
        DatabaseManager.getInstance(MetronomeAndTunerApplication.getAppContext());
        instance = this;

        if (MetronomeActivity.needsRelayout) {
            applyLayout();
            MetronomeActivity.needsRelayout = false;
        }

        refreshUi();

        notificationManager = (NotificationManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(1);
        notificationManager.cancel(2);

        super.onResume();
        suppressListeners = false;
        pendingSpinnerEvents = 4;
        Log.d("BOOT", "OnResume Completed");
        hideSettingsPanel();
    }

    @Override
    protected void onStart() {
        // started lets removePanelFragment commit from here on.
        super.onStart();
        started = true;
        instance = this;
    }

    /**
     * Saves settings, then takes one of three paths. Playing with leavingApp false: posts
     * notification 1, which reopens this activity, acquires the wake lock and finishes without
     * stopping the metronome. Not playing with leavingApp false: releases the Metronome, cancels
     * the notification and empties the cache directory. leavingApp true: only resets the flag, so
     * the next stop is judged afresh.
     */
    @Override
    protected void onStop() {
        instance = null;
        started = false;
        suppressListeners = true;
        Metronome.settings.save(this);
        super.onStop();
        Log.d("BOOT", "OnStop middle");
        if (Metronome.getInstance().isPlaying() && !leavingApp) {
            Context context = getApplicationContext();
            String notificationHeader = getString(R.string.notifHeader);
            String notificationDescription = getString(R.string.notifDescription);
            PendingIntent pendingIntent;
            NotificationCompat.Builder builder;
            Notification notification;
            int NOTIFICATION_ID = 1;
            // Tapping the notification starts MetronomeActivity again, and onResume then cancels
            // the notification.
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this,
                            MetronomeActivity.class),
                    0);

            builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(android.R.drawable.ic_media_play);
            builder.setContentTitle(notificationHeader);
            builder.setContentText(notificationDescription);
            notification = builder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
            Metronome.getInstance().acquireWakeLock();
            finish();
        } else if (!leavingApp) {
            Metronome.getInstance().release();
            notificationManager.cancel(1);
            clearDirectory(getCacheDir());


        } else {
            leavingApp = false;
        }
    }

    /**
     * End-of-slide hook shared by hideSettingsPanel and the back and menu toggle. The panel
     * becomes GONE only after the animation, so it stays visible while sliding.
     */
    Animation.AnimationListener hideSettingsListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            findViewById(R.id.settings).setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    };

    /**
     * On regaining focus, the subdivision shown by the spinner is copied into the Metronome, not
     * the other way round, and the spinner or its button is shown to match.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            instance = this;

            suppressListeners = true;
            Metronome.getInstance().setSubdivision(
                    ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .getSelectedItemPosition());
            if (Metronome.getInstance().getSubdivision() == 0) {
                findViewById(R.id.SubdivisionSpinner).setVisibility(
                        View.GONE);
                findViewById(R.id.SubdivisionButton).setVisibility(
                        View.VISIBLE);
            } else {
                findViewById(R.id.SubdivisionSpinner).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.SubdivisionButton).setVisibility(
                        View.GONE);
            }
            suppressListeners = false;
            Log.d("BOOT",
                    "FOC SUBDIV"
                            + ((Spinner) findViewById(R.id.SubdivisionSpinner))
                            .getSelectedItemPosition());
            Log.d("BOOT", "FocusWIndow " + Metronome.getInstance().getSubdivision() + " "
                    + suppressListeners + " " + pendingSpinnerEvents);
        }

    }

    /**
     * Rounds dp times density: 2 dp at density 2.625 is 5.25, giving 5 px.
     */
    public int dpToPx(int dp) {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void showAds() {
        findViewById(R.id.adsLine).setVisibility(View.VISIBLE);
        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
    }

    /**
     * False when the service is missing or the hardware has no vibrator.
     */
    public boolean hasVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * Row 1 of icons serves the new skin and row 0 the old one, and the column is the sound type 0
     * to 3. Only the matching button is shown, together with the old_layout group for the old
     * skin.
     */
    void updateSoundIcons() {
        final int[][] icons = {
                {R.drawable.ikony_dzwiekow_beep_2,
                        R.drawable.ikony_dzwiekow_metronom_2,
                        R.drawable.ikony_dzwiekow_dzwonek_2,
                        R.drawable.ikony_dzwiekow_drewno_2},
                {R.drawable.ikony_dzwiekow_beep,
                        R.drawable.ikony_dzwiekow_metronom,
                        R.drawable.ikony_dzwiekow_dzwonek,
                        R.drawable.ikony_dzwiekow_drewno}
        };

        ImageView img_new = findViewById(R.id.main_sound_change_new);
        ImageView img_old = findViewById(R.id.main_sound_change_old);

        if (Metronome.settings.isSkinNew()) {
            findViewById(R.id.old_layout).setVisibility(View.GONE);
            img_old.setVisibility(View.GONE);
            img_new.setImageResource(icons[1][Metronome.getInstance().getSoundType()]);
            img_new.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.old_layout).setVisibility(View.VISIBLE);
            img_new.setVisibility(View.GONE);
            img_old.setImageResource(icons[0][Metronome.getInstance().getSoundType()]);
            img_old.setVisibility(View.VISIBLE);
        }
    }

    /**
     * New skin only: a 30 ms scale about the view's centre, from 0.975 to 1.025 of its size.
     */
    void animatePress(View target) {
        if (Metronome.settings.isSkinNew()) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f - animScale / 2, 1f + animScale / 2, 1f - animScale / 2, 1f + animScale / 2,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(30);
            target.startAnimation(scaleAnimation);
        }
    }

    /**
     * Draws subdivision choices as note images and picks the table by the current note value each
     * time a row is drawn. The adapter's length must therefore match what updateSubdivisionSpinner
     * sets: 6 rows for 64, 32 and 16, 4 for 8, and 2 for 4. The closed spinner shows only the
     * image, and the drop-down adds a text label.
     */
    public class SubdivisionAdapter extends ArrayAdapter<String> {

        public SubdivisionAdapter(Context context, int textViewResourceId,
                                  String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * A fresh row is inflated on every call; convertView is not reused.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            int[] header = null;
            int[] image = null;

            View view = getLayoutInflater().inflate(
                    R.layout.spinner_imagesingletext, parent, false);

            switch (Metronome.getInstance().getNoteValue()) {
                case 64:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x2, R.drawable.note_3x2,
                            R.drawable.note_4x4, R.drawable.note_5x4,
                            R.drawable.note_6x4};
                    header = new int[]{R.string.subDivNone,
                            R.string.subDiv_0_1, R.string.subDiv_0_2,
                            R.string.subDiv_0_3, R.string.subDiv_0_4,
                            R.string.subDiv_0_5};
                    break;
                case 32:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x4, R.drawable.note_3x4,
                            R.drawable.note_4x8, R.drawable.note_5x8,
                            R.drawable.note_6x8};
                    header = new int[]{R.string.subDivNone,
                            R.string.subDiv_1_1, R.string.subDiv_1_2,
                            R.string.subDiv_1_3, R.string.subDiv_1_4,
                            R.string.subDiv_1_5};
                    break;
                case 16:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x8, R.drawable.note_3x8,
                            R.drawable.note_4x16, R.drawable.note_5x16,
                            R.drawable.note_6x16};
                    header = new int[]{R.string.subDivNone,
                            R.string.subDiv_2_1, R.string.subDiv_2_2,
                            R.string.subDiv_2_3, R.string.subDiv_2_4,
                            R.string.subDiv_2_5};
                    break;
                case 8:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x16, R.drawable.note_3x16,
                            R.drawable.note_4x32};
                    header = new int[]{R.string.subDivNone,
                            R.string.subDiv_3_1, R.string.subDiv_3_2,
                            R.string.subDiv_3_3};
                    break;
                case 4:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x32};
                    header = new int[]{R.string.subDivNone,
                            R.string.subDiv_4_1};
                    break;
            }

            ((ImageView) view.findViewById(R.id.spinner_imagesingletext_image))
                    .setImageResource(image[position]);
            ((TextView) view.findViewById(R.id.spinner_imagesingletext_header))
                    .setText(getText(header[position]));
            return view;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int[] image = null;
            View view = getLayoutInflater().inflate(
                    R.layout.spinner_subdivison_pureimage, parent, false);

            switch (Metronome.getInstance().getNoteValue()) {
                case 64:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x2, R.drawable.note_3x2,
                            R.drawable.note_4x4, R.drawable.note_5x4,
                            R.drawable.note_6x4};
                    break;
                case 32:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x4, R.drawable.note_3x4,
                            R.drawable.note_4x8, R.drawable.note_5x8,
                            R.drawable.note_6x8};
                    break;
                case 16:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x8, R.drawable.note_3x8,
                            R.drawable.note_4x16, R.drawable.note_5x16,
                            R.drawable.note_6x16};
                    break;
                case 8:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x16, R.drawable.note_3x16,
                            R.drawable.note_4x32};
                    break;
                case 4:
                    image = new int[]{R.drawable.note_none,
                            R.drawable.note_2x32};
                    break;
            }

            ((ImageView) view.findViewById(R.id.spinner_subdivision_image))
                    .setImageResource(image[position]);
            return view;
        }
    }

    /**
     * Time-signature adapter whose drop-down rows show the label with a radio button checked for
     * the spinner's current selection; the closed view uses the standard ArrayAdapter row.
     */
    public class MetrumAdapter extends ArrayAdapter<String> {

        /**
         * Spinner whose current selection decides which drop-down row's radio is checked.
         */
        Spinner spinner = null;
        String[] items = null;

        public MetrumAdapter(Spinner spinner, Context context, int textViewResourceId,
                             String[] objects) {
            super(context, textViewResourceId, objects);
            this.spinner = spinner;
            items = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            View view = getLayoutInflater().inflate(
                    R.layout.spinner_singletextandradio, parent, false);
            ((TextView) view
                    .findViewById(R.id.spinner_singletextandradio_text))
                    .setText(items[position]);

            ((RadioButton) view
                    .findViewById(R.id.spinner_singletextandradio_radio)).setChecked(spinner.getSelectedItemPosition() == position);
            return view;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Gives one flash per beat. onPreExecute shows the dim and flash layers and colours the flash
     * by getFlashPower(). doInBackground only sleeps 1 ms, and onPostExecute hides the flash layer
     * again, so the flash lasts about one trip through the background thread. The dim layer stays
     * until flash is turned off or playback stops.
     */
    class FlasherTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new Object();
        }

        @Override
        protected void onPostExecute(Object object) {
            // The activity may have paused during the background step, in which case getInstance()
            // returns null and nothing is hidden.
            if (MetronomeActivity.getInstance() != null) {
                MetronomeActivity.getInstance().findViewById(R.id.flasher).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            if (MetronomeActivity.getInstance() != null) {
                if (Metronome.getInstance().getFlash() > 0) {
                    MetronomeActivity.getInstance().findViewById(R.id.flasherDim).setVisibility(View.VISIBLE);
                    MetronomeActivity.getInstance().findViewById(R.id.flasher).setVisibility(View.VISIBLE);
                    // Level 10 is opaque white and levels 0 to 9 use the fixed colour values
                    // below; any other level keeps the previous colour.
                    switch (Metronome.getInstance().getFlashPower()) {
                        case 0:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(1431655765);
                            break;
                        case 1:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(1717986918);
                            break;
                        case 2:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(2004318071);
                            break;
                        case 3:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-2004318072);
                            break;
                        case 4:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-1717986919);
                            break;
                        case 5:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-1431655766);
                            break;
                        case 6:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-1145324613);
                            break;
                        case 7:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-858993460);
                            break;
                        case 8:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-572662307);
                            break;
                        case 9:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(-286331154);
                            break;
                        case 10:
                            MetronomeActivity.getInstance().findViewById(R.id.flasher).setBackgroundColor(Color.WHITE);
                            break;
                    }
                } else {
                    MetronomeActivity.getInstance().findViewById(R.id.flasherDim).setVisibility(View.GONE);
                }
            }
        }
    }
}
