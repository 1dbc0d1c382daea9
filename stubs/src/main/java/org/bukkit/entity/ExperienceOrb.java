/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb(Location location) { super(location); }

    public int getExperience() { return experience; }

    public void setExperience(int experience) { this.experience = experience; }
}
