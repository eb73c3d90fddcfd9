/*
 * Holds one list entry: a numeric id and status, a label that the four-argument constructor also
 * copies into the Profile's first name, and a selection flag.
 */
package unnamed;

public final class ServerEntry extends Item {
   public int id;
   public int status;
   public String label = "";
   public final Profile details = new Profile();
   public boolean selected = false;

   public ServerEntry(int category, int status) {
      this.id = category;
      this.status = status;
   }

   public ServerEntry(int category, int status, String label, String extra) {
      this.id = category;
      this.status = status;
      this.label = label;
      this.details.firstName = label;
      this.details.nickname = null;
   }

   /**
    * Status 8 is stored as 2 for one fixed label; every other value is stored unchanged.
    */
   public final void setStatus(int status) {
      if (status == 8 && this.label.equals("echo123")) {
         this.status = 2;
      } else {
         this.status = status;
      }

   }

   /**
    * Only statuses 10, 11 and -11 count as active.
    */
   public final boolean isActive() {
      return this.status == 10 || this.status == 11 || this.status == -11;
   }
}
