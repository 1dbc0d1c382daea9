/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

/** How a panel request ended: nothing shown, the panel, or the spec's fallback. */
public enum PanelOpenResult { NONE, PANEL, FALLBACK }
