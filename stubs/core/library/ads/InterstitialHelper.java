package core.library.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stand-in for the maker's interstitial helper: no ad is shown, the callback runs at once. */
public class InterstitialHelper {

    public void showThen(boolean adsRemoved, Function1<? super Boolean, Unit> callback) {
        callback.invoke(adsRemoved);
    }
}
