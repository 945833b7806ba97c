/*
 * Creates an activity's main view model with billing, payments and ad managers from
 * ServiceFactory, each given the same newly made configuration object.
 */
package pl.weldevo.guitarstuner;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;

import core.library.main.ui.CoreMainActivity;
import core.library.main.ui.CoreMainVM;
import core.library.viewmodel.factory.CoreViewModelFactory;
import h.a.a.f.a;
import pl.weldevo.guitarstuner.factory.ServiceFactory;

/** Builds the main view model of an activity with the services that ServiceFactory makes. */
public class MetronomeViewModelFactory extends CoreViewModelFactory {

    private final CoreMainActivity activity;

    /**
     * The activity is kept so the payments and ad managers receive it, while the billing manager
     * gets only its application.
     */
    public MetronomeViewModelFactory(CoreMainActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        a appConfig = new a();
        // modelClass is not consulted: every call returns a new CoreMainVM, cast to the requested
        // type.
        return (T) new CoreMainVM(
                ServiceFactory.INSTANCE.createBillingManager(activity.getApplication(), appConfig),
                ServiceFactory.INSTANCE.createPaymentsManager(activity, appConfig),
                ServiceFactory.INSTANCE.createAdManager(activity, appConfig));
    }
}
