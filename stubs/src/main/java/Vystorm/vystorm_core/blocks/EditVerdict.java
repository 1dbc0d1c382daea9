/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.blocks;

/** The answer to an {@link EditAsk}: everything, nothing, or per position. */
public sealed interface EditVerdict {
    /** Decides one position. */
    @FunctionalInterface
    interface Positions {
        boolean allowed(int x, int y, int z);
    }

    record Allow() implements EditVerdict {}

    record Deny() implements EditVerdict {}

    record Partial(Positions allowed) implements EditVerdict {}
}
