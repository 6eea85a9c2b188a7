/*
 * Each test copies the plug-in jar named by the system property plugin.jar into a fresh plugins
 * folder, optionally writes BungeeMessages/config.yml there, and starts a StandInProxy on it. Log
 * records are collected as "LEVEL message" strings. Commands go through the real PluginManager as
 * a reflective CommandSender that holds only the listed permissions and collects its replies as
 * plain text. Events are fired through callEvent and their reasons are read back. start must run
 * before any other helper, since proxy stays null until then.
 */
package de.garberel.bungeeMessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.bungeeMessages.stub.StandInProxy;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ServerKickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of the plug-in through its shaded jar, loaded by the real
 * {@code PluginManager} in the stand-in proxy, as BungeeCord loads it.
 */
class BungeeMessagesIT {

    private static final String ADMIN = "bungeemessages.admin";
    /**
     * The proxy's own current_server format filled with lobby. Seeing it means the plug-in's text
     * is not injected.
     */
    private static final String PROXY_CURRENT_SERVER = "Your server: lobby";

    /**
     * JUnit gives every test a new empty folder, so no config from another test is left behind.
     */
    @TempDir
    Path plugins;

    /**
     * Filled by the handler that start attaches before the proxy enables the plug-in, so messages
     * logged at enable time are included.
     */
    private final List<String> log = new ArrayList<>();
    private StandInProxy proxy;

    @Test
    void startWritesTheConfigAndAnswersInfo() throws IOException {
        // With no file written, the plug-in saves its default config, which these assertions
        // expect to hold version 2 and two messages.
        start(null);
        assertTrue(Files.readString(config()).contains("config-version: 2"));
        assertTrue(log.contains("INFO [BungeeMessages] BungeeMessages v1.0.0 enabled | 2 messages loaded."), log::toString);
        assertEquals(List.of("BungeeMessages v1.0.0", "Messages loaded: 2", "Translations injected: 1"),
                run("bmsgs info", ADMIN));
    }

    @Test
    void unreadableConfigLeavesThePluginInactive() throws IOException {
        // The unclosed flow sequence cannot be parsed. dispatchCommand returning false shows the
        // bmsgs command was never registered.
        start("messages: [");
        assertTrue(log.contains("SEVERE [BungeeMessages] Failed to load config — plugin will not activate."), log::toString);
        assertFalse(proxy.getPluginManager().dispatchCommand(proxy.getConsole(), "bmsgs info"));
    }

    @Test
    void startAddsMissingOptionsAndKeepsUserValues() throws IOException {
        // The saved file keeps the user's page size of 3, gains the missing options and message,
        // and the warning names both versions.
        start("config-version: 1\nsettings:\n  list-page-size: 3\n");
        final String saved = Files.readString(config());
        assertTrue(saved.contains("list-page-size: 3") && saved.contains("inject-translations: true")
                && saved.contains("current_server:"), saved);
        assertTrue(log.stream().anyMatch(line -> line.startsWith(
                "WARNING [BungeeMessages] config.yml was written for version 1 (current: 2)")), log::toString);
    }

    @Test
    void injectsOnlyTheConfiguredTranslationsThatParse() throws IOException {
        // "Full {" is not a valid MessageFormat pattern, so proxy_full keeps the proxy's text. The
        // unconfigured lost_connection is untouched too.
        start("messages:\n  current_server: \"You're on {0}\"\n  proxy_full: \"Full {\"\n");
        assertEquals("You're on lobby", proxy.getTranslation("current_server", "lobby"));
        assertEquals("No more players fit on this proxy.", proxy.getTranslation("proxy_full"));
        assertEquals("The proxy lost the connection to you.", proxy.getTranslation("lost_connection"));
        assertTrue(log.contains("INFO [BungeeMessages] Injected 1 of 44 translation keys (1 rejected)."), log::toString);
    }

    @Test
    void switchedOffInjectionAndMetricsStartNeither() throws IOException {
        start("settings:\n  inject-translations: false\n  metrics: false\n");
        assertEquals(PROXY_CURRENT_SERVER, proxy.getTranslation("current_server", "lobby"));
        assertTrue(log.contains("INFO [BungeeMessages] Metrics are disabled in the config."), log::toString);
    }

    @Test
    void replacesHardcodedDisconnectMessagesWithConfiguredText() throws IOException {
        // debug: true makes the plug-in log each match, which the assertion below looks for.
        start("settings:\n  debug: true\n");
        final String configured = "Your connection timed out, please join again.";
        assertEquals(configured, kick("Timed out"));
        // A login reason is replaced only on a cancelled event. "Read Timed out" is replaced too,
        // so the match is not an exact comparison with "Timed out".
        assertEquals(configured, login("Read Timed out", true));
        assertEquals("Timed out", login("Timed out", false));
        assertEquals("Internal Exception: closed", login("Internal Exception: closed", true));
        assertTrue(log.contains("INFO [BungeeMessages] [debug] Matched hardcoded message 'Timed out' -> hardcoded_timed_out"),
                log::toString);

        // After the option is switched off and the config reloaded, kick reasons pass through
        // unchanged.
        edit("intercept-hardcoded: true", "intercept-hardcoded: false");
        run("bmsgs reload", ADMIN);
        assertEquals("Timed out", kick("Timed out"));
    }

    @Test
    void reloadAppliesTheEditedFileOrKeepsTheOldState() throws IOException {
        start(null);
        // The default text carries colour codes, so they are stripped before comparing.
        edit("playing on &e{0}", "now on {0}");
        assertEquals(List.of("[BungeeMessages] The config was reloaded."), run("bmsgs reload", ADMIN));
        assertEquals("You are now on lobby.", ChatColor.stripColor(proxy.getTranslation("current_server", "lobby")));

        edit("inject-translations: true", "inject-translations: false");
        run("bmsgs reload", ADMIN);
        assertEquals(PROXY_CURRENT_SERVER, proxy.getTranslation("current_server", "lobby"));

        // A broken file makes reload fail. get then still shows the text from the last good
        // reload, with its {0} placeholder as stored.
        Files.writeString(config(), "messages: [");
        assertEquals(List.of("[BungeeMessages] The config could not be reloaded, see the console."),
                run("bmsgs reload", ADMIN));
        assertEquals(List.of("> current_server -> You are now on {0}."), run("bmsgs get current_server", ADMIN));
    }

    @Test
    void answersListGetUsageAndPermissions() throws IOException {
        // A page size of 1 with two messages gives two pages. The page "x" is not a number and
        // shows page 1, while page 9 is past the end and shows page 2/2.
        start("settings:\n  list-page-size: 1\n");
        final String[] reader = {"bungeemessages.use", "bungeemessages.list"};
        assertEquals(List.of("Messages (2) - page 1/2", "> current_server -> You are playing on {0}.",
                "Next: /bmsgs list 2"), run("bmsgs list x", reader));
        assertEquals(List.of("Messages (2) - page 2/2",
                "> hardcoded_timed_out -> Your connection timed out, please join again."), run("bmsgs list 9", reader));
        assertEquals(List.of("No message configured for key nope."), run("bmsgs get nope", reader));
        assertEquals(List.of("Usage: /bmsgs get <key>"), run("bmsgs get", reader));

        final List<String> usage = List.of("[BungeeMessages] Usage: /bmsgs <reload|info|list [page]|get <key>|help>");
        // The bm and bmessages aliases, run bare or with help, answer with the usage line.
        assertEquals(usage, run("bm", reader));
        assertEquals(usage, run("bmessages help", reader));
        final List<String> refused = List.of("[BungeeMessages] You may not use this command.");
        // Holding only bungeemessages.info is not enough for info, and reader lacks the permission
        // for reload.
        assertEquals(refused, run("bmsgs info", "bungeemessages.info"));
        assertEquals(refused, run("bmsgs reload", reader));
    }

    @Test
    void completesSubcommandsAndKeysByPrefix() throws IOException {
        start(null);
        // An empty argument lists the five subcommands in this order. Prefixes match
        // case-insensitively, and get completes configured keys.
        assertEquals(List.of("reload", "info", "list", "get", "help"), complete("bmsgs ", ADMIN));
        assertEquals(List.of("reload"), complete("bmsgs RE", ADMIN));
        assertEquals(List.of("current_server"), complete("bmsgs get cu", ADMIN));
        assertEquals(List.of(), complete("bmsgs ", "bungeemessages.info"));
    }

    @Test
    void disableRestoresTheProxysMessages() throws IOException {
        start(null);
        // stop calls onDisable on each plug-in, after which the proxy's own format is back.
        proxy.stop();
        assertEquals(PROXY_CURRENT_SERVER, proxy.getTranslation("current_server", "lobby"));
    }

    /** Starts the proxy on the plug-in jar and, unless {@code null}, the given {@code config.yml}. */
    private void start(final String config) throws IOException {
        // Files.copy without REPLACE_EXISTING throws if the jar is already there, so start can run
        // only once per test.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), plugins.resolve("BungeeMessages.jar"));
        if (config != null) {
            // The plug-in's data folder does not exist yet in a fresh temporary folder.
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        proxy = new StandInProxy(plugins.toFile());
        proxy.getLogger().addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // formatMessage fills in the record's parameters without the date and source
                // header that SimpleFormatter.format adds.
                log.add(record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        proxy.start();
    }

    private Path config() {
        return plugins.resolve("BungeeMessages/config.yml");
    }

    private void edit(final String from, final String to) throws IOException {
        // Replaces every occurrence. If from is absent, the file is written back unchanged and the
        // test keeps the old value.
        Files.writeString(config(), Files.readString(config()).replace(from, to));
    }

    /** Runs a command line as a sender with the given permissions and returns the lines it was sent. */
    private List<String> run(final String line, final String... permissions) {
        final List<String> replies = new ArrayList<>();
        // The result of dispatchCommand is ignored, so an unknown command simply yields an empty
        // list.
        proxy.getPluginManager().dispatchCommand(sender(replies, permissions), line);
        return replies;
    }

    private List<String> complete(final String line, final String... permissions) {
        final List<String> completions = new ArrayList<>();
        // With a result list given, the manager collects the command's tab completions into it
        // instead of running the command.
        proxy.getPluginManager().dispatchCommand(sender(new ArrayList<>(), permissions), line, completions);
        return completions;
    }

    private CommandSender sender(final List<String> replies, final String... permissions) {
        return (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CommandSender.class}, (self, method, args) -> switch (method.getName()) {
                    case "hasPermission" -> List.of(permissions).contains(args[0]);
                    case "sendMessage" -> {
                        // Each call of the array form of sendMessage becomes one plain-text entry
                        // in replies.
                        replies.add(BaseComponent.toPlainText((BaseComponent[]) args[0]));
                        yield null;
                    }
                    default -> "tester";
                });
    }

    private String kick(final String reason) {
        // Player and server are null because only the reason is used. callEvent returns the same
        // event after the listeners have run, so a replaced reason shows here.
        return proxy.getPluginManager().callEvent(new ServerKickEvent(null, null, TextComponent.fromLegacy(reason),
                null, ServerKickEvent.State.CONNECTED)).getReason().toPlainText();
    }

    private String login(final String reason, final boolean cancelled) {
        // The done-callback does nothing, because the reason is read only after callEvent returns.
        final LoginEvent event = new LoginEvent(null, (result, error) -> { });
        event.setCancelled(cancelled);
        event.setReason(TextComponent.fromLegacy(reason));
        return proxy.getPluginManager().callEvent(event).getReason().toPlainText();
    }
}
