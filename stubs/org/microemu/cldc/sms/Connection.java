/*
 * Stand-in for the sms:// protocol (JSR-120) that the emulator lacks. MicroEmulator's Connector
 * opens "<protocol>://..." through org.microemu.cldc.<protocol>.Connection, so with this class on
 * the classpath Connector.open("sms://:" + port) returns a MessageConnection.
 *
 * An incoming SMS is simulated on the loopback interface: open() listens on 127.0.0.1 at the TCP
 * port equal to the SMS port; each accepted TCP connection is one message, whose text is read up
 * to EOF (e.g. `printf wake | nc 127.0.0.1 <port>`). close() closes the listening socket, which
 * makes a blocked receive() throw an IOException.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private ServerSocket server;

    /**
     * name is the whole URL, e.g. "sms://:5000"; the port follows the last ':'.
     */
    public javax.microedition.io.Connection open(String name) throws IOException {
        int port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        return this;
    }

    /**
     * Waits for the next message. The text is read and dropped: the client only needs to know
     * that a message came.
     */
    public Message receive() throws IOException, InterruptedIOException {
        Socket socket = server.accept();
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[256];
            while (in.read(buffer) != -1) {
            }
        } finally {
            socket.close();
        }
        return new Message() {
        };
    }

    public void close() throws IOException {
        server.close();
    }
}
