package core.library.ads;

/** Stand-in for the maker's banner helper: no banner is shown, so it takes no height. */
public class BannerHelper {

    public int getBannerHeight() {
        return 0;
    }
}
