/*
 * Holds regrowth settings read from a configuration section, where each missing key falls back to
 * a given options record; defaults reads the "regrowth" section over built-in values (disabled, 60
 * seconds, sound on, the stock warning).
 */
package at.pelnolin.vystormveins;

import org.bukkit.configuration.ConfigurationSection;

record RegrowthOptions(boolean enabled, long intervalMillis, boolean sound, String message) {

	static final String DEFAULT_MESSAGE =
			"[VystormVeins] Achtung: 80% dieser Erzader sind abgebaut! Lass mindestens "
					+ "{minimum} Erzblock/Erzbloecke stehen, damit sie nachwaechst. "
					+ "Aktuell verbleiben: {remaining}.";

	/** Whether the message stands for the plugin's own localized warning rather than a custom text. */
	static boolean languageText(String message) {
		// "default" is matched ignoring case, so "DEFAULT" also selects the localized warning.
		return DEFAULT_MESSAGE.equals(message) || "default".equalsIgnoreCase(message);
	}

	static RegrowthOptions read(
			ConfigurationSection config,
			String path,
			RegrowthOptions fallback) {
		return new RegrowthOptions(
				config.getBoolean(path + ".enabled", fallback.enabled),
				Math.clamp(
						config.getLong(
								path + ".interval-seconds",
								fallback.intervalMillis / 1000),
						1,
						86_400)
						* 1000,
				config.getBoolean(path + ".warning-sound", fallback.sound),
				config.getString(path + ".warning-message", fallback.message));
	}

	static RegrowthOptions defaults(ConfigurationSection config) {
		return read(
				config,
				"regrowth",
				new RegrowthOptions(false, 60_000, true, DEFAULT_MESSAGE));
	}
}
