package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Generic storage object: a collection of key-value entries, each being a
 * {@link Payload}.
 */
public final class Bundle {
   /** Vector of entries, each being an object of the class {@link Payload}
    */
   public Vector entries;

   /**
    * Constructor
    */
   public Bundle() {
      entries = new Vector();
   }

   /**
    * Constructor (default increment)
    */
   public Bundle(final int initSize) {
      entries = new Vector(initSize);
   }

   /**
    * Constructor (increment of one; the second argument is not used)
    */
   public Bundle(final int initSize, final int increment) {
      entries = new Vector(initSize, 1);
   }

   /**
    * Add an entry to the bundle
    */
   public final void addEntry(final Payload entry) {
      entries.addElement(entry);
   }

   /**
    * Get the value of an entry
    *
    * @param key identifier of the sought item
    *
    * @return Payload of the entry, or null if not found
    */
   private Object findValue(final int key) {
      for (int i = 0; i < entries.size(); i++) {
         if (((Payload) entries.elementAt(i)).key == key) {
            return ((Payload) entries.elementAt(i)).payload;
         }
      }
      return null;
   }

   /**
    * Get The value of the specified entry, as an integer
    *
    * @exception GameException If the entry has another type
    */
   public final Integer getInteger(final int key) throws GameException {
      try {
         return (Integer) findValue(key);
      } catch (Exception e) {
         throw new GameException(8, this);
      }
   }

   /**
    * Get The value of the specified entry, as a string
    *
    * @exception GameException If the entry has another type
    */
   public final String getString(int key) throws GameException {
      try {
         return (String) findValue(key);
      } catch (Exception e) {
         throw new GameException(8, this);
      }
   }

   /**
    * Get the value of the specified entry, as a byte array
    *
    * @exception GameException If the entry has another type
    */
   public final byte[] getBytes(int key) throws GameException {
      try {
         return (byte[]) findValue(key);
      } catch (Exception e) {
         throw new GameException(8, this);
      }
   }

   /**
    * Get the value of the specified entry, as an integer array
    *
    * @exception GameException If the entry has another type
    */
   public final int[] getIntArray(int key) throws GameException {
      try {
         return (int[]) findValue(key);
      } catch (Exception e) {
         throw new GameException(8, this);
      }
   }

   /**
    * Get the value of the specified entry, as a bundle value
    *
    * @exception GameException If the entry has another type
    */
   public final Bundle getTable(int key) throws GameException {
      try {
         return (Bundle) findValue(key);
      } catch (Exception e) {
         throw new GameException(8, this);
      }
   }

   /**
    * Convert the bundle into a byte array
    */
   public final byte[] serialize() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0x41);
      out.write(entries.size());
      for (int i = 0; i < entries.size(); i++) {
         Payload payload = (Payload) entries.elementAt(i);
         ByteArrayOutputStream payloadBuf = new ByteArrayOutputStream();
         payloadBuf.write(payload.type);
         payloadBuf.write(payload.key);
         byte[] more = new byte[0];
         switch (payload.type) {
            case 0:
               more = new byte[1];
               more[0] = (byte) payload.getInt();
               break;
            case 3:
               more = ((String) payload.payload).getBytes();
               break;
            case 4:
               more = payload.getByteArray();
               payloadBuf.write(more.length);
               break;
            case 5:
               more = ((Bundle) payload.payload).serialize();
               break;
         }
         payloadBuf.write(more, 0, more.length);
         if (payload.type == 3) {
            payloadBuf.write(0);
         }
         byte[] payload_bytes = payloadBuf.toByteArray();
         out.write(payload_bytes, 0, payload_bytes.length);
      }
      return out.toByteArray();
   }
}
