/*
 * Immutable block coordinate used as a key for planned placements.
 */
package at.pelnolin.vystormveins;

record Position(int x, int y, int z) {}
