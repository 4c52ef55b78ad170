package artsource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the album-art web search, which is not reachable here: a small HTTP server on this
 * machine that answers "GET /art?artist=A&album=B" with the image "A - B.jpg" from its folder, or
 * 404. Point the setting gen_albumart_source_url at getAddress().
 */
public class ArtSourceServer implements Runnable {

    private final File folder;
    private final ServerSocket socket;

    public ArtSourceServer(File folder) throws IOException {
        this.folder = folder;
        this.socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "ArtSourceServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/art";
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                String line = readLine(client.getInputStream());
                String query = line.replaceAll("^GET [^?]*\\?(\\S*).*$", "$1");
                String artist = "";
                String album = "";
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                    if (kv[0].equals("artist")) {
                        artist = value;
                    } else if (kv[0].equals("album")) {
                        album = value;
                    }
                }
                File image = new File(folder, artist + " - " + album + ".jpg");
                OutputStream out = client.getOutputStream();
                if (image.isFile()) {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + image.length()
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    try (InputStream in = new FileInputStream(image)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                } else {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
            } catch (IOException e) {
                // closed, or a broken request: wait for the next one
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }
}
