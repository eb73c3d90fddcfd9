/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.ResponseListener, which
 * the emulator lacks. Nothing calls it: the stand-in never sends responses.
 */
package javax.microedition.content;

public interface ResponseListener {

    void invocationResponseNotify(Registry registry);
}
