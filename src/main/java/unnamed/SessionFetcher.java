package unnamed;

import impl.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the SDF session ID for this handset. Looks up the {@code Sdf-Session-Id}
 * application property first, then performs an HTTP GET against {@link #loginUrl} and, if the
 * page contains {@code sessionID=}, returns the value after it. Up to 4
 * attempts total are made against the login URL.
 */
public final class SessionFetcher {
    private HttpConnection connection;
    private DataInputStream input;
    private String loginUrl;

    public SessionFetcher() {
        connection = null;
        input = null;
        loginUrl = "http://portal.example/964_login/login";
    }

    /**
     * Returns the {@code Sdf-Session-Id} JAD property, or fetches it from the login page.
     */
    public final String getSessionId() {
        // A non-null property always wins, and no request is made.
        String sessionId = MainMIDlet.instance.getAppProperty("Sdf-Session-Id");
        if (sessionId == null) {
            StringBuffer response = null;
            // Three retries after the first try. Each retry waits 10 s, so up to 30 s of sleeping.
            int retryCount = 3;

            while (true) {
                try {
                    response = fetchLoginPage();
                } catch (IOException e) {
                    // After the last failure, response is still null and the method returns null.
                    if (retryCount > 0) {
                        retryCount--;
                        try {
                            // An interrupt only cuts the wait short; the retry still happens.
                            Thread.sleep(10000L);
                        } catch (InterruptedException intex) {
                        }
                        continue;
                    }
                }
                if (response != null) {
                    String tokenPrefix = "sessionID=";
                    String pageText = response.toString();
                    int tokenIndex = pageText.indexOf(tokenPrefix);
                    int afterToken = tokenIndex + tokenPrefix.length();

                    boolean hasValue = false;
                    // A character must follow the token with a code of at least 0x21, so a space
                    // or control character right after it counts as no value.
                    if (tokenIndex != -1 && pageText.length() > afterToken
                            && pageText.charAt(afterToken) >= '\041') {
                        hasValue = true;
                    }
                    if (hasValue) {
                        // The value runs up to the next space or control character, or the page's
                        // end. For example, "sessionID=abc\n<p>" gives "abc".
                        int end = afterToken;
                        while (end < pageText.length() && pageText.charAt(end) >= '\041') {
                            end++;
                        }
                        return pageText.substring(afterToken, end);
                    }
                }
                // No session ID could be obtained.
                return null;
            }
        }
        return sessionId.trim();
    }

    /**
     * Opens the login URL over HTTP and returns the raw response body as a {@link StringBuffer}.
     */
    private StringBuffer fetchLoginPage() throws IOException {
        StringBuffer buffer = null;
        try {
            connection = (HttpConnection) Connector.open(loginUrl, Connector.READ);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            // HTTP error statuses become IOExceptions, so they count as failed attempts and are
            // retried.
            if (responseCode >= 400) {
                throw new IOException(new StringBuffer()
                        .append("HTTP response code: ").append(responseCode).toString());
            }
            input = new DataInputStream(connection.openInputStream());
            buffer = new StringBuffer();
            int byteVal;
            while ((byteVal = input.read()) != -1) {
                // Each byte becomes one char with no charset decoding.
                buffer = buffer.append((char) byteVal);
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // Close failures are ignored so they cannot replace the result or the original
            // IOException.
            try {
                connection.close();
            } catch (Exception closeEx) {

            }
            try {
                input.close();
            } catch (Exception closeEx) {

            }
        }
        return buffer;
    }
}
