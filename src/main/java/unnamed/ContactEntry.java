package unnamed;

/**
 * List entry for a contact, stamped with the time it was created
 */
public final class ContactEntry extends Choice {
   /**
    * The nick name
    */
   public String nickname;
   /**
    * The full name of the user
    */
   public String fullName;
   /**
    * Phone number
    */
   public String mood;
   /**
    * E-mail address
    */
   public String message;
   /**
    * Timestamp (in seconds) of when the entry was created
    */
   private int time = (int)(System.currentTimeMillis() / 1000);
   /**
    * Indicates that this entry is enabled
    */
   public boolean enabled = true;

   /**
    * Get the ID of the entry - used for sorting
    */
   public final int getId() {
      return time;
   }

   /**
    * Get the formatted creation time of the entry
    */
   public final String getDescription() {
      String date = TextUtils.formatTimestamp(time);
      return date;
   }

   /**
    * Get the full name, else the nick name, else an empty string
    */
   public final String getName() {
      if ((fullName != null) && (fullName.length() > 0)) {
         return fullName;
      }
      if ((nickname != null) && (nickname.length() > 0)) {
         return nickname;
      }
      return "";
   }
}
