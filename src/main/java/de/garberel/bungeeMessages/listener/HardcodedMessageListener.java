package de.garberel.bungeeMessages.listener;

import de.garberel.bungeeMessages.config.PluginConfig;
import de.garberel.bungeeMessages.message.MessageKeys;
import de.garberel.bungeeMessages.message.MessageStore;
import de.garberel.bungeeMessages.util.Text;

import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Replaces BungeeCord's hardcoded disconnect messages with configured ones.
 *
 * <p>These messages are not in the language bundle, so they are rewritten at the
 * {@link ServerKickEvent} or cancelled {@link LoginEvent} they surface in.</p>
 *
 * <p>We compare by <em>substring</em> rather than by equality, so messages with
 * extra text around the known marker are still matched.</p>
 */
public final class HardcodedMessageListener implements Listener {

    private final PluginConfig config;
    private final MessageStore store;
    private final Logger logger;

    public HardcodedMessageListener(final PluginConfig config,
            final MessageStore store, final Logger logger) {
        this.config = config;
        this.store = store;
        this.logger = logger;
    }

    /**
     * HIGHEST handlers run after lower priorities, so this reason replaces ones set by listeners
     * at lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerKick(final ServerKickEvent event) {
        if (!config.interceptHardcoded()) {
            return;
        }

        String replacement = findReplacement(event.getReason());
        if (replacement != null) {
            event.setReason(Text.component(replacement));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(final LoginEvent event) {
        // Only a cancelled login carries a disconnect reason, so uncancelled logins are left
        // alone.
        if (!config.interceptHardcoded() || !event.isCancelled()) {
            return;
        }

        String replacement = findReplacement(event.getReason());
        if (replacement != null) {
            event.setReason(Text.component(replacement));
        }
    }

    /**
     * Returns the configured replacement, or {@code null} if nothing should change.
     * Unset replacements count as "change nothing".
     */
    private String findReplacement(final BaseComponent reason) {
        if (reason == null) {
            return null;
        }

        // Markers are matched against this plain text with a case-sensitive contains. The
        // component's formatting plays no part.
        String text = Text.plain(reason);
        for (Map.Entry<String, String> entry : MessageKeys.HARDCODED.entrySet()) {
            if (!text.contains(entry.getKey())) {
                continue;
            }

            String replacement = store.get(entry.getValue());
            if (config.debug()) {
                logger.info("[debug] Matched hardcoded message '" + entry.getKey()
                        + "' -> " + (replacement == null ? "no replacement configured"
                                : entry.getValue()));
            }
            // The first matching marker decides, even when its replacement is unset. Later markers
            // are then never tried, and the reason stays as it was.
            return replacement;
        }
        return null;
    }
}
