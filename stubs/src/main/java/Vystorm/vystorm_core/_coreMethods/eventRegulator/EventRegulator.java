/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public final class EventRegulator {
    private final Stages stages;

    public EventRegulator(Stages stages) { this.stages = stages; }

    public Stages stages() { return stages; }
}
