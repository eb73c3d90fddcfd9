/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.RequestListener, which the
 * emulator lacks.
 */
package javax.microedition.content;

public interface RequestListener {

    void invocationRequestNotify(ContentHandlerServer handler);
}
