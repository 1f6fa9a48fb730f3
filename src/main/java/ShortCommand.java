/*
 * Handles the short command: given exactly one argument that is wholly a link, it shortens it on
 * an async task and sends the result back to whoever ran it. Players also need the urlshorter.use
 * permission, while the console and other non-player senders skip that check; every other case
 * gets an error or usage line.
 */
import java.util.regex.Pattern;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ShortCommand extends Command {

    private UrlShorterPlugin plugin;
    private Pattern urlPattern = Pattern.compile("((mailto\\:|(news|(ht|f)tp(s?))\\://){1}\\S+)");

    /**
     * Only builds the command; the plugin registers it with the proxy under the name it passes.
     */
    public ShortCommand(String name, UrlShorterPlugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer)sender;
            if (p.hasPermission("urlshorter.use")) {
                if (args.length == 1) {
                    String input = args[0];
                    if (input.matches(urlPattern.toString())) {
                        // The HTTP call runs off the command thread, and the reply arrives only
                        // once the shortener returns.
                        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
                            String shortened = plugin.getShortener().shorten(input, plugin.apiKey);
                            p.sendMessage(plugin.prefix + "§7Your shortened URL§8: §e" + shortened);
                        });
                    } else {
                        p.sendMessage(plugin.prefix + "§cIt seems like you didn't enter a correct URL");
                    }
                } else {
                    p.sendMessage(plugin.prefix + "§e/short [URL] §8- §7Shortens the URL you entered");
                }
            } else {
                p.sendMessage(plugin.prefix + "§cYou don't have permission to execute this command!");
            }
        } else {
            if (args.length == 1) {
                String input = args[0];
                if (input.matches(urlPattern.toString())) {
                    ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
                        String shortened = plugin.getShortener().shorten(input, plugin.apiKey);
                        sender.sendMessage(plugin.prefix + "§7Your shortened URL§8: §e" + shortened);
                    });
                } else {
                    sender.sendMessage(plugin.prefix + "§cIt seems like you didn't enter a correct URL");
                }
            } else {
                sender.sendMessage(plugin.prefix + "§e/short [URL] §8- §7Shortens the URL you entered");
            }
        }
    }
}
