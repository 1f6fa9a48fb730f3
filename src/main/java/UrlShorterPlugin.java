/*
 * Sets the plugin up on the proxy: it loads config.yml into public fields, creates one shortener
 * client, then registers the chat listener and the short command, which read those fields and that
 * client back through this object. Loading happens first so the listener and command see the
 * configured key, flag and messages. A config file with an outdated version is moved aside and
 * replaced by the bundled default before its values are read.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class UrlShorterPlugin extends Plugin {

    /**
     * Console prefix; unlike prefix it is not read from the config.
     */
    public String logPrefix = "§f[§4URLShorter§f] ";
    public String prefix = "§f[§4URLShorter§f] ";
    /**
     * The default keeps its & colour codes; only the configured text is turned into § codes by
     * loadConfig.
     */
    public String shorteningNotification = "&7Your chat message seems to contain URLs&8. &7We're shortening it for you, so this may take a few seconds&8.";
    public String apiKey = "YOUR_API_KEY";

    private Configuration config;
    /**
     * Lowest config_version accepted; a file below it is replaced by the bundled one.
     */
    private int configVersion = 1;

    private UrlShortenerClient shortener;

    /**
     * Stays false unless the config enables it, so chat is left alone by default.
     */
    public boolean replaceUrlInChat = false;

    @Override
    public void onEnable() {
        loadConfig();
        initShortener();
        registerListener();
        registerCommand();
        new StartupTask(this);

        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + logPrefix + "§8=====-----------");
        ProxyServer.getInstance().getConsole().sendMessage("§7The plugin has been §asuccessfully §7activated");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin by§8: §eKai | Sam");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin Version§8: §e" + getDescription().getVersion());
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + logPrefix + "§8=====-----------");
    }

    @Override
    public void onDisable() {
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + logPrefix + "§8=====-----------");
        ProxyServer.getInstance().getConsole().sendMessage("§7The plugin has been §asuccessfully §7deactivated");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin by§8: §eKai | Sam");
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + logPrefix + "§8=====-----------");
    }

    private void loadConfig() {
        try {
            if (!this.getDataFolder().exists()) {
                this.getDataFolder().mkdir();
            }
            File file = new File(this.getDataFolder(), "config.yml");
            // Files.copy fails if the target exists, so the bundled default is copied only when no
            // config is present yet.
            if (!file.exists()) {
                try (InputStream in = this.getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            // For example a file holding config_version 0 is below 1, so it is renamed to
            // config_BACKUP.yml and a fresh default is copied and loaded; if the rename fails the
            // file still exists, the copy is skipped and the same file is reloaded.
            if (config.getInt("config_version") < configVersion) {
                File backup = new File(this.getDataFolder(), "config_BACKUP.yml");
                file.renameTo(backup);
                if (!file.exists()) {
                    try (InputStream in = this.getResourceAsStream("config.yml")) {
                        Files.copy(in, file.toPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            }
            apiKey = config.getString("general.api_key");
            replaceUrlInChat = config.getBoolean("general.replace_url_in_chat");
            // Both messages accept & colour codes from the config and are stored already
            // translated.
            prefix = ChatColor.translateAlternateColorCodes('&', config.getString("messages.prefix"));
            shorteningNotification = ChatColor.translateAlternateColorCodes('&', config.getString("messages.shortening_notification"));
        } catch (Exception ex) {
            ProxyServer.getInstance().getConsole().sendMessages(logPrefix + "§cThe config could not be created! Please PM KaiDev with the following StackTrace on the Spigot-Forums!");
            ProxyServer.getInstance().getConsole().sendMessages(logPrefix + "§7================================§8[§4COPY STACK TRACE FROM HERE§8]§7================================");
            ex.printStackTrace();
            ProxyServer.getInstance().getConsole().sendMessages(logPrefix + "§7================================§8[§4COPY STACK TRACE UP TO HERE§8]§7================================");
        }
    }

    private void initShortener() {
        shortener = new UrlShortenerClient(this);
    }

    private void registerCommand() {
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ShortCommand("short", this));
    }

    private void registerListener() {
        new ChatListener(this);
    }

    public UrlShortenerClient getShortener() {
        return shortener;
    }
}
