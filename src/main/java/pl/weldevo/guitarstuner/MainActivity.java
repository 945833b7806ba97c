/*
 * Start screen with two buttons, one opening the metronome and one the tuner, each started from
 * the callback of the interstitial helper's showThen. The tuner path first checks the RECORD_AUDIO
 * permission and opens the tuner only when the permission is already granted. onCreate shows a
 * splash fragment tagged "splash", and removeSplash is the path that runs initAds. showAds and
 * hideAds switch the same three ad views on or off together.
 */
package pl.weldevo.guitarstuner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.weldevo.metronome_pitchfork.R;

import kotlin.Unit;

import core.library.viewmodel.factory.CoreViewModelFactory;

import pl.weldevo.guitarstuner.metronome.MetronomeActivity;

public class MainActivity extends core.library.main.ui.CoreMainActivity {

    ImageView metronomeButton;
    ImageView tunerButton;
    /**
     * Set to this in onCreate; the click handlers build their intents from it.
     */
    public AppCompatActivity context;

    private void onMetronomeClick(View view) {
        Intent metronomeIntent = new Intent(context, MetronomeActivity.class);
        // The intent starts in the callback passed to showThen, and its Boolean argument is ignored.
        getCoreMainVM().getInterstitialHelper().showThen(false, adsRemoved -> startMetronomeIntent(metronomeIntent, adsRemoved));
    }

    private void onTunerClick(View view) {
        requestRecordPermission();
    }

    private void onResetAdsClick(View view) {
        getCoreMainVM().j();
    }

    private void openTuner() {
        Intent tunerIntent = new Intent(context, TunerActivity.class);
        // Same flow as the metronome button: the activity starts only inside the callback.
        getCoreMainVM().getInterstitialHelper().showThen(false, adsRemoved -> startTunerIntent(tunerIntent, adsRemoved));
    }

    private Unit startTunerIntent(Intent tunerIntent, Boolean adsRemoved) {
        startActivity(tunerIntent);
        return Unit.INSTANCE;
    }

    private Unit startMetronomeIntent(Intent metronomeIntent, Boolean adsRemoved) {
        startActivity(metronomeIntent);
        return Unit.INSTANCE;
    }

    private void requestRecordPermission() {

        int result = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the permission is not yet granted, this only requests it with request code 421;
            // the tuner is not opened on this path.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 421);
        } else {
            openTuner();
        }
    }

    @Override
    public CoreViewModelFactory getViewModelFactory() {
        return new MetronomeViewModelFactory(this);
    }

    @Override
    public void showAds() {
        findViewById(R.id.reset_ad_preferences).setVisibility(View.VISIBLE);
        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.adFrame).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAds() {
        findViewById(R.id.reset_ad_preferences).setVisibility(View.GONE);
        findViewById(R.id.adsLayout).setVisibility(View.GONE);
        findViewById(R.id.adFrame).setVisibility(View.GONE);
    }

    private void initAds() {
        // Runs only when getCanCommitFragments allows fragment work.
        if (getCanCommitFragments()) {
            new h.a.a.l.b.a(this).a().k();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment splashFragment = getSupportFragmentManager().findFragmentByTag("splash");
        // Pressing back while the splash is visible finishes the activity, and then the default
        // back handling still runs.
        if (splashFragment != null && splashFragment.isVisible()) {
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Commits the removal of the given splash fragment, then runs initAds.
     */
    void removeSplash(SplashFragment splashFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(splashFragment);
        transaction.commit();
        initAds();
    }

    private void showSplashFragment() {
        if (getCanCommitFragments()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.splashContainer, new SplashFragment(), "splash");
            // commitAllowingStateLoss lets the splash commit even if state has already been saved.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before showSplashFragment uses splashContainer and before
        // findViewById looks up the buttons.
        setContentView(R.layout.picker_layout);
        showSplashFragment();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        metronomeButton = findViewById(R.id.but_metro);
        tunerButton = findViewById(R.id.but_tuner);
        context = this;
        metronomeButton.setOnClickListener(this::onMetronomeClick);
        tunerButton.setOnClickListener(this::onTunerClick);

        findViewById(R.id.reset_ad_preferences).setOnClickListener(this::onResetAdsClick);
    }
}
