package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

public final class ContactStore 
{
  private Vector savedContacts = new Vector();
  private RecordLog log = RecordLog.forTag("GatewayContactHandler");
  public static ContactList contactList;
 
  /**
   * Creates a contact with name as the name and number as TEL. Returns its UID, or null if
   * the list is unset, an argument is null, TEL or UID is unsupported, or any step throws; a
   * contact that a step failed on is not kept.
   */
  public final String addContact(String name, String number)
  {
    String uid = null; 
    
    if(contactList == null)
      return null;
    
    if((name == null) || (number == null))
      return null;

    Contact doc = null;
    try 
    {
      doc = contactList.createContact();

      if (contactList.isSupportedField(Contact.TEL))
      {
        // Committed before fields are added; the second commit saves them.
        doc.commit();

        if (contactList.isSupportedField(Contact.FORMATTED_NAME))
          doc.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);

        if (contactList.isSupportedField(Contact.NAME) && contactList.isSupportedArrayElement(Contact.NAME, 1))
        {
          String[] nameParts = new String[contactList.stringArraySize(Contact.NAME)];
          nameParts[1] = name;
          doc.addStringArray(Contact.NAME, Contact.ATTR_NONE, nameParts);
        }

        doc.addString(Contact.TEL, Contact.ATTR_OTHER, number);
        doc.commit();
        // Kept so removeContact can find it without searching the list.
        savedContacts.addElement(doc);

        if(contactList.isSupportedField(Contact.UID))
          uid = doc.getString(Contact.UID, 0);
      }
    } 
    catch (PIMException e) 
    {
      discard(doc);
    } 
    catch (Exception e) 
    {
      discard(doc);
    }

    return uid;
 }

  /**
   * A contact whose adding failed after its first commit is taken out of the list again.
   */
  private void discard(Contact doc)
  {
    if(doc == null)
      return;

    savedContacts.removeElement(doc);
    try
    {
      contactList.removeContact(doc);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Deletes contacts whose UID equals uid, trying the ones added through this instance
   * first.
   */
  public final void removeContact(String uid)
  {
    if(contactList == null)
      return;
    
    if(uid == null)
      return;
    
    try
    {
      for(int i = 0; i < savedContacts.size(); ++i)
      {
        Contact contact = (Contact) savedContacts.elementAt(i);
        if(contact.getString(Contact.UID, 0).equals(uid))
        {
          contactList.removeContact(contact);
          log.appendRecord("Fast removal finished");
          savedContacts.removeElementAt(i);
          return;
        }
      }

      System.currentTimeMillis();
      // items(String) matches the string against any field, so each hit is checked for an exact
      // UID; every match is removed.
      Enumeration contacts = contactList.items(uid);
      System.currentTimeMillis();

      for(boolean hasNext = contacts.hasMoreElements(); hasNext; hasNext = contacts.hasMoreElements())
      {
        Contact c = (Contact) contacts.nextElement();

        int[] fields = c.getFields();
        for(int i = 0; i < fields.length; ++i)
        {
          if(fields[i] == Contact.UID)
          {
            if(c.getString(Contact.UID, 0).equals(uid))
            {
              contactList.removeContact(c);
              break;
            }
          }
        }
      }
      
      System.currentTimeMillis();
    }
    catch (PIMException e)
    {
    }
    catch (Exception e)
    {
    }
  }
}
