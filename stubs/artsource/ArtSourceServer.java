package artsource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the album-art web search, which is not reachable here: a small HTTP server on this
 * machine that serves the image files of one folder. Point the setting gen_albumart_source_url at
 * getAddress(); both of the app's callers ask it:
 * "?artist=A&album=B" (ArtworkManager) answers the image "A - B.jpg" or 404;
 * "?q=words&size=n" (SearchImageSource) answers JSON (poweredBy, link, images [{url, width, height}])
 * with every file whose name holds a word of q, each served at /image/name.
 */
public class ArtSourceServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    public ArtSourceServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/art";
    }

    public void close() {
        server.stop(0);
    }

    private JSONObject image(String name) throws IOException {
        try {
            return new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/image/"
                    + URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
                    .put("width", 200).put("height", 200);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private String reply(JSONArray images) throws IOException {
        try {
            return new JSONObject().put("poweredBy", "Local image search").put("link", getAddress())
                    .put("images", images).toString();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String words = null;
        String artist = "";
        String album = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("q")) {
                words = value;
            } else if (kv[0].equals("artist")) {
                artist = value;
            } else if (kv[0].equals("album")) {
                album = value;
            }
        }
        byte[] body;
        if (path.startsWith("/image/")) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else if (words != null) {
            JSONArray images = new JSONArray();
            File[] files = folder.listFiles();
            for (File file : (files == null) ? new File[0] : files) {
                for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
                    if (word.length() > 0 && file.getName().toLowerCase(Locale.ROOT).contains(word)) {
                        images.put(image(file.getName()));
                        break;
                    }
                }
            }
            body = reply(images).getBytes("UTF-8");
        } else {
            File image = new File(folder, artist + " - " + album + ".jpg");
            if (!image.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(image.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
