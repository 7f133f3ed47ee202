// Build-time name of OkHttp's Cache (final, so held): the members the app calls, handed on to the real class.
package Rd;

import java.io.File;
import java.io.IOException;
import okhttp3.Cache;

public final class c_2 {
    public final Cache cache;

    public c_2(File directory, long maxSize) { this.cache = new Cache(directory, maxSize); }

    public void b() throws IOException { cache.delete(); }
}
