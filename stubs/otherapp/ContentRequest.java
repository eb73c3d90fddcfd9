/*
 * An example of another app on the phone that asks the chat app, as a content handler, for
 * something (JSR-211 invocations; see javax.microedition.content.Registry). It runs in a JVM of its
 * own and hands its request to the registry stand-in of the app's JVM over the loopback port
 * content.port (default 16002):
 *
 *   java -cp target/classes otherapp.ContentRequest TYPE ACTION ARG...
 *
 * e.g. "contact open 0 x" (the status text of the app's first contact), "contact execute Chat x 0"
 * (the app shows that contact), "contact/myself open x y" (the own status text),
 * "contact/myself execute Available" or "... Unavailable" (sets the own status). It prints the
 * status the app gave the request (5 OK, 7 ERROR) and the arguments the app returned.
 */
package otherapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public final class ContentRequest {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: otherapp.ContentRequest TYPE ACTION ARG...");
            System.exit(2);
        }
        StringBuffer request = new StringBuffer(args[0]);
        for (int i = 1; i < args.length; i++) {
            request.append('\t').append(args[i]);
        }
        try (Socket s = new Socket("127.0.0.1", Integer.getInteger("content.port", 16002).intValue())) {
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            out.write(request.append('\n').toString());
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
            if (answer == null) {
                System.out.println("no answer");
                return;
            }
            String[] fields = answer.split("\t", -1);
            String status = fields[0].equals("5") ? "OK" : fields[0].equals("7") ? "ERROR" : "not finished";
            System.out.println("status " + fields[0] + " (" + status + ")");
            for (int i = 1; i < fields.length; i++) {
                System.out.println("arg " + (i - 1) + ": " + fields[i]);
            }
        }
    }
}
