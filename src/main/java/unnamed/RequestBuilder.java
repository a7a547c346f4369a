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

    RequestBuilder(String method, String url) {
        this.method = method;
        this.url = url;
    }


    /**
     * Store an index into PageView.items whose value is sent with the request.
     */
    public void addParamIndex(int itemIndex) {
		paramIndexes.addElement(new Integer(itemIndex));
    }

    /**
     * Add a key/value pair that is sent as is.
     */
    public void addParam(Token param) {
		params.addElement(param);        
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
			int itemIndex;
			
			// params
			for(int i = 0; i < params.size(); i++) {
				Token pair = (Token )params.elementAt(i);
				// Null or empty values are left out entirely, key included.
				if ( pair.value != null && pair.value.length() > 0) {
					if ( request.length() != 0) {
						request += "&";
					}
					request += encode(pair.key) + "=" + encode(pair.value);
				}
			}
			
			// loop through each param in paramIndexes
			for(int i = 0; i < paramIndexes.size(); i++) {
				itemIndex = ((Integer)paramIndexes.elementAt(i)).intValue();
				// Indexes are looked up in PageView.items at build time, and item types not listed
				// below add nothing.
				ViewState item = ((ViewState)PageView.items.elementAt(itemIndex));
				FormField formField;
				ItemList itemList;
				TextBox textBox;
				SelectIcon checkbox;
				GradientBar button;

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
					Token option = (Token)itemList.items.elementAt(itemList.savedIndex); if ( option.value != null && option.value.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(itemList.caption) + "=" + encode(option.value);
					}
					break;
				case 3:
					// A checkbox sends name=on only when highlighted; an unchecked one sends
					// nothing.
					checkbox = item.selectIcon; if ( checkbox.highlighted ) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(checkbox.name) + "=on";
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
					button = item.gradientBar;
					if ( button.name != null && button.name.length() > 0 && button.caption != null && button.caption.length() > 0) {
						if ( request.length() != 0) {
							request += "&";
						}
						request += encode(button.name) + "=" + encode(button.caption);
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
