/*
 * Answers invocation requests from other applications, branching on content type and action. For
 * "contact", open reports the looked-up contact's localized status and execute "Chat" requests
 * that contact's profile. For "contact/myself", open reports the user's own status and execute
 * changes it. For "contact/tel", open echoes the arguments with an empty status. Every fetched
 * request is finished, with ERROR only when arguments are missing or a contact lookup fails.
 */
package unnamed;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.content.ResponseListener;

/**
 * Content handler that answers invocation requests from other applications
 */
public final class ContentRequestHandler implements RequestListener, ResponseListener {

   /**
    * Check for requests to invoke us, as a content handler
    */
   public final void invocationRequestNotify(ContentHandlerServer handler) {
      // The false argument makes this a non-blocking poll; a null result means nothing is pending,
      // so nothing is finished.
      final Invocation invocation = handler.getRequest(false);
      if (invocation == null) {
         return;
      }
      String action = invocation.getAction();
      String type = invocation.getType();
      String[] args = invocation.getArgs();
      // Every branch reads args[0], so a request without it is finished with ERROR at once.
      if ((args == null) || (args.length < 1)) {
         handler.finish(invocation, Invocation.ERROR);
         return;
      }
      String arg = args[0];
      String[] newArgs;
      // Stays OK unless a lookup fails, so unknown types or actions are still finished as OK.
      int result = Invocation.OK;
      // Check the content type
      if ("contact".equals(type)) {
         // Describe the status of the specified contact
         if ("open".equals(action)) {
            // The contact index comes from args[0], and args[1] must exist because it is copied
            // into newArgs[3]; args {"3","x"} looks up contact 3.
            ServerEntry entry = (args.length > 1) ? lookupEntry(arg) : null;
            if (entry != null) {
               // Reply layout: slot 0 the first argument, slot 1 the status text, slot 2 left
               // null, slot 3 the second argument.
               newArgs = new String[4];
               newArgs[0] = args[0];
               newArgs[1] = LocalizedText.getString(LocalizedText.statusTextId((short) entry.status));
               newArgs[3] = args[1];
               invocation.setArgs(newArgs);
            } else {
               result = Invocation.ERROR;
            }
         }
         if ("execute".equals(action)) {
            // Do the specified action
            if ("Chat".equals(arg)) {
               // Here the contact index is the third argument, so args {"Chat","x","7"} requests
               // the profile of contact 7.
               ServerEntry entry = (args.length > 2) ? lookupEntry(args[2]) : null;
               if (entry != null) {
                  MainController.client.requestProfile(entry);
               } else {
                  result = Invocation.ERROR;
               }
            }
         }
      } else if ("contact/myself".equals(type)) {
         if ("open".equals(action) && (args.length > 1)) {
            newArgs = new String[4];
            newArgs[0] = args[0];
            Profile profile = MainController.client.state.descriptor;
            newArgs[1] = LocalizedText.getString(LocalizedText.statusTextId((short) profile.status));
            newArgs[3] = args[1];
            invocation.setArgs(newArgs);
         }
         if ("execute".equals(action)) {
            // Move us online or unavailable
            if ("Available".equals(arg)) {
               // "Available" sends 2 and "Unavailable" sends 1; "My Message" does nothing.
               MainController.client.sendStatus(2, -1);
            } else if ("Unavailable".equals(arg)) {
               MainController.client.sendStatus(1, -1);
            } else if ("My Message".equals(arg)) {
            }
         }
      } else if ("contact/tel".equals(type)) {
         if ("open".equals(action) && (args.length > 1)) {
            newArgs = new String[4];
            newArgs[0] = args[0];
            // This branch looks up no status, so slot 1 is an empty string.
            newArgs[1] = "";
            newArgs[3] = args[1];
            invocation.setArgs(newArgs);
         }
      }
      // Respond that we are done with the request
      handler.finish(invocation, result);
   }

   /**
    * Look up the contact with the given numeric id, or null if there is none
    */
   private static ServerEntry lookupEntry(final String id) {
      try {
         // A non-numeric id and an out-of-range index both give null, which the callers turn into
         // ERROR.
         return MainController.client.state.contacts.getItemAt(Integer.parseInt(id));
      } catch (final NumberFormatException nfe) {
         return null;
      } catch (final ArrayIndexOutOfBoundsException aioobe) {
         return null;
      }
   }

   /**
    * Stub, we don't do anything
    */
   public final void invocationResponseNotify(Registry registry) {
   }
}
