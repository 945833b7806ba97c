/*
 * Shows the about screen and wires three views in onCreate. One opens a mail chooser with the app
 * name as the subject. One counts taps on the logo and shows a credits toast. One opens a fixed
 * web address in a browser.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

public class AboutActivity extends AppCompatActivity {
	/**
	 * Taps left before the credits toast appears. It counts down from 7 and is reset to 7 once the
	 * toast shows, so the toast appears on every seventh logo tap.
	 */
	int tapCount = 7;
	
	private void sendFeedbackEmail(View view) {
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"mobile@company.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, "");
        try {
            // The chooser lets the user pick a mail app. If no app can handle the send intent,
            // ActivityNotFoundException is caught and an error toast is shown instead.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.about_email_error, Toast.LENGTH_SHORT).show();
        }
	}

	private void showEasterEgg(View view){
		tapCount--;
		if(tapCount <= 0){
			Toast.makeText(this, "Lead programmer: Alex Sample aka Devnick" + "\n"
					+"Modifications: Sam Example", Toast.LENGTH_SHORT).show();
			tapCount = 7;
		}
	}
	
	private void openWebsite(View view){
		         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"));
		         startActivity(intent);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about2);
		findViewById(R.id.about_email).setOnClickListener( (v) -> sendFeedbackEmail(v) );
        findViewById(R.id.about_logo).setOnClickListener( (v) -> showEasterEgg(v) );
        findViewById(R.id.about_www).setOnClickListener( (v) -> openWebsite(v) );
	}
}
