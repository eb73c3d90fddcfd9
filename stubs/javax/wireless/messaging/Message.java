/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which the
 * emulator lacks. Only what the client uses: nothing but the type.
 */
package javax.wireless.messaging;

public interface Message {
}
