// Stand-in for the BungeeCord proxy, to run the plug-in here; it is not the proxy. It enables the jars of plugins/
// with the API's own PluginManager and reads its console from standard input (a line "NAME: text" is chat of
// player NAME). What the console, a player or the server gets is printed. The players named as arguments hold
// every permission.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class ProxyStandIn extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Console, players, scheduler and config are reflection proxies. hasPermission gives one
     * answer for every permission, where BungeeCord checks each permission the sender holds.
     * sendMessage prints with colours stripped instead of sending. runAsync runs on a plain pool
     * and returns null, where BungeeCord returns a ScheduledTask. Any other method throws.
     */
    private final CommandSender console = stub(CommandSender.class, "CONSOLE", true);
    private final TaskScheduler scheduler = stub(TaskScheduler.class, null, false);
    private final ProxyConfig config = stub(ProxyConfig.class, null, false);
    private final PluginManager pluginManager;

    private ProxyStandIn() {
        setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        ProxyStandIn proxy = new ProxyStandIn();
        List<String> admins = Arrays.asList(args);
        PluginManager plugins = proxy.pluginManager;
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.matches("\\w+: .*")) {
                plugins.dispatchCommand(proxy.console, line);
                continue;
            }
            String name = line.substring(0, line.indexOf(':'));
            String text = line.substring(name.length() + 2);
            ProxiedPlayer player = proxy.stub(ProxiedPlayer.class, name, admins.contains(name));
            // The ChatEvent gets null as receiver, where BungeeCord passes the player's server
            // connection.
            if (!plugins.callEvent(new ChatEvent(player, null, text)).isCancelled()
                    && !(text.startsWith("/") && plugins.dispatchCommand(player, text.substring(1)))) {
                // Chat is printed as server input instead of being forwarded to a server.
                player.chat(text);
            }
        }
        proxy.executor.shutdown();
        proxy.executor.awaitTermination(1, TimeUnit.MINUTES);
        plugins.getPlugins().forEach(Plugin::onDisable);
        System.exit(0);
    }

    // the console, a player, the scheduler or the config: answers what the plug-in and the PluginManager call
    private <T> T stub(Class<T> type, String name, boolean admin) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "hasPermission": return admin;
                case "isLogCommands": return false;
                case "sendMessage":
                case "sendMessages":
                    for (String message : args[0] instanceof String[] ? (String[]) args[0] : new String[] {(String) args[0]}) {
                        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
                    }
                    return null;
                case "chat":
                    System.out.println("[server] <" + name + "> " + args[0]);
                    return null;
                case "runAsync":
                    executor.execute((Runnable) args[1]);
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    /**
     * The methods using this throw, where BungeeCord returns its name, version, players, servers
     * and the like, or acts on the call.
     */
    private static <T> T unsupported() {
        throw new UnsupportedOperationException();
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File("plugins"); }
    public TaskScheduler getScheduler() { return scheduler; }
    public ProxyConfig getConfig() { return config; }
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }

    public String getName() { return unsupported(); }
    public String getVersion() { return unsupported(); }
    public String getTranslation(String name, Object... args) { return unsupported(); }
    public Collection<ProxiedPlayer> getPlayers() { return unsupported(); }
    public ProxiedPlayer getPlayer(String name) { return unsupported(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return unsupported(); }
    public Map<String, ServerInfo> getServers() { return unsupported(); }
    public ServerInfo getServerInfo(String name) { return unsupported(); }
    public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
    public ReconnectHandler getReconnectHandler() { return unsupported(); }
    public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
    public void stop() { unsupported(); }
    public void stop(String reason) { unsupported(); }
    public void registerChannel(String channel) { unsupported(); }
    public void unregisterChannel(String channel) { unsupported(); }
    public Collection<String> getChannels() { return unsupported(); }
    public String getGameVersion() { return unsupported(); }
    public int getProtocolVersion() { return unsupported(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return unsupported(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return unsupported(); }
    public int getOnlineCount() { return unsupported(); }
    public void broadcast(String message) { unsupported(); }
    public void broadcast(BaseComponent... message) { unsupported(); }
    public void broadcast(BaseComponent message) { unsupported(); }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return unsupported(); }
    public Title createTitle() { return unsupported(); }
    public Unsafe unsafe() { return unsupported(); }
}
