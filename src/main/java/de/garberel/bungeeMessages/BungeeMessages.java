package de.garberel.bungeeMessages;

import de.garberel.bungeeMessages.command.BmsgCommand;
import de.garberel.bungeeMessages.config.PluginConfig;
import de.garberel.bungeeMessages.inject.TranslationInjector;
import de.garberel.bungeeMessages.listener.HardcodedMessageListener;
import de.garberel.bungeeMessages.message.MessageKeys;
import de.garberel.bungeeMessages.message.MessageStore;

import net.md_5.bungee.api.plugin.Plugin;

import org.bstats.bungeecord.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

/**
 * BungeeMessages - customize BungeeCord chat messages via config.
 *
 * <p>Two ways messages get replaced:
 * <ol>
 *   <li><b>Native translations</b>: the configured messages are injected into the
 *       proxy's translations, so translatable messages render the configured text.</li>
 *   <li><b>Hardcoded messages</b>: strings that are not translatable are replaced
 *       in a listener.</li>
 * </ol>
 */
public final class BungeeMessages extends Plugin {

    /** Plugin ID on bStats. */
    private static final int BSTATS_ID = 33630;

    private PluginConfig config;
    private MessageStore store;
    private TranslationInjector injector;
    private Metrics metrics;

    @Override
    public void onEnable() {
        // The three helpers are created before the config is loaded, so onDisable finds them
        // non-null even when activation stops below.
        this.config = new PluginConfig(this);
        this.store = new MessageStore(getLogger());
        this.injector = new TranslationInjector(getProxy(), getLogger());

        // On a failed load nothing is registered (no listener, no command, no metrics), so the
        // plugin stays inert until the next enable.
        if (!config.load()) {
            getLogger().severe("Failed to load config — plugin will not activate.");
            return;
        }

        store.reload(config);
        if (config.injectTranslations()) {
            injector.inject(store);
        } else {
            getLogger().info("Translation injection is disabled in the config.");
        }

        getProxy().getPluginManager().registerListener(this, new HardcodedMessageListener(config, store, getLogger()));
        getProxy().getPluginManager().registerCommand(this, new BmsgCommand(this));
        setupMetrics();

        getLogger().info("BungeeMessages v" + getDescription().getVersion()
                + " enabled | " + store.size() + " messages loaded.");
    }

    @Override
    public void onDisable() {
        // A missing config counts as permission to restore. After a failed first load the flag
        // reads its fallback of true, so restore still runs.
        if (injector != null && (config == null || config.restoreOnDisable())) {
            injector.restore();
        }
        if (metrics != null) {
            metrics.shutdown();
        }
        if (store != null) {
            store.clear();
        }
    }

    /**
     * Reloads the configuration without restarting the proxy.
     *
     * <p>Triggered by the {@code /bmsgs reload} command.
     *
     * @return {@code true} when the config was reloaded successfully
     */
    public boolean reload() {
        // A failed reload returns before touching the store or the injector, so the previously
        // loaded messages stay active.
        if (!config.load()) {
            return false;
        }
        store.reload(config);
        if (config.injectTranslations()) {
            injector.inject(store);
        } else {
            // Turning injection off in the config reverts translations injected earlier, whereas
            // onEnable only logs in this case.
            injector.restore();
        }
        return true;
    }

    /**
     * Starts the bStats metrics.
     *
     * <p>Registered charts:
     * <ul>
     *   <li>{@code configured_messages} - how many message keys were loaded on this instance</li>
     *   <li>{@code injection_enabled} - whether translation injection is active</li>
     *   <li>{@code hardcoded_interception} - whether hard-coded messages are replaced</li>
     *   <li>{@code customized_share} - how many percent of the known message keys this instance customizes</li>
     * </ul>
     */
    private void setupMetrics() {
        if (!config.metricsEnabled()) {
            getLogger().info("Metrics are disabled in the config.");
            return;
        }
        this.metrics = new Metrics(this, BSTATS_ID);
        // The chart suppliers are evaluated at each metrics submission, so they reflect later
        // reloads.
        this.metrics.addCustomChart(new SingleLineChart("configured_messages", () -> store.size()));
        this.metrics.addCustomChart(new SimplePie("injection_enabled", () -> String.valueOf(config.injectTranslations())));
        this.metrics.addCustomChart(new SimplePie("hardcoded_interception", () -> String.valueOf(config.interceptHardcoded())));
        this.metrics.addCustomChart(new SimplePie("customized_share", this::customizedShare));
    }

    /**
     * Buckets how many percent of the known message keys this instance customizes.
     *
     * @return the share bucket or {@code unknown} when no key is registered
     */
    private String customizedShare() {
        final int total = MessageKeys.all().size();
        if (total == 0) {
            return "unknown";
        }
        // Integer division floors the share. For example, 37 of 50 keys gives 74 and lands in
        // 50-74%. A store holding more keys than MessageKeys lists gives over 100 and reports all.
        final int percent = store.size() * 100 / total;
        if (percent >= 100) {
            return "all";
        }
        if (percent >= 75) {
            return "75-99%";
        }
        if (percent >= 50) {
            return "50-74%";
        }
        if (percent >= 25) {
            return "25-49%";
        }
        return "under 25%";
    }

    public PluginConfig getPluginConfig() {
        return config;
    }

    public MessageStore getMessageStore() {
        return store;
    }

    public TranslationInjector getInjector() {
        return injector;
    }
}
