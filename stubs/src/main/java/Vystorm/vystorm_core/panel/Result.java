/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

/** The outcome of a panel action: success, or an error text for the player. */
public record Result(boolean success, String message) {
    public static Result ok() { return new Result(true, null); }

    public static Result error(String message) { return new Result(false, message); }
}
