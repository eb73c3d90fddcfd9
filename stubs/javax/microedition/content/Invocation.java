/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Invocation, which the
 * emulator lacks. Only what the client calls, plus the JSR constructor and getStatus() so that
 * another program (or a test) can make a request, post it with Registry.post and read the
 * result. url, ID and responseRequired are accepted and not kept.
 */
package javax.microedition.content;

public class Invocation {

    public static final int OK = 5;
    public static final int ERROR = 7;

    private final String type;
    private final String action;
    private String[] args;
    private int status;

    public Invocation(String url, String type, String ID, boolean responseRequired, String action) {
        this.type = type;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public synchronized String[] getArgs() {
        return args;
    }

    public synchronized void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * The status given to ContentHandlerServer.finish, or 0 before that.
     */
    public synchronized int getStatus() {
        return status;
    }

    synchronized void setStatus(int status) {
        this.status = status;
    }
}
