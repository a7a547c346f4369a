/*
 * Holds one contact-list entry: either a group header (kind 0, from the first constructor) or a
 * contact (kind 1, from the second). The fields are filled from numbered protocol fields through
 * setField. Group headers use groupName, collapsed and childCount; contacts use label, presence,
 * hidden, a phone number, an avatar and four handle and presence pairs. The no-argument
 * constructor leaves kind 0 and both ids at -1 until setField or direct assignment changes them.
 */
package unnamed;

public class ProtocolMessage {
	
	public String statusText;
	public String label; 
	public String ownHandle;
	public byte ownPresence;
	public String im1Handle;
	public byte im1Presence; 
	/**
	 * -1 marks an id no caller has supplied; the group-header constructor sets groupId but leaves
	 * contactId at -1.
	 */
	public int contactId = -1;
	public int groupId = -1;
	public String im2Handle;
	public byte im2Presence;
	public String im4Handle;
	public byte im4Presence;
	public String im3Handle;
	public byte im3Presence;
	public byte presence; 
	public byte hidden;
	public String phoneNumber;
	/**
	 * 0 for a group header, 1 for a contact, as set by the two constructors.
	 */
	public int kind;
	public String groupName;
	public boolean collapsed;
	public int childCount;
	public String avatar;
	
	
	public ProtocolMessage(String groupName, int groupId, boolean collapsed, int childCount) {
		kind = 0;
		this.groupName = groupName;
		this.collapsed = collapsed;
		this.groupId = groupId;
		this.childCount = childCount;
	}
	/**
	 * presence and hidden are narrowed to bytes, so 200 becomes -56.
	 */
	public ProtocolMessage(String label, int presence, int groupId, int hidden) {
		kind = 1;
		this.label = label;
		this.groupId = groupId;
		this.presence = (byte)presence;
		this.hidden = (byte)hidden;
	}
	
	public ProtocolMessage() {
		
	}
	
	
	/**
	 * Unknown ids are ignored. Numeric ids throw NumberFormatException on non-numeric text. Byte
	 * fields keep only the low 8 bits, so "300" becomes 44. contactId and groupId stay -1
	 * until set.
	 */
	public void setField(int fieldId, String fieldValue) {
		// Each id writes one field, so a repeated id replaces the value from the earlier call.
		switch (fieldId) {
		case 1:
			this.phoneNumber = fieldValue;
			break;
		case 2:
			this.statusText = fieldValue;
			break;
		case 4:
			this.label = fieldValue;
			break;
		case 53:
			this.contactId = Integer.parseInt(fieldValue);
			break;
		case 54:
			this.groupId = Integer.parseInt(fieldValue);
			break;
		case 55:
			this.groupName = fieldValue;
			break;
		case 57:
			this.ownHandle = fieldValue;
			break;
		case 58:
			this.ownPresence = (byte) Integer.parseInt(fieldValue);
			break;
		case 59:
			this.im1Handle = fieldValue;
			break;
		case 60:
			this.im1Presence = (byte) Integer.parseInt(fieldValue);
			break;
		case 75:
			this.im2Handle = fieldValue;
			break;
		case 76:
			this.im2Presence = (byte) Integer.parseInt(fieldValue);
			break;
		case 77:
			this.im4Handle = fieldValue;
			break;
		case 78:
			this.im4Presence = (byte) Integer.parseInt(fieldValue);
			break;
		case 79:
			this.im3Handle = fieldValue;
			break;
		case 80:
			this.im3Presence = (byte) Integer.parseInt(fieldValue);
			break;
		case 69:
			this.presence = (byte) Integer.parseInt(fieldValue);
			break;
		case 70:
			this.hidden = (byte) Integer.parseInt(fieldValue);
			break;
		case 90:
			this.avatar = fieldValue;
			break;
		}
	}
	
	
	public void setCollapsed(boolean state){
		this.collapsed = state;
	}
	
	public void adjustChildCount(int direction, int adjustment) {
		// A direction of 0 adds; any other value subtracts.
		if (direction == 0) {
			childCount += adjustment;
		}
		else {
			// Subtraction has no floor: childCount 2 with direction 1 and adjustment 3 gives -1.
			childCount -= adjustment;
		}
	}
}
