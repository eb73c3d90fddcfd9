/*
 * The stand-in server's reader and writer of the client's message bodies, over the client's own
 * Bundle/Payload types: BODY = 0x41 COUNT ENTRY..., ENTRY = TYPE KEY VALUE, all counts, keys and
 * ints as varints (7 bits a byte, low group first; a negative int is sent as unsigned, 5 bytes).
 * Types: 0 int, 1 long, 2 six raw bytes (IPv4 and port), 3 UTF-8 string ended by 0, 4 varint
 * length and bytes, 5 a nested body (no length, no checksum), 6 varint n and n varints.
 * The packet around a body (LEN, CHK, the RC4 streams) is Connection's.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.Bundle;
import unnamed.Payload;

final class Wire {

    private final byte[] data;
    private int pos;

    private Wire(byte[] data) {
        this.data = data;
    }

    /** A new message of that kind (field 5 first, as the client writes it). */
    static Bundle message(int kind) {
        Bundle b = new Bundle();
        return put(b, 5, kind);
    }

    static Bundle put(Bundle b, int key, int value) {
        b.addEntry(new Payload(key, 0, new Integer(value)));
        return b;
    }

    static Bundle put(Bundle b, int key, String value) {
        b.addEntry(new Payload(key, 3, value));
        return b;
    }

    static Bundle put(Bundle b, int key, byte[] value) {
        b.addEntry(new Payload(key, 4, value));
        return b;
    }

    static Bundle put(Bundle b, int key, int[] value) {
        b.addEntry(new Payload(key, 6, value));
        return b;
    }

    static Bundle put(Bundle b, int key, Bundle value) {
        b.addEntry(new Payload(key, 5, value));
        return b;
    }

    /** The value of the first entry with that key, or null. */
    static Object get(Bundle b, int key) {
        for (int i = 0; i < b.entries.size(); i++) {
            Payload p = (Payload) b.entries.elementAt(i);
            if (p.key == key) {
                return p.payload;
            }
        }
        return null;
    }

    static Integer integer(Bundle b, int key) {
        return (Integer) get(b, key);
    }

    static String string(Bundle b, int key) {
        return (String) get(b, key);
    }

    static byte[] bytes(Bundle b, int key) {
        return (byte[]) get(b, key);
    }

    // ---- writing

    static byte[] encode(Bundle b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out, b);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Bundle b) throws UnsupportedEncodingException {
        out.write(0x41);
        varint(out, b.entries.size());
        for (int i = 0; i < b.entries.size(); i++) {
            Payload p = (Payload) b.entries.elementAt(i);
            varint(out, p.type);
            varint(out, p.key);
            switch (p.type) {
            case 0:
                varint(out, p.getInt());
                break;
            case 1:
                varlong(out, p.getLong());
                break;
            case 2:
                out.write(p.getByteArray(), 0, 6);
                break;
            case 3:
                byte[] s = ((String) p.payload).getBytes("UTF-8");
                out.write(s, 0, s.length);
                out.write(0);
                break;
            case 4:
                byte[] a = p.getByteArray();
                varint(out, a.length);
                out.write(a, 0, a.length);
                break;
            case 5:
                write(out, (Bundle) p.payload);
                break;
            case 6:
                int[] v = p.getIntArray();
                varint(out, v.length);
                for (int j = 0; j < v.length; j++) {
                    varint(out, v[j]);
                }
                break;
            default:
                throw new IllegalArgumentException("entry type " + p.type);
            }
        }
    }

    static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void varlong(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    // ---- reading

    /** Parses one whole body; bytes left over or missing are an IOException. */
    static Bundle decode(byte[] body) throws IOException {
        Wire r = new Wire(body);
        try {
            Bundle b = r.body();
            if (r.pos != body.length) {
                throw new IOException("body has " + (body.length - r.pos) + " bytes left over");
            }
            return b;
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            throw new IOException("body ends early");
        }
    }

    private Bundle body() throws IOException {
        if (data[pos++] != 0x41) {
            throw new IOException("body does not start with 0x41");
        }
        int count = (int) varint();
        Bundle b = new Bundle();
        for (int i = 0; i < count; i++) {
            int type = (int) varint();
            int key = (int) varint();
            Object value;
            switch (type) {
            case 0:
                value = new Integer((int) varint());
                break;
            case 1:
                value = new Long(varint());
                break;
            case 2:
                value = take(6);
                break;
            case 3:
                int end = pos;
                while (data[end] != 0) {
                    end++;
                }
                value = new String(data, pos, end - pos, "UTF-8");
                pos = end + 1;
                break;
            case 4:
                value = take((int) varint());
                break;
            case 5:
                value = body();
                break;
            case 6:
                int[] v = new int[(int) varint()];
                for (int j = 0; j < v.length; j++) {
                    v[j] = (int) varint();
                }
                value = v;
                break;
            default:
                throw new IOException("entry type " + type);
            }
            b.addEntry(new Payload(key, type, value));
        }
        return b;
    }

    private long varint() {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = data[pos++] & 0xFF;
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    private byte[] take(int n) {
        byte[] a = new byte[n];
        System.arraycopy(data, pos, a, 0, n);
        pos += n;
        return a;
    }
}
