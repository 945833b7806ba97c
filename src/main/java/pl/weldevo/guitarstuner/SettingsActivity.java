/*
 * Settings screen that sizes its texts from the screen height and hands the spinners, reset button
 * and two value readouts to a TunerSettingsBinder, which holds the setting values. Arrow buttons
 * nudge the tuning through that binder, by ±1 cent, or by ±0.1 Hz and ±1 Hz of concert pitch. Both
 * the save button and the back key make the binder save the settings. onCreate must inflate the
 * layout and look up and size the text views before it creates and binds the controller.
 */
package pl.weldevo.guitarstuner;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.tuning.TunerSettingsBinder;

public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Text sizes are these fractions of the display height in pixels. On a 2000 px tall screen,
	 * section titles get 43.5 px, the page title 160 px and the two value readouts 59 px.
	 */
	private static final float SETTINGS_TITLES_TEXT_HEIGHT_FACTOR = 0.02175f;
	private static final float TITLE_TEXT_HEIGHT_FACTOR = 0.08f;
	private static final float CONCERT_TEXTS_HEIGHT_FACTOR = 0.0295f;

	/**
	 * Created in onCreate, so saveSettings and the click handlers depend on onCreate having run
	 * first.
	 */
	private TunerSettingsBinder tunerSettingsController;

	private TextView centsValueTextView;
	private TextView concertPitchTextView;

	void saveSettings()
	{
		tunerSettingsController.saveSettings();
	}

	private void onCentsLeftClick(View v)
	{
		tunerSettingsController.shiftByCents(-1.0);
	}

	private void onCentsRightClick(View v)
	{
		tunerSettingsController.shiftByCents(1.0);
	}

	/**
	 * The plain arrows move concert pitch in tenths of a hertz and the fast arrows in whole hertz.
	 * Two back clicks and then one fast-forward click request shifts of −0.1, −0.1 and +1.0 Hz, a
	 * net +0.8 Hz.
	 */
	private void onConcertPitchBackClick(View v)
	{
		tunerSettingsController.shiftByHz(-0.10);
	}

	private void onConcertPitchFastBackClick(View v)
	{
		tunerSettingsController.shiftByHz(-1.0);
	}

	private void onConcertPitchFastForwardClick(View v)
	{
		tunerSettingsController.shiftByHz(1.0);
	}

	private void onConcertPitchForwardClick(View v)
	{
		tunerSettingsController.shiftByHz(+0.10);
	}

	private void onSaveButtonClick(View v)
	{
		onSaveSettingsClick();
	}

	/**
	 * The save button goes through here; unlike the back key, it also confirms with a short toast.
	 */
	private void onSaveSettingsClick()
	{
		saveSettings();
		Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed()
	{
		// Saving comes before super.onBackPressed, so the values are saved before the default back
		// handling closes the screen.
		saveSettings();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);
		// This must run before setUpSettingsActivityController, because it assigns the two value
		// TextViews that bindReadouts receives.
		setUpTextViews();

		setUpSettingsActivityController();
		findViewById(R.id.saveSettingButton).setOnClickListener((view) -> onSaveButtonClick(view));
	}

	/**
	 * COMPLEX_UNIT_PX makes the size raw pixels of height × factor, not scaled by the user's font
	 * scale.
	 */
	private void setSize(int height, TextView view, float textSizeFactor)
	{
		view.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			height * textSizeFactor);
	}

	private void setUpSettingsActivityController()
	{
		tunerSettingsController = new TunerSettingsBinder(this);
		tunerSettingsController.bindTemperamentSpinner(findViewById(R.id.temperamentSpinner));
		tunerSettingsController.bindInstrumentSpinner(findViewById(R.id.instrumentSpinner));
		tunerSettingsController.bindNoteNamingSpinner(findViewById(R.id.noteNamingSpinner));
		tunerSettingsController.bindResetButton(findViewById(R.id.resetSettingsButton));
		tunerSettingsController.bindReadouts(concertPitchTextView, centsValueTextView);

		findViewById(R.id.centsArrowRightButton).setOnClickListener((view) -> onCentsRightClick(view));
		findViewById(R.id.centsArrowLeftButton).setOnClickListener((view) -> onCentsLeftClick(view));
		findViewById(R.id.concertPitchForwardArrowButton).setOnClickListener((view) -> onConcertPitchForwardClick(view));
		findViewById(R.id.concertPitchBackArrowButton).setOnClickListener((view) -> onConcertPitchBackClick(view));
		findViewById(R.id.concertPitchFastForwardArrowButton).setOnClickListener((view) -> onConcertPitchFastForwardClick(view));
		findViewById(R.id.concertPitchFastBackArrowButton).setOnClickListener((view) -> onConcertPitchFastBackClick(view));
	}

	private void setUpTextViews()
	{
		// heightPixels is the current display height, so the text sizes differ between portrait
		// and landscape.
		int height = getResources().getDisplayMetrics().heightPixels;
		TextView instrumentTitleTextView = findViewById(R.id.instrumentTitleTextView);
		TextView temperamentTitleTextView = findViewById(R.id.temperamentTitleTextView);
		TextView concertPitchTitleTextView = findViewById(R.id.concertPitchTitleTextView);
		TextView centsTitleTextView = findViewById(R.id.centsTitleTextView);
		TextView noteNamingTitleTextView = findViewById(R.id.noteNamingTitleTextView);
		TextView titleTextView = findViewById(R.id.titletextView);
		// The save button's label is sized like the section titles.
		TextView saveButtonTextView = findViewById(R.id.saveSettingButton);

		centsValueTextView = findViewById(R.id.centsValueTextView);
		concertPitchTextView = findViewById(R.id.concertPitchValueTextView);

		setSize(height, instrumentTitleTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, temperamentTitleTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, concertPitchTitleTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, noteNamingTitleTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, centsTitleTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, titleTextView, TITLE_TEXT_HEIGHT_FACTOR);
		setSize(height, saveButtonTextView, SETTINGS_TITLES_TEXT_HEIGHT_FACTOR);
		setSize(height, centsValueTextView, CONCERT_TEXTS_HEIGHT_FACTOR);
		setSize(height, concertPitchTextView, CONCERT_TEXTS_HEIGHT_FACTOR);
	}
}
