/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Registry, which the
 * emulator lacks. getServer(classname) gives the one in-memory server of that class (made on first
 * use; no registration is needed). post() is not JSR-211: it stands in for the phone's
 * invocation manager and hands a request from another program to that server.
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry {

    private static final Hashtable servers = new Hashtable();

    private Registry() {
    }

    public static ContentHandlerServer getServer(String classname) {
        synchronized (servers) {
            MemoryServer server = (MemoryServer) servers.get(classname);
            if (server == null) {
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
}
