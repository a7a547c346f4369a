package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * The static fields are shared by all instances and must be set before enumerating. Records that
 * fail to deserialize never match.
 */
public class RecordMatcher
    implements RecordFilter {

  public static boolean useFirstField;
  public static int firstFieldValue;
  public static int secondFieldValue;

  public RecordMatcher() {
  }
  
  public boolean matches(byte[] candidate) {
    ProtocolMessage item = null;
    try {
      if (useFirstField) {
        item = RosterList.deserializeItem(candidate);
      } else {
        item = RosterList.deserializeGroup(candidate);
      }
    } catch (Exception ex) {
      item = null;
      ex.printStackTrace();
    }

    if (useFirstField) {
      if (item == null || item.contactId != firstFieldValue) {
        return false;
      } else {
        return true;
      }
    } else {
      if (item == null || item.groupId != secondFieldValue) {
        return false;
      } else {
        return true;
      }
    }
  }
}
