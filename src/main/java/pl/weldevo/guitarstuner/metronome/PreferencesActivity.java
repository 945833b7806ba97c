/*
 * Settings screen for the player's accent, flash and flash power, sound pack, skin and shift
 * vibration time. Most widget callbacks write straight into the Metronome singleton or into
 * Metronome.settings. Vibration is the exception: it goes to the default SharedPreferences under
 * "vibra_move". onCreate attaches the listeners, and onResume then pushes the current values into
 * the widgets through loadSettings. Two guards keep that loading from echoing back into the
 * player. suppressListeners blocks callbacks while values are set, and ignoredSelections drops the
 * sound pack spinner's selection callback, which arrives later, after the flag is already cleared.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;

public class PreferencesActivity extends AppCompatActivity {
	
	/**
	 * Set only by the flash power seek bar and the sound pack spinner. onStop reads it to decide
	 * whether to show the "saved" toast.
	 */
	Boolean settingChanged = false;
	/**
	 * Starts true so no listener acts until loadSettings and onResume have finished filling the
	 * widgets.
	 */
	Boolean suppressListeners = true;
	/**
	 * Number of upcoming sound pack selection callbacks to discard; 1 covers the one queued by a
	 * programmatic setSelection.
	 */
	int ignoredSelections = 1;
	
	private void setupViews(){
		((CheckBox) findViewById(R.id.preferences_accent)).setOnCheckedChangeListener((buttonView, isChecked) -> {
			onAccentToggled(buttonView, isChecked);
		});
		
		((CheckBox) findViewById(R.id.preferences_flash)).setOnCheckedChangeListener((buttonView, isChecked) -> {
			onFlashToggled(buttonView, isChecked);
		});
		
		((android.widget.SeekBar)findViewById(R.id.preferences_flash_power)).setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			}
			
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags reach the player; setProgress from loadSettings reports fromUser
				// false.
				if(fromUser){
					if(suppressListeners)
						return;
					
					Metronome.getInstance().setFlashPower(progress);
					
					settingChanged = true;
				}
			}
		});

		// Vibration time is read from and saved to these preferences, not to Metronome, with a
		// default of 100 ms.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		//vibration intensity
		int vibrationMs = prefs.getInt("vibra_move", 100);
		((TextView)findViewById(R.id.preferences_vibra_text)).setText(getString(R.string.main_shift_vibro)+": "+vibrationMs+" ms");

		((android.widget.SeekBar)findViewById(R.id.preferences_vibration)).setMax(200);
		((android.widget.SeekBar)findViewById(R.id.preferences_vibration)).setProgress(vibrationMs);
		((android.widget.SeekBar)findViewById(R.id.preferences_vibration)).setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			
			//manage shift-vibration setting
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			}
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			}
			// Every step of a drag is committed synchronously and the label is updated to match,
			// so with a maximum of 200 the stored value stays between 0 and 200.
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("vibra_move", progress);
					editor.commit();
					
					((TextView)findViewById(R.id.preferences_vibra_text)).setText(getString(R.string.main_shift_vibro)+": "+progress+" ms");
					
				}
			}
		});
		
		// The array order defines the mapping: the chosen position is passed unchanged to
		// setSoundType, so index 0 is the first pack.
		String[] soundPackNames = {
				getText(R.string.soundPack_1).toString(),
				getText(R.string.soundPack_2).toString(),
				getText(R.string.soundPack_3).toString(),
				getText(R.string.soundPack_4).toString()
		};
		String[] skinNames = {
				getText(R.string.skin_new).toString(), 
				getText(R.string.skin_old).toString()
		};
		
		((Spinner)findViewById(R.id.preferences_instrument_pack)).setAdapter(new ArrayAdapter<String>(this,R.layout.spinner_item, soundPackNames));
		((Spinner)findViewById(R.id.preferences_instrument_pack)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

			// For example, on a first opening ignoredSelections is 1, so the callback from
			// loadSettings only lowers it to 0, and the user's first pick then reaches
			// setSoundType.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(suppressListeners)
					return;
				
				// Drops the deferred callback for the selection made in loadSettings(). onCreate
				// resets the count to 1, and onResume when the selection moves.
				if(ignoredSelections > 0){
					ignoredSelections--;
					return;
				}
				
				Metronome.getInstance().setSoundType(position);
				
				settingChanged = true;
			}
		});
		((Spinner)findViewById(R.id.preferences_skin_pack)).setAdapter(new ArrayAdapter<String>(this,R.layout.spinner_item, skinNames));
		((Spinner)findViewById(R.id.preferences_skin_pack)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> parent) {
			}
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 means the new skin and 1 the old one; a relayout is flagged only when
				// the value actually flips, so the selection made by loadSettings, which matches
				// the current skin, changes nothing.
				if(position == 0){
					if(!Metronome.settings.isSkinNew()){
						MetronomeActivity.needsRelayout = true;
						Metronome.settings.setSkinNew(true);
					}
				}
				else{
					if(Metronome.settings.isSkinNew()){
						MetronomeActivity.needsRelayout = true;
						Metronome.settings.setSkinNew(false);
					}
				}
			}
		});
	}
	
	private void onAccentToggled(CompoundButton view, boolean isChecked){
		if(suppressListeners)
			return;
		
		// The checkbox state becomes the player's accent-first value, 1 when checked and 0 when
		// not.
		Metronome.getInstance().setAccentFirst(isChecked ? 1 : 0);
	}
	
	/**
	 * The flash checkbox maps to the player's flash value, 1 or 0.
	 */
	private void onFlashToggled(CompoundButton view, boolean isChecked){
		if(suppressListeners)
			return;
		
		if(isChecked)
		{
			Metronome.getInstance().setFlash(1);
		}
		else
		{
			Metronome.getInstance().setFlash(0);
		}
	}
	
	/**
	 * Sets suppressListeners itself, so the widget updates below do not call back into the player
	 * even when loadSettings is called outside onResume.
	 */
	private void loadSettings(){
		suppressListeners = true;
		
		((CheckBox)findViewById(R.id.preferences_accent)).setChecked(Metronome.getInstance().getAccentFirst() > 0);
		((CheckBox)findViewById(R.id.preferences_flash)).setChecked(Metronome.getInstance().getFlash() > 0);
		((android.widget.SeekBar)findViewById(R.id.preferences_flash_power)).setProgress(Metronome.getInstance().getFlashPower());
		((Spinner)findViewById(R.id.preferences_instrument_pack)).setSelection(Metronome.getInstance().getSoundType());
		((Spinner)findViewById(R.id.preferences_skin_pack)).setSelection(Metronome.settings.isSkinNew() ? 0 : 1);
		// The pack spinner's callback for setSelection can still arrive after this point, which is
		// why ignoredSelections exists.
		suppressListeners = false;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preferences);
        
        // A new activity has had no selection yet, so exactly one deferred callback is expected
        // from the first loadSettings.
        ignoredSelections = 1;
        suppressListeners = true;
        
        setupViews();
    }
    
    /** Called when the activity is made to be visible */
    @Override
    protected void onResume() {
    	DatabaseManager.getInstance(this);
    	suppressListeners = true;
    	
    	// Re-armed when loadSettings() moves the spinner, since only a changed selection queues
    	// another callback.
    	if(((Spinner)findViewById(R.id.preferences_instrument_pack)).getSelectedItemPosition() != Metronome.getInstance().getSoundType())
    		ignoredSelections = 1;
		loadSettings();
		
    	// The base onResume is called only after the widgets hold the player's values.
    	super.onResume();

    	suppressListeners = false;
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
 
    	// Runs on every stop, so the toast appears each time the screen is left after a flash
    	// power or pack change.
    	if(settingChanged)
    		Toast.makeText(PreferencesActivity.this, R.string.toast_setting_saved, Toast.LENGTH_LONG).show();
    }
}
