/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
