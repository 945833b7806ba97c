package pl.weldevo.guitarstuner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.u;

import com.weldevo.metronome_pitchfork.R;

import g.s;

import h.a.b.c.e_2;

import pl.weldevo.guitarstuner.metronome.MetronomeActivity;

public class MainActivity extends h.a.a.i.a {

    ImageView metronomeButton;
    ImageView tunerButton;
    public d_2 context;

    private void onMetronomeClick(View view) {
        Intent metronomeIntent = new Intent(context, MetronomeActivity.class);
        // The intent starts in the callback passed to k, and its Boolean argument is ignored.
        getCoreMainVM().s().k(false, focused -> startMetronomeIntent(metronomeIntent, focused));
    }

    private void onTunerClick(View view) {
        requestRecordPermission();
    }

    private void onResetAdsClick(View view) {
        getCoreMainVM().j();
    }

    private void openTuner() {
        Intent tunerIntent = new Intent(context, TunerActivity.class);
        getCoreMainVM().s().k(false, focused -> startTunerIntent(tunerIntent, focused));
    }

    private s startTunerIntent(Intent tunerIntent, Boolean focused) {
        startActivity(tunerIntent);
        return s.a;
    }

    private s startMetronomeIntent(Intent metronomeIntent, Boolean focused) {
        startActivity(metronomeIntent);
        return s.a;
    }

    private void requestRecordPermission() {

        // Without the audio permission, only the request with code 421 is made, and the tuner is
        // not opened in this call.
        int result = e.h.d.a.a(this, Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.a.o(this, new String[]{Manifest.permission.RECORD_AUDIO}, 421);
        } else {
            openTuner();
        }
    }

    @Override
    public e_2 getViewModelFactory() {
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
        // When getCanCommitFragments() is false, nothing is initialised here.
        if (getCanCommitFragments()) {
            new h.a.a.l.b.a(this).a().k();
        }
    }

    @Override
    public void onBackPressed() {
        // With the splash visible, finish() is called, and the back press still goes on to super.
        Fragment splashFragment = getSupportFragmentManager().X("splash");
        if (splashFragment != null && splashFragment.isVisible()) {
            finish();
        }
        super.onBackPressed();
    }

    void removeSplash(SplashFragment splashFragment) {
        u transaction = getSupportFragmentManager().i();
        transaction.n(splashFragment);
        transaction.j();
        // Ads are set up only once the splash has been removed.
        initAds();
    }

    private void showSplashFragment() {
        // When getCanCommitFragments() is false, no splash is added.
        if (getCanCommitFragments()) {
            u transaction = getSupportFragmentManager().i();
            transaction.p(R.id.splashContainer, new SplashFragment(), "splash");
            transaction.i();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_layout);
        showSplashFragment();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        metronomeButton = findViewById(R.id.but_metro);
        tunerButton = findViewById(R.id.but_tuner);
        // Assigned before the click listeners are registered, so the intents built in them always
        // get a non-null context.
        context = this;
        metronomeButton.setOnClickListener(this::onMetronomeClick);
        tunerButton.setOnClickListener(this::onTunerClick);

        findViewById(R.id.reset_ad_preferences).setOnClickListener(this::onResetAdsClick);
    }
}
