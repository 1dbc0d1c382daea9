/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/** An entry of the Core's admin menu: what it is, whose, and the command it runs. */
public record AdminModule(String id, String title, String owner, String command, String permission, String action,
                          List<String> details) {
}
