/*
 * Integration tests that run the built jar at target/UrlShorter.jar in a separate JVM running
 * ProxyStandIn, type console and chat lines into its standard input, and assert on its combined
 * output. One ShortenerStandIn server is shared by all tests, and the child JVM's HTTP proxy
 * settings route the plug-in's HTTP requests to it. Each test gets a fresh temporary directory.
 * The config helpers may write plugins/UrlShorter/config.yml there before run copies the jar in.
 * shortOf asks the same server afterwards, so it gets the code the plug-in was given.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the plug-in's jar in the stand-in proxy, a JVM of its own, against the stand-in service.
class UrlShorterIT {

    static final String KEY = "test-key";
    static final String NO_KEY_WARNING = "No API key is set";
    /**
     * Shared by all tests; unreachableServiceIsReported stops it and starts a new one on another
     * port, replacing this field.
     */
    static HttpServer service;

    @TempDir
    Path dir;

    @BeforeAll
    static void startService() throws IOException {
        // Port 0 lets the system pick a free port, which run reads back from getAddress.
        service = ShortenerStandIn.start(0, KEY);
    }

    private String run(String input, String... players) throws Exception {
        // The same java binary and test classpath make ProxyStandIn and the API classes loadable;
        // player names appended after it are the players given every permission.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + service.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), "ProxyStandIn"));
        command.addAll(List.of(players));
        Files.createDirectories(dir.resolve("plugins"));
        // Files.copy fails if the jar is already there, so run works once per test, on that test's
        // fresh directory.
        Files.copy(Path.of("target/UrlShorter.jar"), dir.resolve("plugins/UrlShorter.jar"));
        Process proxy = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream console = proxy.getOutputStream()) {
            console.write(input.getBytes(UTF_8));
        }
        // Blocks until the child closes its output, and because stderr is merged, stack traces
        // such as the ConnectException one are part of the result.
        return new String(proxy.getInputStream().readAllBytes(), UTF_8);
    }

    private Path config(String content) throws IOException {
        return Files.writeString(Files.createDirectories(dir.resolve("plugins/UrlShorter")).resolve("config.yml"), content);
    }

    private void config(String key, boolean replaceUrlInChat) throws IOException {
        // Every "YOUR_API_KEY" and every "false" in the default file is replaced, not just the
        // first.
        config(defaultConfig().replace("YOUR_API_KEY", key).replace("false", "" + replaceUrlInChat));
    }

    private static String defaultConfig() throws IOException {
        return Files.readString(Path.of("src/main/resources/config.yml"));
    }

    // the service's short URL for the whole URL
    private static String shortOf(String url) throws IOException {
        URL api = new URL("http://srlk.tk/api?api=" + KEY + "&url=" + URLEncoder.encode(url, UTF_8));
        String answer = new String(api.openConnection(new Proxy(Proxy.Type.HTTP, service.getAddress())).getInputStream().readAllBytes(), UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject().get("short").getAsString();
    }

    @Test
    void firstStartWritesDefaultConfigWarnsAndRegistersShort() throws Exception {
        // "short" with no URL makes the plug-in print its usage line, which the last assertion
        // checks.
        String out = run("short\n");
        assertEquals(defaultConfig(), Files.readString(dir.resolve("plugins/UrlShorter/config.yml")));
        assertTrue(out.contains("[CONSOLE] Plugin Version: 1.0"), out);
        assertTrue(out.contains(NO_KEY_WARNING), out);
        assertTrue(out.contains("[CONSOLE] [URLShorter] /short [URL] - Shortens the URL you entered"), out);
    }

    @Test
    void oldConfigIsBackedUpAndReplaced() throws Exception {
        // A config whose version is 0 must be kept as config_BACKUP.yml and overwritten with the
        // default, which still holds the placeholder key and so triggers the warning.
        Path file = config("config_version: 0\n");
        assertTrue(run("").contains(NO_KEY_WARNING));
        assertEquals("config_version: 0\n", Files.readString(file.resolveSibling("config_BACKUP.yml")));
        assertEquals(defaultConfig(), Files.readString(file));
    }

    @Test
    void shortFromConsole() throws Exception {
        config(KEY, false);
        String url = "https://example.com/a?b=1&c=2";
        // The second command has no scheme, so it must be rejected rather than shortened.
        String out = run("short " + url + "\nshort example.com\n");
        assertTrue(out.contains("[CONSOLE] [URLShorter] Your shortened URL: " + shortOf(url)), out);
        assertTrue(out.contains("[CONSOLE] [URLShorter] It seems like you didn't enter a correct URL"), out);
        assertFalse(out.contains(NO_KEY_WARNING), out);
    }

    @Test
    void shortFromPlayersAndChatLeftAsTyped() throws Exception {
        config(KEY, false);
        // Only Admin is passed as a permitted player, so Guest's command is refused, and with
        // replacement off Guest's chat reaches the server unchanged.
        String out = run("Admin: /short https://example.com/p\nGuest: /short https://example.com/p\nGuest: see https://example.com/p\n", "Admin");
        assertTrue(out.contains("[Admin] [URLShorter] Your shortened URL: " + shortOf("https://example.com/p")), out);
        assertTrue(out.contains("[Guest] [URLShorter] You don't have permission to execute this command!"), out);
        assertTrue(out.contains("[server] <Guest> see https://example.com/p"), out);
    }

    @Test
    void chatUrlsShortenedWhenReplaceUrlInChat() throws Exception {
        config(KEY, true);
        // Both the https and the ftp URL are replaced in place, while a message without a URL
        // passes as typed.
        String out = run("Steve: see https://example.org/x and ftp://example.net/f ok\nSteve: hello\n");
        assertTrue(out.contains("[Steve] [URLShorter] Your chat message seems to contain URLs."), out);
        assertTrue(out.contains("[server] <Steve> see " + shortOf("https://example.org/x") + " and " + shortOf("ftp://example.net/f") + " ok"), out);
        assertTrue(out.contains("[server] <Steve> hello"), out);
    }

    @Test
    void refusedKeyGivesLongUrlBack() throws Exception {
        config("wrong-key", false);
        String out = run("short https://example.com/r\n");
        assertTrue(out.contains("[CONSOLE] [URLShorter] Your shortened URL: https://example.com/r"), out);
        assertTrue(out.contains("§f[§4URLShorter§f] §cThe following error occured whie shorting an URL: Unknown API key wrong-key"), out);
    }

    @Test
    void unreachableServiceIsReported() throws Exception {
        config(KEY, false);
        // With the server stopped, its port refuses connections. startService runs before the
        // assertion, so later tests get a new server even if the assertion fails.
        service.stop(0);
        String out = run("short https://example.com/u\n");
        startService();
        assertTrue(out.contains("java.net.ConnectException"), out);
    }
}
