/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Registry, which the
 * emulator lacks. getServer(classname) gives the one in-memory server of that class (made on first
 * use; no registration is needed). post() is not JSR-211: it stands in for the phone's
 * invocation manager and hands a request from another program to that server.
 *
 * Other programs run in JVMs of their own, so the first getServer also listens on 127.0.0.1 at
 * the TCP port given by the system property content.port (default 16002) and posts their requests
 * to the server of that first class name (the app's). One connection is one request: a line of
 * tab-separated fields "TYPE ACTION ARG...", answered with a line "STATUS ARG..." (the status
 * given to finish and the invocation's arguments then; a null argument as an empty field). See
 * otherapp.ContentRequest.
 */
package javax.microedition.content;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

public class Registry {

    private static final Hashtable servers = new Hashtable();

    private Registry() {
    }

    public static ContentHandlerServer getServer(String classname) {
        synchronized (servers) {
            MemoryServer server = (MemoryServer) servers.get(classname);
            if (server == null) {
                if (servers.isEmpty()) {
                    listen(classname);
                }
                server = new MemoryServer();
                servers.put(classname, server);
            }
            return server;
        }
    }

    /**
     * Queues invocation for the server of classname and notifies its listener, if any, before
     * returning.
     */
    public static void post(String classname, Invocation invocation) {
        ((MemoryServer) getServer(classname)).post(invocation);
    }

    /**
     * Posts the requests that come on the content.port to the server of classname. A port in use
     * leaves the stand-in without the listener.
     */
    private static void listen(final String classname) {
        final ServerSocket socket;
        try {
            socket = new ServerSocket(Integer.getInteger("content.port", 16002).intValue(), 50,
                    InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.err.println("content.port: " + e);
            return;
        }
        Thread thread = new Thread("content.port") {
            public void run() {
                while (true) {
                    try (Socket s = socket.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                        String[] fields = line == null ? new String[0] : line.split("\t", -1);
                        if (fields.length < 2) {
                            continue;
                        }
                        Invocation invocation = new Invocation(null, fields[0], null, true, fields[1]);
                        invocation.setArgs((String[]) Arrays.copyOfRange(fields, 2, fields.length));
                        post(classname, invocation);
                        StringBuffer answer = new StringBuffer().append(invocation.getStatus());
                        String[] args = invocation.getArgs();
                        for (int i = 0; args != null && i < args.length; i++) {
                            answer.append('\t').append(args[i] == null ? "" : args[i]);
                        }
                        Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                        out.write(answer.append('\n').toString());
                        out.flush();
                    } catch (IOException e) {
                        System.err.println("content.port: " + e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
