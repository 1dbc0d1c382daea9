/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.settings;

/** How a changed setting takes effect. */
public final class SettingPolicy {
    private SettingPolicy() {}

    public enum Activation { LIVE, RELOAD }
}
