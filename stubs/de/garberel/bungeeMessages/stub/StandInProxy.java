/*
 * Stand-in for the BungeeCord proxy, the host program that no package registry serves.
 * It is not BungeeCord: it does the host's part for this plug-in and no more. It finds,
 * loads and enables the plug-in jars of a plugins folder through the real PluginManager of
 * bungeecord-api, keeps the proxy's translations in the field messageFormats, and
 * dispatches the lines typed on its console as commands. It runs no network listener.
 */
package de.garberel.bungeeMessages.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * A proxy without players or servers that hosts plug-ins the way BungeeCord does.
 *
 * <p>Run it with the plugins folder as its argument; {@code end} or the end of the input
 * disables the plug-ins and stops it.
 */
public final class StandInProxy extends ProxyServer {

    /** The proxy's translations by key, the field that plug-ins may swap. */
    private Map<String, MessageFormat> messageFormats = new HashMap<>();

    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;

    /** Logs no commands and runs in online mode, as BungeeCord's default config does. */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
                switch (method.getName()) {
                    case "isLogCommands":
                        return false;
                    case "isOnlineMode":
                        return true;
                    default:
                        // Unlike BungeeCord's config, any other setting throws.
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /** The console: it has every permission and prints what it is sent. */
    private final CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CommandSender.class}, (self, method, args) -> {
                switch (method.getName()) {
                    case "getName":
                        return "CONSOLE";
                    case "hasPermission":
                        return true;
                    case "sendMessage":
                    case "sendMessages":
                        System.out.println(args[0] instanceof BaseComponent[]
                                ? BaseComponent.toPlainText((BaseComponent[]) args[0])
                                : args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toPlainText()
                                : args[0] instanceof String[] ? String.join("\n", (String[]) args[0]) : args[0]);
                        return null;
                    case "getGroups":
                    case "getPermissions":
                        return Collections.emptyList();
                    default:
                        return null;
                }
            });

    /**
     * Creates the proxy, makes it the {@code ProxyServer} instance when none is set yet and
     * creates its plug-in manager.
     *
     * @param pluginsFolder the folder the plug-in jars are found in
     */
    public StandInProxy(final File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        messageFormats.put("no_permission", new MessageFormat("You may not run this command."));
        messageFormats.put("current_server", new MessageFormat("Your server: {0}"));
        messageFormats.put("lost_connection", new MessageFormat("The proxy lost the connection to you."));
        messageFormats.put("proxy_full", new MessageFormat("No more players fit on this proxy."));
        if (getInstance() == null) {
            setInstance(this);
        }
        this.pluginManager = new PluginManager(this);
    }

    /**
     * Finds, loads and enables the plug-ins of the plugins folder, as BungeeCord does.
     * bStats is switched off for the folder unless it was set up before: the stand-in
     * sends no statistics.
     */
    public void start() throws IOException {
        final File metrics = new File(pluginsFolder, "bStats/config.yml");
        metrics.getParentFile().mkdirs();
        if (!metrics.exists()) {
            Files.write(metrics.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Disables every plug-in, as the proxy does when it shuts down. */
    @Override
    public void stop() {
        // BungeeCord also unregisters each plug-in's listeners and commands; this only calls
        // onDisable, so they stay registered.
        for (final Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    @Override
    public void stop(final String reason) {
        stop();
    }

    /**
     * Starts the plug-ins of the folder given as the argument ({@code plugins} by default),
     * then runs each line of the standard input as a command of the console.
     */
    public static void main(final String[] args) throws IOException {
        final StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "plugins"));
        proxy.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            if (!line.trim().isEmpty() && !proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line.trim())) {
                System.out.println("Command not found");
            }
        }
        proxy.stop();
    }

    @Override
    public String getTranslation(final String name, final Object... args) {
        final MessageFormat format = messageFormats.get(name);
        return format == null ? "<translation '" + name + "' missing>" : format.format(args);
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "1.21-R0.4";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public int getOnlineCount() {
        return 0;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.emptyList();
    }

    @Override
    public ProxiedPlayer getPlayer(final String name) {
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(final UUID uuid) {
        return null;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(final String partialName) {
        return Collections.emptyList();
    }

    @Override
    public ServerInfo getServerInfo(final String name) {
        return null;
    }

    @Override
    public void broadcast(final String message) {
        // No players to send it to.
    }

    @Override
    public void broadcast(final BaseComponent... message) {
        // No players to send it to.
    }

    @Override
    public void broadcast(final BaseComponent message) {
        // No players to send it to.
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(final ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(final ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd,
            final boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd,
            final boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        // Throws where BungeeCord returns its scheduler, so a plug-in that schedules a task fails
        // here.
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
