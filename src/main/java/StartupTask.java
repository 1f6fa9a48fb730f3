/*
 * Checks on an async scheduler task, started by the constructor itself, whether the plug-in's API
 * key still equals the placeholder, and warns on the proxy console if it does.
 */
import net.md_5.bungee.api.ProxyServer;

public class StartupTask implements Runnable {

    private UrlShorterPlugin plugin;

    public StartupTask(UrlShorterPlugin plugin) {
        this.plugin = plugin;
        ProxyServer.getInstance().getScheduler().runAsync(plugin, this);
    }

    @Override
    public void run() {
        if ("YOUR_API_KEY".equals(plugin.apiKey)) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.logPrefix + "§cNo API key is set§8! §7Every URL stays unshortened until you set §egeneral.api_key §7in the config.yml§8.");
        }
    }
}
