package core.library.main.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import core.library.viewmodel.factory.CoreViewModelFactory;

/**
 * Stand-in for the maker's base activity (its core library can't be had here): an
 * AppCompatActivity that gets its view model from the subclass's factory, and shows or hides the
 * ads as the view model's no-ads state turns false or true.
 */
public abstract class CoreMainActivity extends AppCompatActivity {

    private CoreMainVM coreMainVM;
    private boolean canCommitFragments;

    public abstract CoreViewModelFactory getViewModelFactory();

    public abstract void showAds();

    public abstract void hideAds();

    public CoreMainVM getCoreMainVM() {
        if (coreMainVM == null) {
            coreMainVM = new ViewModelProvider(this, getViewModelFactory()).get(CoreMainVM.class);
        }
        return coreMainVM;
    }

    /** True while fragment transactions may still be committed (before the state is saved). */
    public boolean getCanCommitFragments() {
        return canCommitFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canCommitFragments = true;
        getCoreMainVM().getNoAdsActive().observe(this, noAds -> {
            if (noAds) {
                hideAds();
            } else {
                showAds();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        canCommitFragments = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        canCommitFragments = false;
        super.onSaveInstanceState(outState);
    }
}
