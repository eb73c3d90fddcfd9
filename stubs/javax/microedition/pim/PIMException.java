/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMException, which the
 * emulator lacks.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
