/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._coreMethods.dataStorage;

public final class Data {
    private final AtomicFilesInterface files = new AtomicFilesInterface();

    public AtomicFilesInterface files() { return files; }
}
