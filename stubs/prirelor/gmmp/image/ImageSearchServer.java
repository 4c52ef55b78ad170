package prirelor.gmmp.image;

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
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the web image search, which is not here: a small HTTP server on this machine that
 * searches the image files of one folder by name. The host starts it and puts getSearchUrl() in
 * the image_search_url setting. GET /search?q=words&size=n answers what SearchImageSource reads
 * (poweredBy, link, images [{url, width, height}]) with every file whose name holds a word of q;
 * GET /image/name serves the file.
 */
public class ImageSearchServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    public ImageSearchServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getSearchUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject image(String name) throws IOException {
        try {
            return new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/image/" + name)
                    .put("width", 200).put("height", 200);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private String reply(JSONArray images) throws IOException {
        try {
            return new JSONObject().put("poweredBy", "Local image search").put("link", getSearchUrl())
                    .put("images", images).toString();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/image/")) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            String words = "";
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("q=")) words = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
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
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
