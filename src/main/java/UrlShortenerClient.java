/*
 * Asks a remote shortening API for a short form of a link and returns the original link whenever
 * it can't get one.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class UrlShortenerClient {

    /**
     * Used only for its log prefix.
     */
    private UrlShorterPlugin plugin;

    public UrlShortenerClient(UrlShorterPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends a GET request and parses only the first response line as a JSON object: error 0
     * returns its short field, error 1 logs msg to standard output, and any other code, a missing
     * field or any thrown exception yields longurl unchanged.
     */
    public String shorten(String longurl, String apiCode) {
        try {
            // the long URL is encoded so its own query parameters stay part of it
            URL url = new URL("http://srlk.tk/api?api=" + apiCode + "&url=" + URLEncoder.encode(longurl, "UTF-8"));
            URLConnection urlConnection = url.openConnection();
            String inputLine;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                inputLine = reader.readLine();
            }
            JsonParser jsonParser = new JsonParser();
            JsonObject json = (JsonObject)jsonParser.parse(inputLine);
            if (json.get("error").getAsInt() == 0) {
                return json.get("short").getAsString();
            } else if (json.get("error").getAsInt() == 1) {
                System.out.println(plugin.logPrefix + "§cThe following error occured whie shorting an URL: " + json.get("msg").getAsString());
                return longurl;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return longurl;
        }
        return longurl;
    }
}
