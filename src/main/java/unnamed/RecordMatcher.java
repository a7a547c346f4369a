/*
 * Filters record store entries by deserializing each one as a contact or a group and comparing its
 * id with a static target. Callers set the static fields before enumerating.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public class RecordMatcher
    implements RecordFilter {

  public static boolean matchContacts;
  public static int contactId;
  public static int groupId;

  public RecordMatcher() {
  }
  
  public boolean matches(byte[] candidate) {
    ProtocolMessage item = null;
    try {
      if (matchContacts) {
        item = RosterList.deserializeItem(candidate);
      } else {
        item = RosterList.deserializeGroup(candidate);
      }
    } catch (Exception ex) {
      // An unreadable record becomes null and is rejected.
      item = null;
      ex.printStackTrace();
    }

    if (matchContacts) {
      if (item == null || item.contactId != contactId) {
        return false;
      } else {
        return true;
      }
    } else {
      if (item == null || item.groupId != groupId) {
        return false;
      } else {
        return true;
      }
    }
  }
}
