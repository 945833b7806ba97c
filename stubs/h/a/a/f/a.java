package h.a.a.f;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's config from the maker's core library, which can't be had here. It holds
 * no developer keys: none is made.
 */
public class a {

    /** The developer keys. */
    public List<String> a() {
        return Collections.emptyList();
    }
}
