package de.garberel.bungeeMessages.command;

import de.garberel.bungeeMessages.BungeeMessages;
import de.garberel.bungeeMessages.config.PluginConfig;
import de.garberel.bungeeMessages.message.MessageStore;
import de.garberel.bungeeMessages.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * The {@code /bmsgs} admin command (aliases: {@code /bmessages}, {@code /bm}).
 *
 * <ul>
 *   <li>{@code reload} - reloads the config without a restart</li>
 *   <li>{@code info} - shows the plugin version and the loaded message count</li>
 *   <li>{@code list [page]} - shows the loaded message keys and their content, page by page</li>
 *   <li>{@code get <key>} - shows the content of one single message key</li>
 * </ul>
 *
 * <p>The plugin messages (usage, permission, reload and info texts) are read from the
 * {@code plugin.*} section of the config.
 *
 * <p>Every subcommand requires its own permission, the permission {@code bungeemessages.admin} unlocks everything:
 * {@code bungeemessages.reload}, {@code bungeemessages.info},
 * {@code bungeemessages.list}. The basic permission {@code bungeemessages.use} is
 * required for the command itself.
 */
public final class BmsgCommand extends Command implements TabExecutor {

    private static final String ADMIN_PERMISSION = "bungeemessages.admin";
    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(
            Arrays.asList("reload", "info", "list", "get", "help"));

    private final BungeeMessages plugin;

    public BmsgCommand(final BungeeMessages plugin) {
        // No permission is passed to BungeeCord, so every sender reaches execute and hasPermission
        // decides. This lets the admin node alone unlock everything.
        super("bmsgs", null, "bmessages", "bm");
        this.plugin = plugin;
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        if (!hasPermission(sender, "use")) {
            sender.sendMessage(Text.components(config().pluginMessage("no_permission")));
            return;
        }
        if (args.length == 0) {
            sendUsage(sender);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload":
                reload(sender);
                break;
            case "info":
                info(sender);
                break;
            case "list":
                // Without a page argument the first page is shown.
                list(sender, args.length > 1 ? args[1] : "1");
                break;
            case "get":
                get(sender, args.length > 1 ? args[1] : null);
                break;
            case "help":
            // Unknown subcommands fall through to the usage text, like help.
            default:
                sendUsage(sender);
                break;
        }
    }

    /**
     * Reloads the config.
     *
     * <p>Needs the permission {@code bungeemessages.reload}.
     *
     * @param sender the {@code CommandSender} who wants to reload the config
     */
    private void reload(final CommandSender sender) {
        if (!hasPermission(sender, "reload")) {
            sender.sendMessage(Text.components(config().pluginMessage("no_permission")));
            return;
        }
        if (plugin.reload()) {
            sender.sendMessage(Text.components(config().pluginMessage("reloaded")));
            plugin.getLogger().info(sender.getName() + " reloaded the config.");
        } else {
            sender.sendMessage(Text.components(config().pluginMessage("reload_failed")));
        }
    }

    /**
     * Shows the plugin version and the loaded message count.
     *
     * <p>Needs the permission {@code bungeemessages.info}.
     *
     * @param sender the {@code CommandSender} who wants to see the information
     */
    private void info(final CommandSender sender) {
        if (!hasPermission(sender, "info")) {
            sender.sendMessage(Text.components(config().pluginMessage("no_permission")));
            return;
        }
        // Placeholder {2} (injected translation count) is filled in too, though the fallback text
        // only uses {0} and {1}.
        final String raw = config().raw().getString("plugin.info",
                "&6BungeeMessages &7v{0} | Messages: &a{1}");
        // String.replace is literal, so braces in the template need no escaping.
        final String message = raw
                .replace("{0}", plugin.getDescription().getVersion())
                .replace("{1}", String.valueOf(store().size()))
                .replace("{2}", String.valueOf(plugin.getInjector().getInjectedCount()));
        // Colours are translated before splitting, so a configured message may span several lines.
        // Blank lines are dropped rather than sent as empty chat lines.
        for (final String line : Text.colorize(message).split("\n")) {
            if (!line.trim().isEmpty()) {
                sender.sendMessage(Text.components(line));
            }
        }
    }

    /**
     * Shows the loaded message keys including their content, page by page.
     *
     * <p>Needs the permission {@code bungeemessages.list}.
     *
     * @param sender the {@code CommandSender} who wants to see the list
     * @param pageArg the page argument (1, 2, ...), non-numeric values become page 1
     */
    private void list(final CommandSender sender, final String pageArg) {
        if (!hasPermission(sender, "list")) {
            sender.sendMessage(Text.components(config().pluginMessage("no_permission")));
            return;
        }
        // Page contents follow the iteration order of the store's map, so a given page shows the
        // same keys only while that order stays the same.
        final List<Map.Entry<String, String>> entries = new ArrayList<>(store().asMap().entrySet());
        if (entries.isEmpty()) {
            sender.sendMessage(Text.components("&cNo messages are loaded."));
            return;
        }

        final int pageSize = config().listPageSize();
        // Ceiling division: 23 entries with a page size of 10 give 3 pages. listPageSize never
        // returns below 1 and entries is non-empty here, so pages is at least 1.
        final int pages = (entries.size() + pageSize - 1) / pageSize;
        // Out-of-range requests are pulled to the nearest page: 0 or negative shows page 1, and 99
        // shows the last page.
        final int page = clamp(parsePage(pageArg), 1, pages);
        // For page 3 of 23 entries with size 10 this gives from 20 and to 23.
        final int from = (page - 1) * pageSize;
        final int to = Math.min(from + pageSize, entries.size());

        sender.sendMessage(Text.components("&6Messages &8(&e" + entries.size()
                + "&8) &7- page &e" + page + "&7/&e" + pages));
        for (final Map.Entry<String, String> entry : entries.subList(from, to)) {
            sender.sendMessage(Text.components("&8> &e" + entry.getKey()
                    + " &8-> &r" + entry.getValue()));
        }
        if (page < pages) {
            sender.sendMessage(Text.components("&7Next: &e/bmsgs list " + (page + 1)));
        }
    }

    /**
     * Shows the loaded content of a single message key.
     *
     * <p>Needs the permission {@code bungeemessages.list}.
     *
     * @param sender the {@code CommandSender} who wants to get the key
     * @param key the message key
     */
    private void get(final CommandSender sender, final String key) {
        // Looking up a single key uses the same list permission as the full listing.
        if (!hasPermission(sender, "list")) {
            sender.sendMessage(Text.components(config().pluginMessage("no_permission")));
            return;
        }
        if (key == null) {
            sender.sendMessage(Text.components("&cUsage: /bmsgs get <key>"));
            return;
        }
        final String value = store().get(key);
        if (value == null) {
            sender.sendMessage(Text.components("&cNo message configured for key &e" + key + "&c."));
            return;
        }
        sender.sendMessage(Text.components("&8> &e" + key + " &8-> &r" + value));
    }

    private void sendUsage(final CommandSender sender) {
        sender.sendMessage(Text.components(config().pluginMessage("usage")));
    }

    @Override
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] args) {
        if (!hasPermission(sender, "use")) {
            return Collections.emptyList();
        }
        // With no argument typed yet, every subcommand is offered.
        if (args.length <= 1) {
            return startingWith(SUBCOMMANDS, args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("get")) {
            return startingWith(new ArrayList<>(store().asMap().keySet()), args[1]);
        }
        return Collections.emptyList();
    }

    private static List<String> startingWith(final List<String> candidates, final String prefix) {
        // Matching is case-insensitive, but candidates are returned in their original case.
        final String needle = prefix.toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(needle))
                .collect(Collectors.toList());
    }

    private boolean hasPermission(final CommandSender sender, final String node) {
        return sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission("bungeemessages." + node);
    }

    private static int parsePage(final String value) {
        try {
            // Numbers outside the int range also throw NumberFormatException and fall back to page
            // 1.
            return Integer.parseInt(value);
        } catch (final NumberFormatException ignored) {
            return 1;
        }
    }

    private static int clamp(final int value, final int min, final int max) {
        // Assumes min is not above max; otherwise min wins.
        return Math.max(min, Math.min(max, value));
    }

    private PluginConfig config() {
        return plugin.getPluginConfig();
    }

    private MessageStore store() {
        return plugin.getMessageStore();
    }
}
