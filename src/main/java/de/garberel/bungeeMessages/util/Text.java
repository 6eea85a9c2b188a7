package de.garberel.bungeeMessages.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Turns the config's {@code &} colour-coded texts into chat components and back.
 */
public final class Text {

    /**
     * Translates {@code &} colour codes into the {@code §} codes of the chat.
     *
     * @param text the text with {@code &} colour codes
     * @return the text with {@code §} colour codes
     */
    public static String colorize(final String text) {
        // Only an & followed by a colour or format code character is changed; any other & stays as
        // typed.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** @return the colour-coded {@code text} as chat components, ready to be sent */
    public static BaseComponent[] components(final String text) {
        return TextComponent.fromLegacyText(colorize(text));
    }

    /** @return the colour-coded {@code text} as one chat component */
    public static BaseComponent component(final String text) {
        // Colouring first matters, as fromLegacy reads § codes, not & ones.
        return TextComponent.fromLegacy(colorize(text));
    }

    /** @return the text of {@code component} without its colours and formatting */
    public static String plain(final BaseComponent component) {
        return component.toPlainText();
    }

    private Text() {
        // Helpers only.
    }
}
