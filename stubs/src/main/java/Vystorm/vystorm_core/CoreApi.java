/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

/** The Core's version, capabilities and API handle; the handle is there while the Core is enabled. */
public final class CoreApi {
    private static final String VERSION = "0.65.0";
    private static final Set<String> CAPABILITIES = Set.of("area-flags", "edit-ask", "placeholder-rankings");
    private static volatile API api;

    private CoreApi() {}

    static void install(API handle) { api = handle; }

    public static String version() { return VERSION; }

    /** Whether this Core is the given dotted version or newer. */
    public static boolean atLeast(String version) {
        String[] mine = VERSION.split("\\."), wanted = version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, wanted.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0, b = i < wanted.length ? Integer.parseInt(wanted[i]) : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    public static boolean has(String capability) { return CAPABILITIES.contains(capability); }

    public static Optional<Object> api() { return Optional.ofNullable(api); }
}
