package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.UiDrawing;

/**
 * Builds a request from stored params and page item values.
 */
class RequestBuilder {

    public String method;
    public String url;

    public Vector paramIndexes = new Vector(1);
    public Vector params = new Vector(1);

    RequestBuilder(String _method, String _url) {
        method = _method;
        url = _url;
    }


    /**
     * Store an index into PageView.items whose value is sent with the request.
     */
    public void addParamIndex(int p_field) {
		paramIndexes.addElement(new Integer(p_field));
    }

    /**
     * Add a key/value pair that is sent as is.
     */
    public void addParam(Token p_param) {
		params.addElement(p_param);        
    }


    /**
     * Percent-encodes the UTF-8 bytes of a name or value, so "&", "=", "+" and "%" reach the
     * server as typed; letters, digits, "-_.*" and spaces stay as they are. A null name goes as
     * "null", as string concatenation writes it.
     */
    private static String encode(String text) {
		StringBuffer encoded = new StringBuffer();
		try {
			byte[] bytes = String.valueOf(text).getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				char c = (char) (bytes[i] & 0xff);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.* ".indexOf(c) >= 0) {
					encoded.append(c);
				} else {
					encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
		return encoded.toString();
    }

    public String[] buildRequest() {
			String request = "";
			// Slot 0 is always "1" and slot 1 is the URL. Slot 2 holds the body for non-get
			// methods and stays null for "get".
			String[] sendString = new String[3];
			sendString[0] = "1";
			int item_ordinal;
			
			// params
			for(int ite = 0; ite < params.size(); ite++) {
				Token pair = (Token )params.elementAt(ite);
				// Null or empty values are left out entirely, key included.
				if ( pair.value != null && pair.value.length() > 0) {
					if ( request.length() != 0) {
						request += "&";
					}
					request += encode(pair.key) + "=" + encode(pair.value);
				}
			}
			
			// loop through each param in paramIndexes
			for(int ite = 0; ite < paramIndexes.size(); ite++) {
				item_ordinal = ((Integer)paramIndexes.elementAt(ite)).intValue();
				// Indexes are looked up in PageView.items at build time, and item types not listed
				// below add nothing.
				ViewState item = ((ViewState)PageView.items.elementAt(item_ordinal));
				FormField formField;
				ItemList itemList;
				TextBox textBox;
				SelectIcon selectBox;
				GradientBar barBox;

				switch (item.kind) {
				case 4: 
					formField = item.formField; if ( formField.value != null && formField.value.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(formField.key) + "=" + encode(formField.value);
					}
					break;
				case 6:
					itemList = item.itemList;
					// savedIndex must be a valid index into the list.
					Token chars = (Token)itemList.items.elementAt(itemList.savedIndex); if ( chars.value != null && chars.value.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(itemList.caption) + "=" + encode(chars.value);
					}
					break;
				case 3:
					// A checkbox sends name=on only when highlighted; an unchecked one sends
					// nothing.
					selectBox = item.selectIcon; if ( selectBox.highlighted ) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(selectBox.name) + "=on";
					}
					break;
				case 8: 
					textBox = item.textBox;
					if ( textBox.text != null && textBox.text.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(textBox.name) + "=" + encode(textBox.text);
					}
					break;
				case 2:
					barBox = item.gradientBar;
					if ( barBox.name != null && barBox.name.length() > 0 && barBox.caption != null && barBox.caption.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(barBox.name) + "=" + encode(barBox.caption);
					}
					break;
				}
				
			}
			// encode() leaves spaces, which become %20 here.
			request = UiDrawing.replaceText(request, " ", "%20");
			
			// The match is case-sensitive, so any other spelling sends the data as a body.
			if (method.equals("get")) {
				sendString[1] = url + "?" + request;
			}
			else {
				sendString[1] = url;
				sendString[2] = request;
			}
				
			return sendString;

    }
}
