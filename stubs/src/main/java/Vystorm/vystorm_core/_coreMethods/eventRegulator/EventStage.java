/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

/** Handler stages, run in this order for each event. */
public enum EventStage { PROTECT, ADJUST, ACT, FINISH, OBSERVE }
