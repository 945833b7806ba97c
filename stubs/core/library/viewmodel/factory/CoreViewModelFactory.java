package core.library.viewmodel.factory;

import androidx.lifecycle.ViewModelProvider;

/**
 * Stand-in for the maker's view-model factory (its core library can't be had here): the type that
 * CoreMainActivity.getViewModelFactory() returns.
 */
public abstract class CoreViewModelFactory implements ViewModelProvider.Factory {
}
