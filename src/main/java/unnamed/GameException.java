/*
 * Checked exception carrying an integer error code, a detail value and an optional request id; the
 * three- and four-argument forms set the code to 5, the bundle form to 8.
 */
package unnamed;

public final class GameException extends Exception {
    public int errorCode;
    public int detail = 0;
    public Integer requestId;

    public GameException() {
    }

    public GameException(int i, int j, String s) {
        errorCode = 5;
        detail = j;
    }

    public GameException(int i, int j, String s, Integer integer) {
        errorCode = 5;
        detail = j;
        requestId = integer;
    }

    public GameException(int i) {
        errorCode = i;
    }

    public GameException(int i, Bundle bundle) {
        errorCode = 8;
    }
}
