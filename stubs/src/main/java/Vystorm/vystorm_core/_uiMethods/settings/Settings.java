/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.settings;

public final class Settings {
    private final ConfigEditorInterface config = new ConfigEditorInterface();

    public ConfigEditorInterface config() { return config; }
}
