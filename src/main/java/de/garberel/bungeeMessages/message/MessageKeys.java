package de.garberel.bungeeMessages.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of message keys this plugin understands.
 *
 * <p>Keeping the list in one place keeps the {@code messages:} section of
 * {@code config.yml} and the components that read it in sync.</p>
 */
public final class MessageKeys {

    /**
     * BungeeCord translation keys that can be overridden from the config.
     */
    public static final List<String> TRANSLATIONS = Collections.unmodifiableList(Arrays.asList(
            "alert",
            "already_connected",
            "already_connected_proxy",
            "already_connecting",
            "command_list",
            "connect_kick",
            "current_server",
            "fallback_kick",
            "fallback_lobby",
            "lost_connection",
            "mojang_fail",
            "no_permission",
            "no_server",
            "no_server_permission",
            "outdated_client",
            "outdated_server",
            "proxy_full",
            "restart",
            "server_list",
            "server_went_down",
            "total_players",
            "name_invalid",
            "ping_cannot_connect",
            "offline_mode_player",
            "secure_profile_required",
            "secure_profile_expired",
            "secure_profile_invalid",
            "message_needed",
            "error_occurred_player",
            "error_occurred_console",
            "click_to_connect",
            "username_needed",
            "user_not_online",
            "user_online_at",
            "send_cmd_usage",
            "player_only",
            "you_got_summoned",
            "command_perms_groups",
            "command_perms_permission",
            "command_ip",
            "illegal_chat_characters",
            "kick_message",
            "reject_transfer",
            "packet_limit_kick"
    ));

    /**
     * Hardcoded (non translated) disconnect messages. These are intercepted via
     * events instead of being injected.
     *
     * <p>Maps an <em>English marker</em> to the config key of the replacement.
     * Markers are checked in insertion order.</p>
     */
    public static final Map<String, String> HARDCODED;

    static {
        // Insertion order is the matching order in HardcodedMessageListener. A marker that
        // contains another marker must be put before it, or it can never match.
        Map<String, String> hardcoded = new LinkedHashMap<>();
        // Values keep the "hardcoded_" prefix so they cannot collide with a TRANSLATIONS key.
        // Otherwise all() would list that key twice.
        hardcoded.put("Unexpected disconnect during server login", "hardcoded_unexpected_login_disconnect");
        hardcoded.put("Unexpected packet received during server login", "hardcoded_unexpected_login_packet");
        hardcoded.put("Login timed out", "hardcoded_login_timed_out");
        // Matching is case-sensitive, so this does not match "Login timed out", whose "t" is lower
        // case.
        hardcoded.put("Timed out", "hardcoded_timed_out");
        hardcoded.put("Internal Exception", "hardcoded_internal_exception");
        hardcoded.put("You are already connected", "hardcoded_already_connected");
        // Unmodifiable, so the matching order cannot change at runtime.
        HARDCODED = Collections.unmodifiableMap(hardcoded);
    }

    /** Every key that {@code config.yml} may define, in display order. */
    public static List<String> all() {
        // A new list on every call: translation keys first, then the hardcoded replacement keys. A
        // key not in either list is never read from config.yml.
        List<String> keys = new ArrayList<>(TRANSLATIONS);
        keys.addAll(HARDCODED.values());
        return keys;
    }

    /**
     * Not instantiable; holds constants only.
     */
    private MessageKeys() {
        // Constants only.
    }
}
