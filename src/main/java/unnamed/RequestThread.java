/*
 * Makes one replaceGatewayContact call with the given key name and value on its own thread,
 * against the state held by the owning client.
 */
package unnamed;

final class RequestThread extends Thread {
    private final Client owner;

    private final String keyName;

    private final String keyValue;

    RequestThread(Client controller, String keyName, String keyValue) {
        super();
        this.owner = controller;
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    @Override
    public final void run() {
        owner.state.replaceGatewayContact(this.keyName, this.keyValue);
    }
}
