/*
 * Replaces the links in players' ordinary chat with shortened ones when the plugin's
 * replaceUrlInChat flag is set. The event is cancelled at once, the message is rebuilt on an async
 * task through the plugin's shortener, and the rebuilt text is sent again as the player's chat;
 * commands pass through unchanged.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatListener implements Listener{

    private UrlShorterPlugin plugin;
    private Pattern urlPattern = Pattern.compile("((mailto\\:|(news|(ht|f)tp(s?))\\://){1}\\S+)");

    public ChatListener(UrlShorterPlugin plugin) {
        this.plugin = plugin;
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
    }
    @EventHandler
    public void onChat(ChatEvent e) {
        if (plugin.replaceUrlInChat) {
            if (!e.isCommand()) {
                e.setCancelled(true);
                ProxiedPlayer sender = (ProxiedPlayer) e.getSender();
                ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
                    Matcher m = urlPattern.matcher(e.getMessage());
                    StringBuffer sb = new StringBuffer();
                    boolean first = true;
                    while (m.find()) {
                        if (first) {
                            sender.sendMessage(plugin.prefix + plugin.shorteningNotification);
                            first = false;
                        }
                        String modified = plugin.getShortener().shorten(m.group(1), plugin.apiKey);
                        m.appendReplacement(sb, "");
                        sb.append(modified);
                    }
                    m.appendTail(sb);
                    sender.chat(sb.toString());
                });
            }
        }
    }
}
