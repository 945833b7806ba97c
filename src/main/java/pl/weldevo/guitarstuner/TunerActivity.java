/*
 * Main tuner screen. It builds a TunerManager from a WindowedPitchFilter and a TunerPresenter
 * (with an AudioEngine, a SoundPoolPlayer and the first default instrument), then receives the
 * manager's pitch, target-note and instrument callbacks. Each measured frequency goes to the graph
 * view and the string labels, and each target change also re-centres the note list. Three mode
 * buttons switch the manager between AUTO, MANUAL and PLAY, swapping button images and showing the
 * note-step arrows outside AUTO. Lifecycle events are passed on to the manager, the settings
 * button opens settings through the base activity's interstitial helper, and showAds and hideAds
 * toggle the ad views.
 */
package pl.weldevo.guitarstuner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import core.library.main.ui.CoreMainActivity;
import corelib.base.app.utils.ActivityUtils;
import corelib.base.app.utils.BitmapUtils;
import core.library.viewmodel.factory.CoreViewModelFactory;

import kotlin.Unit;

import pl.weldevo.guitarstuner.audio.AudioEngine;
import pl.weldevo.guitarstuner.serialized.ConcertPitch;
import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.serialized.Temperament;
import pl.weldevo.guitarstuner.tuning.SoundPoolPlayer;
import pl.weldevo.guitarstuner.tuning.TunerPresenter;
import pl.weldevo.guitarstuner.tuning.TunerManager;
import pl.weldevo.guitarstuner.tuning.TunerSettingListener;
import pl.weldevo.guitarstuner.tuning.TuningListener;
import pl.weldevo.guitarstuner.tuning.WindowedPitchFilter;

public class TunerActivity extends CoreMainActivity implements TuningListener, TunerSettingListener {
    private static final float TOAST_TOP_RELATIVE_MARGIN_FACTOR = 0.1875f;
    private GraphView graphView;
    private ImageView autoStartImageView;
    private ImageView playImageView;
    private Spinner spinner;
    private ImageView manualImageView;
    private TunerManager tunerManager;
    private Drawable modeAutoOnDrawable;
    private Drawable modeAutoOffDrawable;
    private Drawable modeManualOnDrawable;
    private Drawable modeManualOffDrawable;
    private Drawable modePlayStartDrawable;
    private Drawable modePlayStopDrawable;
    private GuitarStringsController guitarStringsController;
    private NotesListView notesListView;
    private ImageView soundChangeLeftArrowImageView;
    private ImageView soundChangeRightArrowImageView;
    /**
     * Remembers AUTO or MANUAL while PLAY is active, so a second PLAY click can return to it.
     * Starts as AUTO to match the auto mode started in onCreate.
     */
    private TunerManager.Mode lastNonSoundTunerMode = TunerManager.Mode.AUTO;
    /**
     * Filled by measureScreen in onCreate and used to size the string labels, so measureScreen
     * must run before initGuitarStringsView.
     */
    private int screenHeightPixels;
    private Toast infoToast;
    private int infoToastYOffset;
    private View guitarSound1View;
    private View guitarSound2View;
    private View guitarSound3View;
    private View guitarSound4View;
    private View guitarSound5View;
    private View guitarSound6View;

    private void onGuitarSound2Click(View view) {
        onGuitarStringClick(1);
    }

    /**
     * The callback is a Kotlin function type, so it must return Unit.INSTANCE. The settings screen
     * opens whatever the adsRemoved flag says.
     */
    private Unit openSettingsActivity(Boolean adsRemoved) {
        startActivity(new Intent(this, SettingsActivity.class));
        return Unit.INSTANCE;
    }

    private void onSettingsButtonClick(View v) {
        // Opening the settings screen is left to the callback handed to the interstitial helper
        // rather than done here directly.
        getCoreMainVM().getInterstitialHelper().showThen(false, adsRemoved -> openSettingsActivity(adsRemoved));
    }

    private void onElectricGuitarAdClick(AppCompatActivity activity, View v) {
        ActivityUtils.openPackage(activity, getString(R.string.electric_guitar_package));
    }

    private void onDrumsAdClick(AppCompatActivity activity, View v) {
        ActivityUtils.openPackage(activity, getString(R.string.drums_package));
    }

    @Override
    public CoreViewModelFactory getViewModelFactory() {
        return new MetronomeViewModelFactory(this);
    }

    private void onGuitarSymbolClick(View view) {
        // Tapping the guitar symbol opens the instrument spinner as if the spinner itself were
        // tapped.
        spinner.performClick();
    }

    // Clicking PLAY while already playing returns to the last non-play mode
    private void clickButton(TunerManager.Mode mode) {
        // Clicking the already active AUTO or MANUAL button does nothing. For example, in AUTO a
        // PLAY click leaves the remembered mode at AUTO, sets PLAY, shows the arrows and swaps the
        // images. A second PLAY click recurses with AUTO, which differs from PLAY, so AUTO is
        // restored and the arrows are hidden again.
        if (tunerManager.getMode() != mode) {
            if (mode != TunerManager.Mode.PLAY) {
                lastNonSoundTunerMode = mode;
            }
            tunerManager.setMode(mode);
            enableArrows(mode != TunerManager.Mode.AUTO);
            startNewMode(mode);
        } else if (mode == TunerManager.Mode.PLAY) {
            clickButton(lastNonSoundTunerMode);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the arrows' space in the layout, so nothing shifts when
     * they appear.
     */
    private void enableArrows(boolean enable) {
        if (enable) {
            soundChangeLeftArrowImageView.setVisibility(View.VISIBLE);
            soundChangeRightArrowImageView.setVisibility(View.VISIBLE);
        } else {
            soundChangeLeftArrowImageView.setVisibility(View.INVISIBLE);
            soundChangeRightArrowImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void onGuitarSound3Click(View view) {
        onGuitarStringClick(2);
    }

    private void onGuitarSound4Click(View view) {
        onGuitarStringClick(3);
    }

    /**
     * Must run after initViews, because every listener is attached to a view field it fills. The
     * handlers reach tunerManager only when clicked, so the manager may be created afterwards.
     */
    private void initListeners() {
        soundChangeRightArrowImageView.setOnClickListener((view) -> onSoundChangeRightClick(view));
        soundChangeLeftArrowImageView.setOnClickListener((view) -> onSoundChangeLeftClick(view));
        autoStartImageView.setOnClickListener((view) -> onAutoModeClick(view));
        manualImageView.setOnClickListener((view) -> onManualModeClick(view));
        playImageView.setOnClickListener((view) -> onPlayModeClick(view));
        guitarSound1View.setOnClickListener((view) -> onGuitarSound1Click(view));
        guitarSound2View.setOnClickListener((view) -> onGuitarSound2Click(view));
        guitarSound3View.setOnClickListener((view) -> onGuitarSound3Click(view));
        guitarSound4View.setOnClickListener((view) -> onGuitarSound4Click(view));
        guitarSound5View.setOnClickListener((view) -> onGuitarSound5Click(view));
        guitarSound6View.setOnClickListener((view) -> onGuitarSound6Click(view));
    }

    private void onGuitarSound5Click(View view) {
        onGuitarStringClick(4);
    }

    private void onGuitarSound6Click(View view) {
        onGuitarStringClick(5);
    }

    private void measureScreen() {
        screenHeightPixels = getResources().getDisplayMetrics().heightPixels;
        infoToastYOffset = (int) (screenHeightPixels * TOAST_TOP_RELATIVE_MARGIN_FACTOR);
    }

    private void onSoundChangeRightClick(View view) {
        tunerManager.stepUp();
    }

    /**
     * Index 0 is the first string view; each guitarSoundN handler passes N − 1.
     */
    private void onGuitarStringClick(int guitarStringIdx) {
        tunerManager.selectNote(guitarStringIdx);
    }

    private void initSettingsButton() {
        findViewById(R.id.settings_button).setOnClickListener(view -> onSettingsButtonClick(view));
    }

    private void onSoundChangeLeftClick(View view) {
        tunerManager.stepDown();
    }

    private void onAutoModeClick(View view) {
        clickButton(TunerManager.Mode.AUTO);
    }

    private void setUpAdsImages() {
        ImageView electricGuitarAdImageView = findViewById(R.id.electricGuitarAdImageView);
        int height = getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = electricGuitarAdImageView.getLayoutParams();
        // Both ad buttons become squares an eighth of the screen height on a side; on a 1920 px
        // screen that is 240 px.
        int heightDivision = height / 8;
        params.width = heightDivision;
        params.height = heightDivision;
        electricGuitarAdImageView.setLayoutParams(params);
        electricGuitarAdImageView.setImageBitmap(
            BitmapUtils.decodeBitmap(R.drawable.electric_guitar_ad_button, height, height, getResources()));
        electricGuitarAdImageView.setOnClickListener(view ->
            onElectricGuitarAdClick(this, view));
        ImageView drumsAdImageView = findViewById(R.id.drumsAdImageView);
        drumsAdImageView.setOnClickListener(view ->
            onDrumsAdClick(this, view));
        params = drumsAdImageView.getLayoutParams();
        params.width = heightDivision;
        params.height = heightDivision;
        drumsAdImageView.setLayoutParams(params);
        drumsAdImageView.setImageBitmap(
            BitmapUtils.decodeBitmap(R.drawable.electronic_frums_game_best_tuner_button, height, height, getResources()));
    }

    /**
     * The AUTO image and the hidden arrows are applied only when recording actually started.
     */
    private void startAutoMode() {
        if (startRecordingSound()) {
            autoStartImageView.setImageDrawable(modeAutoOnDrawable);
            enableArrows(false);
        }
    }

    private void startManualMode() {
        if (startRecordingSound()) {
            manualImageView.setImageDrawable(modeManualOnDrawable);
        }
    }

    /**
     * Each branch first resets the other two buttons to their off images, then starts the chosen
     * mode. startPlayMode only swaps the play button image.
     */
    private void startNewMode(TunerManager.Mode mode) {
        switch (mode) {
            case AUTO:
                stopPlayMode();
                stopManualMode();
                startAutoMode();
                break;
            case MANUAL:
                stopPlayMode();
                stopAutoMode();
                startManualMode();
                break;
            case PLAY:
                stopAutoMode();
                stopManualMode();
                startPlayMode();
                break;
        }
    }

    private void startPlayMode() {
        playImageView.setImageDrawable(modePlayStopDrawable);
    }

    /**
     * Any running recording is stopped before a new one starts, so switching between AUTO and
     * MANUAL restarts the microphone. If startListening throws IllegalStateException, the user
     * sees an error and this returns false. A missing RECORD_AUDIO permission also returns false,
     * without a message.
     */
    private boolean startRecordingSound() {
        final boolean permissionGranted = ActivityUtils.checkPermission(this, android.Manifest.permission.RECORD_AUDIO);
        if (permissionGranted) {
            try {
                tunerManager.stopListening();
                tunerManager.setFrequencyListener(this);
                tunerManager.startListening();
            } catch (IllegalStateException e) {
                ActivityUtils.showMessage(this, getString(R.string.initialize_microphone_error));
                return false;
            }
        }
        return permissionGranted;
    }

    private void stopAutoMode() {
        autoStartImageView.setImageDrawable(modeAutoOffDrawable);
    }

    private void stopManualMode() {
        manualImageView.setImageDrawable(modeManualOffDrawable);
    }

    private void stopPlayMode() {
        playImageView.setImageDrawable(modePlayStartDrawable);
    }

    private void onManualModeClick(View view) {
        clickButton(TunerManager.Mode.MANUAL);
    }

    private void onPlayModeClick(View view) {
        clickButton(TunerManager.Mode.PLAY);
    }

    private void onGuitarSound1Click(View view) {
        onGuitarStringClick(0);
    }

    @Override
    public void hideAds() {
        // GONE, unlike INVISIBLE, also frees the layout space of the ad images and their
        // containers; showAds makes the same four views visible again.
        findViewById(R.id.drumsAdImageView).setVisibility(View.GONE);
        findViewById(R.id.electricGuitarAdImageView).setVisibility(View.GONE);
        findViewById(R.id.adsLayout).setVisibility(View.GONE);
        findViewById(R.id.adFrame).setVisibility(View.GONE);
    }

    protected void initAudioManager() {
        // Puts audio in normal mode rather than a call or communication mode.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    protected void initGuitarStringsView() {
        TextView[] guitarStringsTextViews =
            new TextView[]{
                findViewById(R.id.guitarSound1TextView),
                findViewById(R.id.guitarSound2TextView),
                findViewById(R.id.guitarSound3TextView),
                findViewById(R.id.guitarSound4TextView),
                findViewById(R.id.guitarSound5TextView),
                findViewById(R.id.guitarSound6TextView)};
        // Label text is 3.5% of the screen height in raw pixels, e.g. 67.2 px on a 1920 px screen;
        // this needs screenHeightPixels from measureScreen.
        for (int i = 0; i < guitarStringsTextViews.length; ++i) {
            guitarStringsTextViews[i].setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                screenHeightPixels * 0.035f);
        }

        // Exactly six string layouts and six labels are passed, in string order, because the
        // controller rejects any other count.
        guitarStringsController =
            new GuitarStringsController(
                findViewById(R.id.instrumentIconImageView),
                new View[]{guitarSound1View,
                    guitarSound2View,
                    guitarSound3View,
                    guitarSound4View,
                    guitarSound5View,
                    guitarSound6View},
                guitarStringsTextViews);
        // Labels are filled from the manager's current instrument and naming settings, not from
        // the default instrument given to the presenter.
        guitarStringsController.setInstrument(tunerManager.getSettings().getInstrument(), tunerManager.getSettings().getNoteNaming());
    }

    protected void initInstrumentView() {
        spinner = findViewById(R.id.instrumentSpinner);
        // The manager binds the spinner itself; the activity keeps the spinner only to open it
        // from the guitar symbol.
        tunerManager.bindInstrumentSpinner(spinner);
        findViewById(R.id.guitarSymbolLayout).setOnClickListener(view -> onGuitarSymbolClick(view));
    }

    protected void initTunerManager() {
        SoundPoolPlayer soundPoolPlayer = new SoundPoolPlayer(this);
        tunerManager =
            new TunerManager(
                this,
                new WindowedPitchFilter(),
                new TunerPresenter(
                    new AudioEngine(),
                    soundPoolPlayer,
                    Instrument.createDefaultInstruments().get(0)));
        tunerManager.setSettingListener(this);
        // The player gets the tuner manager only after both exist, because each refers to the other.
        soundPoolPlayer.setTunerManager(tunerManager);
    }

    protected void initViews() {
        graphView = findViewById(R.id.graph_view);
        autoStartImageView = findViewById(R.id.autoStartImageView);

        playImageView = findViewById(R.id.playImageView);

        manualImageView = findViewById(R.id.manualImageView);
        soundChangeLeftArrowImageView = findViewById(R.id.soundChangeLeftArrowImageView);
        soundChangeRightArrowImageView = findViewById(R.id.soundChangeRightArrowImageView);

        guitarSound1View = findViewById(R.id.guitarSound1Layout);
        guitarSound2View = findViewById(R.id.guitarSound2Layout);
        guitarSound3View = findViewById(R.id.guitarSound3Layout);
        guitarSound4View = findViewById(R.id.guitarSound4Layout);
        guitarSound5View = findViewById(R.id.guitarSound5Layout);
        guitarSound6View = findViewById(R.id.guitarSound6Layout);

        // Mode drawables are loaded once and swapped by the start and stop helpers instead of
        // being reloaded on each click.
        modeAutoOnDrawable = getResources().getDrawable(R.drawable.mode_auto_on);
        modeAutoOffDrawable = getResources().getDrawable(R.drawable.mode_auto_off);
        modeManualOnDrawable = getResources().getDrawable(R.drawable.mode_manual_on);
        modeManualOffDrawable = getResources().getDrawable(R.drawable.mode_manual_off);
        modePlayStartDrawable = getResources().getDrawable(R.drawable.start_play_mode);
        modePlayStopDrawable = getResources().getDrawable(R.drawable.stop_play_mode);
        setUpAdsImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tuner_layout);
        super.onCreate(savedInstanceState);

        // Order matters here. measureScreen comes before initGuitarStringsView for the label
        // sizes, initViews comes before initListeners and initGuitarStringsView for the view
        // fields, and initTunerManager comes before every step that uses tunerManager, including
        // startAutoMode.
        measureScreen();
        initAudioManager();
        initViews();
        initListeners();
        initTunerManager();
        initGuitarStringsView();
        initInstrumentView();
        notesListView = findViewById(R.id.soundsListView);
        // Taps on the note list go straight to the manager, not through the activity.
        notesListView.setNoteClickedListener(tunerManager);

        // Listening starts in AUTO at once. When a later permission result grants the first
        // requested permission, onRequestPermissionsResult calls startAutoMode again.
        startAutoMode();
        initSettingsButton();
    }

    @Override
    public void onFrequencyChanged(double frequency) {
        graphView.onFrequencyChanged(frequency);
        guitarStringsController.onFrequencyChanged(frequency);
    }

    @Override
    public void onInstrumentChanged(Instrument instrument) {
        // The naming is read from the manager's settings at call time, so the labels use whatever
        // naming is current when the instrument changes.
        guitarStringsController.setInstrument(instrument, tunerManager.getSettings().getNoteNaming());
    }

    @Override
    public void onPause() {
        super.onPause();
        tunerManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty result array, as returned for a cancelled
        // request, starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAutoMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tunerManager.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        tunerManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listening is stopped whenever the screen stops being visible.
        tunerManager.stopListening();
    }

    @Override
    public void onTargetNoteChanged(double targetLowFrequency, double targetFrequency, double targetHighFrequency , String noteName, Note note) {
        graphView.onTargetNoteChanged(targetLowFrequency, targetFrequency, targetHighFrequency, noteName, note);
        guitarStringsController.onTargetNoteChanged(targetLowFrequency, targetFrequency, targetHighFrequency, noteName, note);
        // The note list is re-centred on the tuner manager's target note with the current naming.
        notesListView.setCenterNote(tunerManager.getTargetNote(), tunerManager.getSettings().getNoteNaming());
    }

    @Override
    public void onConcertPitchChanged(ConcertPitch concertPitch) {

    }

    @Override
    public void showAds() {
        findViewById(R.id.drumsAdImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.electricGuitarAdImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.adFrame).setVisibility(View.VISIBLE);
    }

    @Override
    public void onTemperamentChanged(Temperament temperament) {

    }
}
