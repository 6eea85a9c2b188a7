package de.garberel.bungeeMessages.message;

import de.garberel.bungeeMessages.config.PluginConfig;
import de.garberel.bungeeMessages.util.Text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

/**
 * Holds all configured messages in a single map and knows how to (re)load them.
 */
public final class MessageStore {

    private final Logger logger;
    private final Map<String, String> messages = new LinkedHashMap<>();

    public MessageStore(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Rebuilds the store from {@code config.yml}. Keys that are missing from the
     * file are skipped and keep BungeeCord's default.
     */
    public void reload(final PluginConfig config) {
        // Cleared first so keys removed from config.yml disappear. With no section at all the
        // store stays empty, and a later inject reverts every key to the default.
        messages.clear();

        Configuration section = config.messages();
        if (section == null) {
            logger.warning("No 'messages' section found in config.yml!");
            return;
        }

        int missing = 0;
        for (String key : MessageKeys.all()) {
            // A null default tells a missing key apart from one set to an empty string. The empty
            // string is stored and used as the message.
            String raw = section.getString(key, null);
            if (raw == null) {
                missing++;
                continue;
            }
            // Values are stored already colorized, so get() never returns the raw config text.
            messages.put(key, Text.colorize(raw));
        }

        if (missing > 0 && config.debug()) {
            logger.info("[debug] " + missing + " message key(s) are not set and keep BungeeCord's default.");
        }
    }

    /** @return the configured message for {@code key}, or {@code null} if not set. */
    public String get(final String key) {
        return messages.get(key);
    }

    public boolean has(final String key) {
        return messages.containsKey(key);
    }

    public int size() {
        return messages.size();
    }

    /** Unmodifiable view of the currently loaded messages. */
    public Map<String, String> asMap() {
        // A live view, not a copy: it reflects later reloads and clears.
        return Collections.unmodifiableMap(messages);
    }

    public void clear() {
        messages.clear();
    }
}
