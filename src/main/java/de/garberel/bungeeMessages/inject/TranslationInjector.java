package de.garberel.bungeeMessages.inject;

import de.garberel.bungeeMessages.message.MessageKeys;
import de.garberel.bungeeMessages.message.MessageStore;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

/**
 * Replaces BungeeCord's internal language bundle with configured strings.
 *
 * <p><b>How it works.</b> The proxy keeps its translations in a field named
 * {@code messageFormats}: a {@code Map<String, MessageFormat>}. This class swaps
 * that map for a new one that contains our configured strings for the keys in
 * {@link MessageKeys#TRANSLATIONS}.</p>
 *
 * <ul>
 *     <li>The field is looked up <em>by name</em> on the proxy class and its
 *         superclasses.</li>
 *     <li>If the field cannot be found, an error is logged and the injection is
 *         skipped.</li>
 * </ul>
 *
 * <h2>Format codes</h2>
 * <p>Messages are Java {@link MessageFormat} strings ({@code {0}}, {@code {1}} …).
 * Two pitfalls are handled here:</p>
 * <ul>
 *     <li><b>Apostrophes</b> must be doubled ({@code ''}) or the {@code {0}}
 *         directly behind them disappears. We do that for every configured value.</li>
 *     <li><b>Literal braces</b> in user text would break MessageFormat. Such
 *         messages are left at BungeeCord's default (logged).</li>
 * </ul>
 */
public final class TranslationInjector {

    private static final String FIELD_NAME = "messageFormats";

    private final ProxyServer proxy;
    private final Logger logger;

    /** The bundle as BungeeCord built it – kept so it can be restored. */
    private Map<String, MessageFormat> original;

    /** How many keys are currently overridden. */
    private int injectedCount;

    public TranslationInjector(final ProxyServer proxy, final Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
    }

    /**
     * Swaps in the configured translations. Safe to call on reload: each call
     * rebuilds the override map from {@link #original}, so removing a message
     * from the config reverts that key to BungeeCord's default as well.
     *
     * @return {@code true} if the swap worked, {@code false} if it had to be skipped
     */
    public boolean inject(final MessageStore store) {
        try {
            Field field = findField(proxy.getClass());
            if (field == null) {
                logger.severe("Field '" + FIELD_NAME + "' not found — incompatible BungeeCord version?");
                return false;
            }
            field.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String, MessageFormat> current = (Map<String, MessageFormat>) field.get(proxy);
            // The snapshot is taken only on the first inject. Later calls must not take it again,
            // or the previous replacement map would become the new "original".
            if (original == null) {
                // Copy, so later reloads can rebuild from a clean snapshot.
                original = (current == null) ? new HashMap<>() : new HashMap<>(current);
            }

            // Building each time from the snapshot means keys with no config value, and rejected
            // ones, keep BungeeCord's text. A key removed from the config also reverts on reload.
            Map<String, MessageFormat> replacement = new HashMap<>(original);

            int converted = 0;
            int skipped = 0;
            for (String key : MessageKeys.TRANSLATIONS) {
                String raw = store.get(key);
                // Not configured: the key keeps whatever the snapshot holds for it, or stays
                // absent if the snapshot lacks it.
                if (raw == null) {
                    continue;
                }
                try {
                    // Escape every apostrophe so it renders as a literal one and
                    // does not swallow a following placeholder.
                    replacement.put(key, new MessageFormat(raw.replace("'", "''")));
                    converted++;
                } catch (IllegalArgumentException e) {
                    // Typically a literal '{' in the configured text; keep BungeeCord's default.
                    skipped++;
                    logger.warning("Message '" + key + "' has a brace that is not a placeholder "
                            + "and was left at the BungeeCord default: " + e.getMessage());
                }
            }

            // The proxy's field gets a whole new map, so the snapshot itself is never mutated.
            field.set(proxy, replacement);
            // Counts only keys that parsed; rejected and unset keys are excluded.
            injectedCount = converted;

            logger.info("Injected " + converted + " of " + MessageKeys.TRANSLATIONS.size()
                    + " translation keys" + (skipped > 0 ? " (" + skipped + " rejected)." : "."));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.SEVERE, "Injection failed", e);
            return false;
        }
    }

    /**
     * Puts BungeeCord's original bundle back.
     */
    public void restore() {
        // Nothing captured yet or already restored: a no-op, so repeated calls are harmless.
        if (original == null) {
            return;
        }
        try {
            Field field = findField(proxy.getClass());
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            // A fresh copy, so the proxy never holds the snapshot instance itself.
            field.set(proxy, new HashMap<>(original));
            logger.info("Restored BungeeCord's original messages.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not restore the original messages", e);
        } finally {
            // State is reset even if the write failed. The next inject then snapshots whatever the
            // field holds at that time.
            original = null;
            injectedCount = 0;
        }
    }

    /**
     * Resolves the field on the given class (or one of its superclasses) by
     * name. Returns {@code null} instead of throwing, so the caller can degrade
     * gracefully.
     */
    private static Field findField(final Class<?> type) {
        Class<?> current = type;
        // Walks up to Object. The first class that declares the name wins, so a subclass field
        // shadows one higher up.
        while (current != null) {
            try {
                return current.getDeclaredField(FIELD_NAME);
            } catch (NoSuchFieldException ignored) {
                // Not here – try the superclass.
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /** Number of translation keys currently overridden. */
    public int getInjectedCount() {
        return injectedCount;
    }

    public boolean isActive() {
        return original != null;
    }
}
