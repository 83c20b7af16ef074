/*
 * Posts a byte array over HTTP to the address held in token. Each call opens one connection and
 * always disconnects it. A failure to open, write or read the reply reaches the caller as an
 * exception.
 */
package ixveza;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the statistics DataFlushTask gathers to the address its token names. An empty token names no address,
 * so the send fails and the caller goes on.
 */
public class DataSender
{
    public static DataSender instance;
    private final String token;

    public DataSender(final String token) {
        this.token = token;
    }

    public void send(final byte[] data) throws Exception {
        final HttpURLConnection con = (HttpURLConnection) new URL(this.token).openConnection();
        // A 300 ms connect timeout keeps an unreachable address from holding the sending thread
        // for long.
        con.setConnectTimeout(300);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try {
            final OutputStream out = con.getOutputStream();
            out.write(data);
            out.close();
            // Waits for the server's reply so the POST completes before the disconnect; the status
            // code itself is discarded.
            con.getResponseCode();
        }
        finally {
            // closes the connection on a failed send too
            con.disconnect();
        }
    }
}
