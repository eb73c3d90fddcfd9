/*
 * In-memory ContentHandlerServer behind the JSR-211 stand-ins (see Registry): a queue of posted
 * invocations.
 */
package javax.microedition.content;

import java.util.Vector;

final class MemoryServer implements ContentHandlerServer {

    private final Vector requests = new Vector();
    private RequestListener listener;

    void post(Invocation invocation) {
        RequestListener current;
        synchronized (this) {
            requests.addElement(invocation);
            notifyAll();
            current = listener;
        }
        if (current != null) {
            current.invocationRequestNotify(this);
        }
    }

    public synchronized Invocation getRequest(boolean wait) {
        while (wait && requests.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (requests.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return invocation;
    }

    /**
     * JSR-211 checks the invocation's state and the status value and throws on bad ones; this stub
     * checks neither and records any status.
     */
    public boolean finish(Invocation invocation, int status) {
        invocation.setStatus(status);
        return false;
    }

    public synchronized void setListener(RequestListener listener) {
        this.listener = listener;
    }
}
