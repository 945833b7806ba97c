package pl.weldevo.guitarstuner;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;

import core.library.main.ui.CoreMainActivity;
import core.library.main.ui.CoreMainVM;
import core.library.viewmodel.factory.CoreViewModelFactory;

/** Builds the app's main view model for the activity that owns it. */
public class MetronomeViewModelFactory extends CoreViewModelFactory {

    private final CoreMainActivity activity;

    public MetronomeViewModelFactory(CoreMainActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new CoreMainVM();
    }
}
