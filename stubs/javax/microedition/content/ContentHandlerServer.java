/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.ContentHandlerServer,
 * which the emulator lacks. Only the members the client calls; the implementation is
 * MemoryServer, obtained from Registry.getServer.
 */
package javax.microedition.content;

public interface ContentHandlerServer {

    /**
     * The oldest pending request, or null if there is none and wait is false. With wait true it
     * blocks until a request comes (null if the thread is interrupted).
     */
    Invocation getRequest(boolean wait);

    /**
     * Records status (and the arguments already set) in the invocation. Always false: the
     * application need not exit.
     */
    boolean finish(Invocation invocation, int status);

    /**
     * The listener is told of each posted request, on the poster's thread.
     */
    void setListener(RequestListener listener);
}
