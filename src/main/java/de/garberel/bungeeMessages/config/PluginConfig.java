package de.garberel.bungeeMessages.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Loads and updates the plugin's {@code config.yml}.
 *
 * <p>On the first load the bundled default config is written to the plugin's data folder.
 * On subsequent loads the file on disk is merged against the bundled defaults:
 * every option missing from the file gets added. This means existing
 * user values win, while newly added options come in.
 */
public final class PluginConfig {

    /** The config version this build expects. */
    public static final int CURRENT_VERSION = 2;

    private static final String FILE_NAME = "config.yml";

    private final Plugin plugin;
    private Configuration config;
    private int addedKeys;

    public PluginConfig(final Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads or (re)loads the config file and merges missing options.
     *
     * @return {@code true} when a config is loaded and ready for use
     */
    public boolean load() {
        try {
            final File file = new File(plugin.getDataFolder(), FILE_NAME);

            // mkdirs is only attempted when the folder is missing, and a failure stops the load
            // before any file access.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().severe("Could not create the plugin data folder.");
                return false;
            }

            // The bundled file is copied only when none exists, so existing user edits are never
            // overwritten here.
            if (!file.exists() && !writeDefaultConfig(file)) {
                return false;
            }

            final ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
            final Configuration loaded = provider.load(file);
            // A null result skips the merge, and the file on disk is used as it is.
            final Configuration defaults = loadDefaults();

            // Reset first so a load without defaults reports zero added keys instead of the
            // previous count.
            this.addedKeys = 0;
            if (defaults != null) {
                this.addedKeys = merge(loaded, defaults);
                if (this.addedKeys > 0) {
                    // The file is rewritten only when the merge changed something.
                    provider.save(loaded, file);
                    plugin.getLogger().info("Added " + this.addedKeys + " missing option(s) to config.yml.");
                }
            }

            // Assigned only after everything above succeeded, so a failed reload keeps the
            // previous configuration in use.
            this.config = loaded;
            // The version bump inside changes only the loaded copy, after any save above, so the
            // file keeps its own number.
            warnOnOlderVersion();
            return true;
        } catch (final Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Error loading config.yml", ex);
            return false;
        }
    }

    private boolean writeDefaultConfig(final File target) throws IOException {
        try (InputStream in = plugin.getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                plugin.getLogger().severe("Internal config.yml missing from JAR!");
                return false;
            }
            Files.copy(in, target.toPath());
            plugin.getLogger().info("Created a fresh config.yml.");
            return true;
        }
    }

    private Configuration loadDefaults() {
        try (InputStream in = plugin.getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                return null;
            }
            // The bundled resource is read as UTF-8 regardless of the platform charset.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return ConfigurationProvider.getProvider(YamlConfiguration.class).load(reader);
            }
        } catch (final Exception ex) {
            // A failure here is only a warning, and load continues without merging.
            plugin.getLogger().log(Level.WARNING, "Could not read the bundled defaults", ex);
            return null;
        }
    }

    /**
     * Recursively copies every key from {@code defaults} into {@code target} that is
     * not present there. Nested sections are merged recursively; a non-section value
     * where the defaults have a section is replaced by the default section.
     *
     * @param target the configuration loaded from disk
     * @param defaults the configuration bundled with the JAR
     * @return the number of keys that were added or replaced
     */
    private static int merge(final Configuration target, final Configuration defaults) {
        int added = 0;
        // Example: if the file has settings: true while the defaults hold a settings section, the
        // whole section replaces it and counts as one added key. A section missing entirely also
        // counts once.
        for (final String key : defaults.getKeys()) {
            final Object fallback = defaults.get(key);
            if (fallback instanceof Configuration) {
                if (target.get(key) instanceof Configuration) {
                    added += merge(target.getSection(key), (Configuration) fallback);
                } else {
                    target.set(key, fallback);
                    added++;
                }
            } else if (!target.contains(key)) {
                target.set(key, fallback);
                added++;
            }
        }
        return added;
    }

    private void warnOnOlderVersion() {
        // A file without config-version is treated as version 1.
        final int version = config.getInt("config-version", 1);
        if (version < CURRENT_VERSION) {
            plugin.getLogger().warning("config.yml was written for version " + version
                    + " (current: " + CURRENT_VERSION + "). Missing options were filled in with defaults.");
            config.set("config-version", CURRENT_VERSION);
        }
    }

    /** @return the number of keys that were added by the most recent merge */
    public int getAddedKeys() {
        return addedKeys;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** @return the raw loaded configuration, may be {@code null} before the first load */
    public Configuration raw() {
        return config;
    }

    /** @return the {@code messages} section, or {@code null} when there is none */
    public Configuration messages() {
        if (config == null || !config.contains("messages")) {
            return null;
        }
        return config.getSection("messages");
    }

    public boolean injectTranslations() {
        return flag("inject-translations", true);
    }

    public boolean interceptHardcoded() {
        return flag("intercept-hardcoded", true);
    }

    public boolean restoreOnDisable() {
        return flag("restore-on-disable", true);
    }

    public boolean metricsEnabled() {
        return flag("metrics", true);
    }

    public boolean debug() {
        return flag("debug", false);
    }

    /** @return how many entries a single {@code /bmsgs list} page shows */
    public int listPageSize() {
        // Never below 1, so the page count division in the list command cannot divide by zero.
        // Configured values of 0 or less become 1.
        return config == null ? 10 : Math.max(1, config.getInt("settings.list-page-size", 10));
    }

    private boolean flag(final String key, final boolean fallback) {
        // All flags live under settings, and before the first successful load the fallback
        // applies.
        return config == null ? fallback : config.getBoolean("settings." + key, fallback);
    }

    /**
     * Reads a plugin message from the config, the prefix is prepended automatically.
     *
     * @param key the key below {@code plugin} (for example {@code reloaded})
     * @return the prefixed message with its colour codes not yet translated
     */
    public String pluginMessage(final String key) {
        if (config == null) {
            // Before any load no prefix is available, so the bare key is shown with a marker.
            return "&c[?] " + key;
        }
        final String prefix = config.getString("plugin.prefix", "&8[&6BungeeMessages&8] &r");
        final String message = config.getString("plugin." + key, "&c[?] " + key);
        return prefix + message;
    }
}
