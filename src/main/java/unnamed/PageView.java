/*
 * Lays out a simple HTML page, arriving as one tag or one text run per raw line, into positioned
 * items, then paints them with scrolling and link selection and turns key actions into link, form
 * or field actions. layout consumes the static rawLines vector and fills the shared items, links,
 * forms, images, decorations and menus vectors. paint, the scroll methods, the selection methods
 * and activateSelected then read those vectors through selectedIndex. Image data arrives later
 * through onImageLoaded, which walks the images list in order and asks the gateway for one missing
 * url at a time. layout takes the class lock and then the instance lock, onImageLoaded takes the
 * class lock, and the key-handling methods take the instance lock.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.PageRefreshTask;
import com.quavovia.Roshan.GatewayClient;
import com.quavovia.Roshan.UiDrawing;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageView {
  /**
   * Created together by start and cleared together by stop; paint calls start when loading is set
   * and no timer exists yet.
   */
  private Timer timer = null;
  private PageRefreshTask refreshTask = null;
  private AppCanvas canvas;
  private GatewayClient gateway;
  public static Font font;
  /**
   * Font height plus 2 pixels; it sizes the bottom strip drawn by paintTitleBar and places the
   * progress sprite and the left and right scroll arrows.
   */
  private static final int lineSpacing;
  /**
   * Screen width less a 4 pixel margin on each side; text wrapping and field widths are measured
   * against it. Example: screen width 176 → 168.
   */
  public static int contentWidth;
  static {
    // Static initializers run in textual order, so this block runs before topOffset and history
    // get their values; it calls getFont on AppCanvas.screenGraphics, which must already be set
    // when the class loads.
    font = AppCanvas.screenGraphics.getFont();
    lineSpacing = font.getHeight() + 2;
    contentWidth = AppCanvas.screenWidth - 4 - 4;
    // viewHeight is declared below, and Java allows this plain assignment before the declaration.
    // layout later assigns it again with 2 subtracted instead of 4, and the scroll methods use
    // whichever value was set last.
    viewHeight = AppCanvas.screenHeight - AppCanvas.headerHeight - 4;
  }
  
  public static int viewHeight;
  /**
   * Set by layout from the widest image plus twice its hspace; paint shows the right scroll arrow
   * while this exceeds contentWidth and the view has not been scrolled past it.
   */
  public static int imageExtent;
  /**
   * Computed by the constructor from viewHeight less one lineSpacing, divided by lineHeight.
   */
  public static int visibleLines;

  /**
   * Page coordinates of the visible window: scrollY is its top and scrollBottom its bottom. paint
   * skips items that end above scrollY and stops at the first item that starts below scrollBottom.
   */
  public int scrollY = 0;
  public int scrollBottom = 0;
  public int scrollX = 0;

  /**
   * Page y reached by the last finished row. layout updates it only at paragraph ends, line
   * breaks, selects, text fields and buttons; scrollDown and selectNext stop scrolling at this
   * value.
   */
  private int contentHeight = 0;
  /**
   * Thresholds measured from scrollY: selectPrevious moves the selection without scrolling while
   * the previous link lies more than pageStepUp below scrollY, and selectNext does the same while
   * the next link lies less than pageStepDown below it.
   */
  private static int pageStepUp;
  private static int pageStepDown;
  /**
   * Screen y at which page y 0 is drawn, just below the header. Example: headerHeight 20 → page y
   * 100 with scrollY 60 is drawn at screen y 62.
   */
  private static int topOffset = AppCanvas.headerHeight + 2;
  
  /**
   * Index into links of the selected link, or -1 when nothing is selected; layout selects link 0
   * when the page has any links.
   */
  public static int selectedIndex;
  public static int lineHeight;
  public static String baseUrl;
  // vectors
  public static Vector rawLines;
  /**
   * Each Link records the first and last index in items that belong to it; paint highlights every
   * item in that inclusive range.
   */
  public static Vector links;
  /**
   * ViewState entries added by layout in the order rows are produced. paint stops at the first
   * item whose top lies below the window, so it relies on later items never starting higher than
   * earlier ones.
   */
  public static Vector items;
  /**
   * The form whose fields are being laid out; it is appended to forms at </form>, and each button
   * stores the index the form will get in forms.
   */
  public static RequestBuilder currentForm;
  public static Vector forms;
  /**
   * FilledRect backgrounds of coloured divs, one per laid-out row, drawn by paint before the
   * items.
   */
  public static Vector decorations;
  
  public static String title = "";
  /**
   * Drawn by paintTitleBar in the bottom strip. paint sets it when a highlighted image is drawn,
   * and the scroll and selection methods clear it.
   */
  public static String statusText;
  
  // background
  private int backgroundColor = 0xffffff;
  /**
   * Set by onImageLoaded when a loaded image has item index -1; paint passes it to drawImageFrame
   * together with backgroundColor and backgroundStretched.
   */
  private Image backgroundImage;
  private boolean backgroundStretched = false;
  
  // animations
  private int animationFrame = 28;
  
  /**
   * While set, paint draws the cycling progress sprite and shows a different placeholder sprite
   * for images that have not arrived; start sets it and stop clears it.
   */
  public boolean loading = false;
  public boolean running = false;
  
  /**
   * One Packet per image request. Field 1 holds the url and field 2 holds the index in items that
   * receives the image, or -1 for the body background.
   */
  public static Vector images;

  /**
   * Entries are String arrays holding a title and a url; pushHistory appends to it and popHistory
   * removes from it.
   */
  public static Vector history = new Vector();
  
  public static MenuList currentMenu = null;
  /**
   * MenuList objects closed by </menu> during the last layout; currentMenu holds the one still
   * open.
   */
  public static Vector menus = null;
  
  /**
   * Set by a <style> tag carrying midletTheme. While set, layout takes text and link colours from
   * UiDrawing resources and paint draws the frame with drawFrame instead of the page background.
   */
  private boolean midletTheme = false;
  
  /**
   * reset runs first so the shared vectors exist before any layout. The page steps are fractions
   * of viewHeight; example: viewHeight 200 → pageStepDown 120 and pageStepUp 80. visibleLines,
   * with lineSpacing and lineHeight both 14, is (200 - 14) / 14 = 13.
   */
  public PageView(AppCanvas canvas, GatewayClient gateway) {
    this.canvas = canvas;
    this.gateway = gateway;
    reset();
    PageView.lineHeight = PageView.font.getHeight() + 2;
    PageView.pageStepDown = PageView.viewHeight / 5 * 3;
    PageView.pageStepUp = PageView.viewHeight / 5 * 2;
    PageView.visibleLines = (PageView.viewHeight - lineSpacing) / PageView.lineHeight;
  }

  /**
   * Replaces the shared page vectors with empty ones and clears the selection, the open form and
   * the title. It does not touch history, menus or the image counters in AppCanvas.
   */
  public static void reset() {
    PageView.rawLines = new Vector();
    PageView.links = new Vector();
    PageView.decorations = new Vector();
    PageView.images = new Vector();
    PageView.selectedIndex = -1;
    PageView.currentForm = null;
    PageView.forms = new Vector();
    PageView.items = new Vector();
    PageView.title = "";
  }
  
  public static void clearHistory ()
  {
    history = new Vector();
  }
  
  // Split the attributes of a tag, keeping quoted values together.
  public static Vector parseAttributes(String attrs)
  {
    Vector result = new Vector(1);
    
    // Order matters here: "/>" becomes ">" before every ">" is removed, so self-closing tags lose
    // both characters, and "= " is closed up so a spaced value stays attached to its name.
    attrs = UiDrawing.replaceText (attrs, "= ", "=");
    attrs = UiDrawing.replaceText(attrs, "<", "");
    attrs = UiDrawing.replaceText(attrs, "/>", ">");
    attrs = UiDrawing.replaceText(attrs, ">", "");
    
    int position = 1;
    String chunk = null;
    String joined = "";
    int quotes = 0;
    
    // Fields are taken one by one, counted from 1, until splitField returns null.
    while ((chunk = UiDrawing.splitField(attrs, position, ' ', true)) != null)
    {
      quotes += UiDrawing.countQuotes(chunk);
      if (joined.length() > 0)
        joined += " " + chunk;
      else
        joined = chunk;
      // An even quote total means the quoted value is closed, so the joined text becomes one
      // attribute. An odd total keeps joining the following pieces with a single space. Text still
      // open at the end of the loop is never added to the result.
      if (quotes%2 == 0)
      {
        result.addElement(joined);
        joined = "";
        quotes = 0;
      }
      position++;
    }
    return result;
  }
  
  // Lay out the raw html lines into page items.
  public void layout(Graphics g) {
    
    // g serves as the measuring context. Fonts set by tags are read back through g.getFont() for
    // widths and heights, and the font and colour left on g stay set after return.
    // The class is the lock: items is replaced here, so locking it would guard the old vector.
    synchronized (PageView.class)
    {
      // Each layout starts a fresh page: scroll position, background, image counters, items and
      // selection are all reset, while links, forms and decorations keep whatever reset() or an
      // earlier layout left in them.
      this.scrollY = 0;
      this.scrollBottom = 0;
      // White and no picture are the default until a body bgcolor or background replaces them.
      this.backgroundColor= 0x00ffffff;
      this.backgroundImage = null;
      this.backgroundStretched = false;
      
      // imageCount is counted up as background and image packets are added during the pass and
      // then set again from images.size() after the loop.
      AppCanvas.imageCount = 0;
      AppCanvas.imageIndex = 0;
      PageView.items = new Vector();
      PageView.selectedIndex = -1;
      // right edge of the text on the current line
      int xPos = 4;
      // left edge of the next text run
      int runLeft = 4;
      // font colour
      int fontColor = 0;
      // span font color
      int spanColor = 0;
      
      // div color
      int divColor = -1;
      
      // -1 means no background colour. Only a div that gives a background colour sets inDiv, and
      // only inDiv makes text runs produce FilledRect decorations.
      int divBgColor = -1;
      
      // y position of the current line
      int yCoord = 0;
      
      // current line height
      int currentLineHeight = 0;
      
      // centered?
      boolean centered = false;
      
      // current image(icon) height
      int currentIconHeight = 0;
      
      // current image (icon) width
      int currentIconWidth = 0;
      
      // bottom of a floating image
      int yLow = 0;
      
      // left margin of text beside a floating image
      int imgSideMargin = 0;
      
      // link url
      String linkUrl = null;
      
      // menu type
      String menuType = "";
      
      // menu title
      String menuTitle = "";
      
      // menu label
      String menuLabel = "";
      
      // in form element, e.g. select?
      boolean inElement = false;
      
      // inside a link?
      boolean linked = false;
      
      // While set, closing font and span tags restore divColor rather than fontColor, and each
      // text row adds a FilledRect.
      boolean inDiv = false;
      
      // extent of the total width of all images in the page, excluding
      // the background image
      imageExtent = 0;
      
      // A fresh vector per layout; </menu> lines append the open currentMenu to it.
      PageView.menus = new Vector();
      
      // reset to default UI theme 
      this.midletTheme = false;
      
      // default font size set to 8
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      // set font color to black
      g.setColor(fontColor);
      
      // Lock order is the class first, then the instance. onImageLoaded takes only the class lock,
      // so it cannot change items while a layout is running.
      synchronized (this)
      {
        // Set by <html>, cleared by </html>, </head>, </body>, </style> and <body>. It makes the
        // next line that reaches the general branch be skipped once.
        boolean ignoreLine = false;
        // Set inside <title> and <textarea>. Each text line replaces collectedText, so only the
        // last line before the closing tag is kept; with no text line at all the title becomes
        // null.
        boolean collectingText = false;
        // text collected for the current line
        String wrapped = "";
        String collectedText = null;
        // The link currently being built. It is also reused for every form control, each of which
        // creates its own one-item Link.
        Link link = null;
        FilledRect filledRect = null;
        PageView.currentForm = null;
        ItemList select = null;
        Token token = null;
        TextBox textbox = null;
        
        for (int lineIndex = 0; lineIndex < rawLines.size(); lineIndex++)
        {
          String line = (String) rawLines.elementAt(lineIndex);
          // The vector keeps its size, but each element is released once read. A second layout
          // over the same vector would call trim on null, so rawLines must be refilled before
          // layout runs again.
          rawLines.setElementAt (null, lineIndex);
          line = line.trim();
          
          // Blank lines produce nothing and do not change any layout state.
          if (line.length() != 0)
          {
            // closing html, head, body and style tags end an ignored line
            if (line.endsWith("</html>") || line.equals("</head>") ||
              line.equals("</body>") || line.equals("</style>"))
            {
              ignoreLine = false;
            }
            else if (line.equals("<html>"))
            {
              ignoreLine = true;
            }
            else if (line.equals("<title>"))
            {
              collectingText = true;
            }
            else if (line.equals("</title>"))
            {
              title = collectedText;
              collectedText = null;
              collectingText = false;              
            }
            else if (line.equals("</textarea>"))
            {
              // The textarea item is placed at x 2 and is rows × lineHeight tall, and yCoord moves
              // below it. Example: rows 3 with lineHeight 14 gives a height of 42. A missing alt
              // text falls back to the field name.
              textbox.text = collectedText;
              collectedText = null;
              collectingText = false;
              
              if (textbox.label == null)
                textbox.label = textbox.name;
              
              items.addElement(newTextAreaItem(2, yCoord, textbox.width, textbox.maxLines * lineHeight, textbox));
              yCoord += textbox.maxLines * lineHeight;
              
              textbox = null;
            }
            else if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>"))
            {
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            else if (line.equals("<big>"))
            {
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            }
            else if (line.equals("<u>"))
            {
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            }
            else if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>") || line.equals("</big>") ||
              line.equals("</small>") || line.equals("<small>") || line.equals("</strong>") || line.equals("</em>"))
            {
              // The colour goes back to the div colour only inside a background-coloured div;
              // everywhere else it goes back to the paragraph font colour.
              if (inDiv && divColor != -1)
                g.setColor(divColor);
              else
                g.setColor(fontColor);
              
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            else if (line.equals("<i>"))
            {
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            }
            else if (line.equals("<center>"))
            {
              centered = true;
            }
            else if (line.equals("</center>"))
            {
              // Walks back over the text items of the current row (kind 1 or 7 with top equal to
              // yCoord) and shifts each right by half the unused width. Example: contentWidth 168,
              // xPos 100 → each moves 34 pixels.
              int j = items.size() - 1;
              while (centered && j >= 0 && 
                (((ViewState) items.elementAt(j)).kind == 1 || ((ViewState) items.elementAt(j)).kind == 7) && 
                (((ViewState) items.elementAt(j)).top == yCoord))
              {
                ((ViewState) items.elementAt(j)).align = 1;
                ((ViewState) items.elementAt(j)).left += (contentWidth - xPos) / 2;
                j--;
              }
              centered = false;
            }
            else if (line.equals("</form>"))
            {
              // The form is appended when it closes, so its index in forms equals forms.size() at
              // the time its buttons were laid out.
              PageView.forms.addElement(PageView.currentForm);
              PageView.currentForm = null;
            }
            else if (line.equals("</div>"))
            {
              inDiv = false;
              divBgColor = -1;
              divColor = -1;
              g.setColor(fontColor);
            }
            else if (line.equals("</p>"))
            {
              // new paragraph? restore x pos
              runLeft = 4;
              xPos = 4;
              // The next row starts below whichever is lower, the current row or a floating image.
              // Example: yCoord 40, row height 14, yLow 70 → 70.
              yCoord = (yLow > 0 && yLow > yCoord + currentLineHeight) ? yLow : yCoord + currentLineHeight;
              contentHeight = yCoord;
              
              // ensure line height of the next line is the same as the default font height
              currentLineHeight = g.getFont().getHeight();
              // reset image height and the floating image bottom
              currentIconHeight = 0;
              yLow = 0;
              
              if (midletTheme)
                fontColor = UiDrawing.getIntResource(120);
              else
                // reset font colour
                fontColor = 0;
              
              g.setColor(fontColor);
            }
            // Link handling                      
            else if (line.equals("</a>"))
            {
              // restore previous font style and color
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
              g.setColor(fontColor);
              // The link ends at the last item added. Example: <a> with 10 items present, followed
              // by two text rows → first 10, last 11. With no item added in between, last ends up
              // one below first.
              link.last = items.size() - 1;
              PageView.links.addElement(link);
              link = null;
              linkUrl = null;
              linked = false;
            }
            // for the color span
            else if (line.equals("</span>"))
            {
              // restore previous font style and color
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
              if (inDiv && divColor != -1)
                g.setColor(divColor);
              else
                g.setColor(fontColor);
            }
            else
            {
              // A </menu> line is handled here and then still falls through the branches below,
              // where as a closing tag it matches nothing further.
              if (line.equals("</menu>") && PageView.currentMenu != null)
              {
                PageView.menus.addElement(PageView.currentMenu);
                PageView.currentMenu = null;
              }
              
              // If ignore line is true, skip this line
              if (ignoreLine)
              {
                // The skipped line is consumed and the flag is cleared, so only one line is ever
                // dropped per <html>.
                ignoreLine = false;
              }
              else if (collectingText)
              {
                collectedText = line;
              } 
              else if (line.equals("<br>"))
              {
                // A break that still lies beside a floating image starts the next row at the
                // image's side margin. Example: yCoord 20, row height 14, yLow 64 → the next row
                // begins at imgSideMargin.
                if (yCoord + currentLineHeight < yLow)
                {
                  runLeft = imgSideMargin;
                  xPos = imgSideMargin;
                }
                else
                {
                  runLeft = 4;
                  xPos = 4;
                }
                yCoord += currentLineHeight;
                currentLineHeight = g.getFont().getHeight();
                contentHeight = yCoord;
              } 
              else if (line.startsWith("</"))
              {
                if (line.equals("</option>")) {
                  // The pending option, whose label was filled in by a text line, is added to the
                  // open select.
                  select.items.addElement(token);
                  token = null;
                }
                else if (line.equals("</select>"))
                {
                  inElement = false;
                  select.restoreSelection();                                
                  // The select becomes a one-item link whose first and last index are the position
                  // the select item is about to take in items; the form records the same position
                  // as one of its parameter items.
                  link = new Link(items.size(), items.size());                
                  PageView.links.addElement(link);
                  
                  if (PageView.currentForm != null)
                    PageView.currentForm.addParamIndex(items.size());
                  
                  items.addElement(newSelectItem(select, runLeft, yCoord, select.columnWidth, lineHeight));
                  
                  select = null;
                  
                  // A select always takes a full row of lineHeight and returns the cursor to the
                  // left margin. The floating image state is cleared as well.
                  runLeft = 4;
                  xPos = 4;
                  yCoord += lineHeight;                
                  contentHeight = yCoord;
                  currentLineHeight = g.getFont().getHeight();
                  // reset image height and the floating image bottom
                  currentIconHeight = 0;
                  yLow = 0;
                }
              } 
              else if (line.startsWith("<"))
              {
                // tokens[0] is the tag name, and every attribute value below is cut out by fixed
                // prefix lengths that assume a double-quoted value.
                Vector tokens = parseAttributes(line);
                if (line.startsWith("<textarea"))
                {
                  textbox = new TextBox(); 
                  collectingText = true;
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("name="))
                    {
                      // Cuts off the six characters of name=" and the closing quote. Example:
                      // name="msg" → msg.
                      textbox.name = attr.substring(6, attr.length() - 1);
                    } 
                    else if (attr.toLowerCase().startsWith("rows="))
                    {
                      textbox.maxLines = Integer.parseInt(attr.substring(6, attr.length() - 1));
                    } 
                    else if (attr.toLowerCase().startsWith("cols="))
                    {
                      int cols = Integer.parseInt(attr.substring(6, attr.length() - 1));
                      // Only 5, 7 and 10 set a width: half, three quarters or all but 4 pixels of
                      // contentWidth. Any other cols value leaves the TextBox width as it was.
                      if (cols == 5)
                      {
                        textbox.width = contentWidth / 2;
                      } 
                      else if (cols == 7)
                      {
                        textbox.width = contentWidth / 4 * 3;
                      } 
                      else if (cols == 10)
                      {
                        textbox.width = contentWidth - 4;
                      }
                    }
                    else if (attr.toLowerCase().startsWith("alt="))
                    {
                      textbox.label = attr.substring(5, attr.length() - 1);
                    }
                  }
                  
                  // This is the index the textarea item will get at </textarea>. The text lines in
                  // between are collected rather than laid out, so no item takes that position
                  // first.
                  if (PageView.currentForm != null)
                    PageView.currentForm.addParamIndex(items.size());
                  
                  link = new Link(items.size(), items.size());
                  PageView.links.addElement(link);
                }
                else if (line.startsWith("<div"))
                {
                  // check if the div has style
                  String style;
                  int semicolon = 0;
                  boolean displayBlock = false;
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    semicolon = 0;
                    if (attr.toLowerCase().startsWith("style=\""))
                    {
                      // Drops the seven characters of style=" and then reads properties one at a
                      // time, each ending at a semicolon.
                      style = attr.substring(7);
                      do
                      {
                        style = style.trim();
                        if (style.startsWith("color:"))
                        {
                          // With a semicolon, the value runs up to it and the remaining text is
                          // parsed next. Without one, the value stops one character before the end
                          // to drop the closing quote, and the loop ends. Example:
                          // style="color:#f00" gives #f00.
                          semicolon = style.indexOf(";");
                          
                          if (semicolon != -1)
                          {
                            divColor = UiDrawing.parseColor(style.substring(6, semicolon));
                            style = style.substring(semicolon+1, style.length());
                          }
                          else
                          {
                            divColor = UiDrawing.parseColor(style.substring(6, style.length()-1));
                          }
                        }
                        else if (style.startsWith("background-color:"))
                        {
                          semicolon = style.indexOf(";");
                          
                          if (semicolon != -1)
                          {
                            divBgColor = UiDrawing.parseColor(style.substring(17, semicolon));
                            style = style.substring(semicolon+1, style.length());
                          }
                          else
                          {
                            divBgColor = UiDrawing.parseColor(style.substring(17, style.length()-1));
                          }
                        }
                        else if (style.startsWith("display:"))
                        {
                          semicolon = style.indexOf(";");
                          String dispVal = null;
                          
                          if (semicolon != -1)
                          {
                            dispVal = style.substring(8, semicolon);
                            style = style.substring(semicolon+1, style.length());
                          }
                          else
                          {
                            dispVal = style.substring(8, style.length()-1);
                          }
                          
                          if (dispVal.equals("block"))
                            displayBlock = true;
                          else
                            displayBlock = false;
                        }
                        else
                        {
                          // skip a property that is not handled
                          semicolon = style.indexOf(";");
                          // An unknown property without a semicolon leaves semicolon at -1, which
                          // ends the loop.
                          if (semicolon != -1)
                            style = style.substring(semicolon+1, style.length());
                        }
                        try {
                          Thread.sleep(200);
                        } catch (Exception E) {
                          // simply ignore
                        }
                      } while (semicolon != -1);
                    }                    
                  }
                  
                  // The div colour applies immediately to the following text.
                  if (divColor != -1)
                    g.setColor(divColor);
                  else
                    g.setColor(fontColor);
                  
                  // checking if divBgColor has been set
                  if (divBgColor != -1)
                    inDiv = true;
                }
                else if (line.startsWith("<body")) 
                {
                  ignoreLine = false;
                  for (int j = 0; j < tokens.size(); j++) {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("bgcolor=")) {
                      // Nine characters cover bgcolor=" and the last character is the closing
                      // quote.
                      String value = attr.substring(9, attr.length() - 1);
                      backgroundColor = UiDrawing.parseColor(value);
                    } else if (attr.toLowerCase().startsWith("background=")) {
                      // The target 0xffffffff is -1 as an int. onImageLoaded treats -1 as the
                      // background, so the loaded image goes to backgroundImage instead of an
                      // item.
                      Packet p = new Packet((short) 999);
                      p.addField(new TypedValue((short) 1,
                          attr.substring(12, attr.length() - 1)));
                      p.addField(new TypedValue((short) 2, 
                          0xffffffff));
                      PageView.images.addElement(p);
                      AppCanvas.imageCount++;
                    } else if (attr.toLowerCase().equals("stretched")) {
                      backgroundStretched = true;
                    }
                  }
                }
                else if (line.startsWith("<p"))
                {
                  // Each paragraph starts from the default text colour, either black or the theme
                  // colour, before its own style is read.
                  if (midletTheme)
                    fontColor = UiDrawing.getIntResource(120);
                  else
                    // reset to black
                    fontColor = 0;
                  // check if the paragraph has style
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    // Only a style that begins with color: is read. The value starts after the 13
                    // characters of style="color: and stops before the closing quote.
                    if (attr.toLowerCase().startsWith("style=\"color:"))
                    {
                      String value = attr.substring(13, attr.length() - 1);
                      fontColor = UiDrawing.parseColor(value);
                    }    
                  }
                  g.setColor(fontColor);
                }
                // start of span
                else if (line.startsWith("<span"))
                {
                  // spanColor is not reset between spans, so a span without a colour reuses the
                  // colour of the previous coloured span, or black if none came before.
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("style=\"color:"))
                    {
                      String value = attr.substring(13, attr.length() - 1);
                      spanColor = UiDrawing.parseColor(value);
                    }
                  }
                  g.setColor(spanColor);
                }
                else if (line.startsWith("<a"))
                {
                  linked = true;
                  boolean mediaLink = false;
                  // Link text is drawn in the theme's link colour, or 0xff (pure blue) when no
                  // theme is set, and the font is underlined at its current size.
                  if (midletTheme)
                    g.setColor(UiDrawing.getIntResource(61));
                  else
                    g.setColor(0xff);
                  g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                  for (int j = 0; j < tokens.size(); j++) {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("href=")) {
                      
                      linkUrl = attr.substring(6, attr.length() - 1);
                      
                      // links not prefixed with 'mig33:' are resolved against baseUrl
                      if (!linkUrl.startsWith("mig33:"))
                        linkUrl = UiDrawing.resolveUrl(linkUrl, baseUrl);

                      // A url ending in .wav, .mid or .mp3 gets a MediaPlayerTask in place of a
                      // url, and activateSelected starts that task.
                      if (linkUrl.endsWith(".wav") || linkUrl.endsWith(".mid") || 
                          linkUrl.endsWith(".mp3"))
                      {
                        mediaLink = true;
                      }
                    }
                  }
                  // first is the index the link's first item will get. The link is only added to
                  // links at </a>, after the text rows have set its last index.
                  link = new Link(items.size(), items.size());
                  
                  // media links get a MediaPlayerTask instead of a url
                  if (mediaLink)
                  {
                    link.player = new MediaPlayerTask(linkUrl, this);
                  }
                  else
                  {
                    link.url = linkUrl;
                  }
                } 
                else if (line.startsWith("<img"))
                {
                  String icon = "";
                  // For image positioning
                  int align = 0;
                  boolean imgLeft = false;
                  int vSpace = 0;
                  int hSpace = 0;
                  // reset lineheight
                  currentLineHeight = 0;
                  for (int j = 0; j < tokens.size(); j++) {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("src=")) {
                      icon = attr.substring(5, attr.length() - 1);
                    }
                    else if (!centered && attr.toLowerCase().startsWith("style=\"float:"))
                    {
                      imgLeft = true;
                      if (attr.toLowerCase().indexOf("right") != -1)
                        align = 2;
                    }
                    else if (attr.toLowerCase().startsWith("hspace="))
                    {
                      hSpace = Integer.parseInt(attr.substring(8, attr.length()-1));
                    }
                    else if (attr.toLowerCase().startsWith("vspace="))
                    {
                      vSpace = Integer.parseInt(attr.substring(8, attr.length()-1));
                    }
                    else if (attr.toLowerCase().startsWith("width="))
                    {
                      currentIconWidth = Integer.parseInt(attr.substring(7, attr.length()-1));
                    }
                    else if (attr.toLowerCase().startsWith("height="))
                    {
                      currentIconHeight = Integer.parseInt(attr.substring(8, attr.length()-1));                    
                    }
                  }
                  
                  // Example: an image 200 wide with hspace 5 raises imageExtent to 210 when 200 is
                  // wider than the widest image so far.
                  if (currentIconWidth > imageExtent)
                  {
                    imageExtent = currentIconWidth + 2 * hSpace;
                  }
                  
                  // The target is items.size(), which is the index of the image item added just
                  // below.
                  Packet p = new Packet((short) 999);
                  p.addField(new TypedValue((short) 1, icon));
                  p.addField(new TypedValue((short) 2, PageView.items.size()));
                  PageView.images.addElement(p);
                  
                  // Three placements. An image wider than contentWidth is placed at the left and
                  // the cursor moves below it. One at most half as wide and not centred may float
                  // with text beside it. Any other image takes its own rows.
                  if (currentIconWidth > contentWidth)
                  {
                    PageView.items.addElement(newImageItem(null, 4+hSpace, yCoord+vSpace, 0, currentIconWidth, currentIconHeight));
                    yCoord += currentIconHeight + 2 * vSpace;
                  }
                  else if (currentIconWidth <= contentWidth/2 && !centered)
                  {
                    PageView.items.addElement(newImageItem(null, 4+hSpace, yCoord+vSpace, 
                      centered ? 1: align, currentIconWidth, currentIconHeight));
                    if (imgLeft)
                    {
                      // text flows beside the floating image
                      yLow = yCoord + currentIconHeight + 2 * vSpace;
                      imgSideMargin = 4 + currentIconWidth + 2*hSpace;
                      runLeft = imgSideMargin;
                      xPos = imgSideMargin;
                    }
                    else
                    {
                      yCoord += currentIconHeight + 2 * vSpace;
                    }
                  }
                  else
                  {
                    PageView.items.addElement(newImageItem(null, 4+hSpace, yCoord+vSpace, 
                      centered ? 1: align, currentIconWidth, currentIconHeight));
                    yCoord += currentIconHeight + 2 * vSpace;
                  }
                  
                  // The image count grows with each image packet added.
                  AppCanvas.imageCount++;
                } 
                else if (line.startsWith("<form"))
                {
                  // A form defaults to get. The action url is resolved against baseUrl.
                  String method = "get";
                  String url = "";
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("method=")) {
                      method = attr.substring(8, attr.length() - 1);
                      method = method.toLowerCase();
                    } else if (attr.toLowerCase().startsWith("action=")) {
                      url = attr.substring(8, attr.length() - 1);
                      url = UiDrawing.resolveUrl(url, baseUrl);
                    }
                  }
                  
                  PageView.currentForm = new RequestBuilder(method, url);
                } 
                else if (line.startsWith("<input"))
                {
                  // define params for the new text field
                  String type = "";
                  String key = "";
                  String displayText = "";
                  String hint = "";
                  // size defaults to 5, which gives a field half as wide as contentWidth.
                  int size = 5;
                  boolean active = false;
                  for (int j = 0; j < tokens.size(); j++) 
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("type=")) 
                    {
                      type = attr.substring(6, attr.length() - 1);
                    } 
                    else if (attr.toLowerCase().startsWith("name=")) 
                    {
                      key = attr.substring(6, attr.length() - 1);
                    } 
                    else if (attr.toLowerCase().startsWith("value=")) 
                    {
                      displayText = attr.substring(7, attr.length() - 1);
                    } 
                    else if (attr.toLowerCase().equals("checked")) 
                    {
                      active = true;
                    }
                    else if (attr.toLowerCase().startsWith("alt=")) 
                    {
                      hint = attr.substring(5, attr.length() - 1);
                    }
                    else if (attr.toLowerCase().startsWith("size=")) 
                    {
                      size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                    }
                  }
                  if (type.length() == 0)
                    type = "text";
                  
                  boolean maskField = false;
                  
                  // A hidden input adds its name and value straight to the open form as a
                  // parameter and lays out no item. Outside a form it is dropped.
                  if (type.equals("hidden"))
                  {
                    if (PageView.currentForm != null)
                    {
                      PageView.currentForm.addParam(new Token(key, displayText));
                    }
                  }
                  else if (type.equals("text") || type.equals("password"))
                  {
                    int width;
                    if (type.equals("password"))
                      maskField = true;
                    // Example with contentWidth 168: size 5 → 84, size 7 → 126, any other size →
                    // 164.
                    if (size == 5) {
                      width = contentWidth / 2;
                    } else if (size == 7) {
                      width = (contentWidth / 4 * 3);
                    } else {
                      width = contentWidth - 4;
                    }
                    // Each field is its own one-item link, so the selection can move onto it, and
                    // the form records the same item index as a parameter.
                    link = new Link(items.size(), items.size());
                    PageView.links.addElement(link);
                    
                    if (PageView.currentForm != null)
                      PageView.currentForm.addParamIndex(items.size());
                    
                    // The field keeps the colour set on g at this point, so text colour tags
                    // around the input decide its colour.
                    items.addElement(newTextFieldItem(key, displayText, hint, maskField, runLeft, yCoord, width, lineHeight, g.getColor()));
                    
                    runLeft = 4;
                    xPos = 4;
                    yCoord += lineHeight;
                    
                    contentHeight = yCoord;
                    currentLineHeight = g.getFont().getHeight();
                    
                  }
                  else if (type.equals("submit") || type.equals("reset"))
                  {
                    link = new Link(items.size(), items.size());
                    PageView.links.addElement(link);
                    
                    if (PageView.currentForm != null)
                      PageView.currentForm.addParamIndex(items.size());
                    
                    // The button is as wide as its text. formIndex is forms.size(), which is the
                    // index the open form takes when </form> appends it; activateSelected uses it
                    // to build that form's request.
                    items.addElement(newButtonItem(key, displayText, runLeft, yCoord, g.getFont().stringWidth(displayText), lineHeight, PageView.forms.size()));
                    
                    runLeft = 4;
                    xPos = 4;
                    yCoord += lineHeight;
                    
                    contentHeight = yCoord;
                    currentLineHeight = g.getFont().getHeight();
                  }
                  else if (type.equals("checkbox"))
                  {
                    // A checkbox is a 12 pixel item that stays on the current row.
                    int optionSize = 12;
                    link = new Link(items.size(), items.size());
                    PageView.links.addElement(link);
                    
                    if (PageView.currentForm != null)
                      PageView.currentForm.addParamIndex(items.size());
                    
                    items.addElement(newCheckboxItem(key, active, runLeft, yCoord, optionSize, lineHeight));
                    
                    // the following text goes right of the checkbox
                    imgSideMargin = optionSize + 6;
                    runLeft = imgSideMargin;
                    xPos = imgSideMargin;
                    
                    currentLineHeight = g.getFont().getHeight() > optionSize ? g.getFont().getHeight() : optionSize;
                  }
                }
                else if (line.startsWith("<select"))
                {
                  // While set, text lines are taken as labels for the pending option instead of
                  // being laid out.
                  inElement = true;                
                  int width = 5;
                  String key = "";
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("name="))
                    {
                      key = attr.substring(6, attr.length() - 1);
                    }
                    else if (attr.toLowerCase().startsWith("size="))
                    {
                      width = Integer.parseInt(attr.substring(6, attr.length() - 1));
                    }
                  }
                  
                  // The same width rule as text inputs: 5 gives half, 7 gives three quarters, and
                  // anything else gives contentWidth less 4.
                  if (width == 5)
                  {
                    width = contentWidth / 2;
                  }
                  else if (width == 7)
                  {
                    width = contentWidth / 4 * 3;
                  }
                  else
                  {
                    width = contentWidth - 4;
                  }
                  
                  select = new ItemList(key, runLeft, yCoord, 0, width, null, g.getColor());
                  
                  select.items = new Vector();
                }
                else if (line.startsWith("<option"))
                {
                  String displayText = "";
                  for (int j=0; j<tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("value=")) {
                      displayText = attr.substring(7, attr.length() - 1);
                    } 
                    else if (attr.toLowerCase().equals("selected")) {
                      // A selected option records its own position, which is the number of options
                      // already collected.
                      select.savedIndex = select.items.size();
                    }
                  }
                  // The key stays null until the text line inside the option sets it.
                  token = new Token(null, displayText);
                }
                else if (line.startsWith("<menu "))
                {
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("type="))
                    {
                      menuType = attr.substring(6, attr.length() - 1);
                    }
                    else if (attr.toLowerCase().startsWith("title="))
                    {
                      menuTitle = attr.substring(7, attr.length() - 1);
                    }
                    else if (attr.toLowerCase().startsWith("label="))
                    {
                      menuLabel = attr.substring(7, attr.length() - 1);
                    }
                  }
                  PageView.currentMenu = new MenuList(menuType, menuTitle, menuLabel);
                }
                else if (line.startsWith("<menuitem"))
                {
                  String attr;
                  String label = null;
                  String href = null;
                  for (int j = 0; j < tokens.size(); j++)
                  {
                    attr = (String) tokens.elementAt(j);
                    if (attr.toLowerCase().startsWith("label="))
                    {
                      label = attr.substring(7, attr.length() - 1);
                    }
                    else if (attr.toLowerCase().startsWith("href="))
                    {
                      href = attr.substring(6, attr.length() - 1);
                    }
                  }
                  // Entries that appear outside an open menu are dropped.
                  if (PageView.currentMenu != null)
                    PageView.currentMenu.addEntry(label, href);
                }
                else if (line.startsWith("<style"))
                {
                  for (int j=0; j<tokens.size(); j++)
                  {
                    String attr = (String) tokens.elementAt(j);
                    // The attribute match is case-sensitive and only checks the start of the
                    // attribute text.
                    if (attr.startsWith("midletTheme"))
                    {
                      midletTheme = true;
                      // set default font color
                      fontColor = UiDrawing.getIntResource(120);
                      // reset colour
                      g.setColor(fontColor);
                    }
                  }
                }
              } 
              else 
              {
                // Text inside a select labels the pending option; everything else is decoded,
                // split into words and wrapped.
                if (!inElement)
                {
                  if (line.indexOf('&') >= 0)
                  {
                    int pos = 0;
                    // numeric entities are shown as '*'
                    while ((pos = line.indexOf("&#")) != -1)
                    {
                      int end = pos;
                      int lineLength = line.length();
                      for (int n = pos;  n < lineLength; n++)
                      {
                        if (line.charAt(n) == ';')
                        {
                          end = n;
                          break;
                        }
                      }
                      // An "&#" with no ';' after it stops the loop and leaves the rest of the
                      // line as it is. Example: a&#123;b → a*b.
                      if (end == pos) break;
                      line = line.substring(0, pos) + "*" + line.substring(end + 1);
                    }
                    // Named entities are replaced only after every numeric entity has become '*'.
                    line = UiDrawing.replaceText(line, "&copy;", "(c)");
                    line = UiDrawing.replaceText(line, "&amp;", "&");
                    line = UiDrawing.replaceText(line, "&lt;", "<");
                    line = UiDrawing.replaceText(line, "&gt;", ">");
                    line = UiDrawing.replaceText(line, "&nbsp;", " ");
                  }
                
                  // Each space ends a word, so two spaces in a row produce an empty word. The text
                  // after the last space is added after the loop. Example: "a b c" → a, b, c.
                  Vector words = new Vector();
                  int offset = 0; // offset is the index at which the current word starts
                  int index;
                  while ((index = line.indexOf(" ", offset)) >= 0)
                  {
                    if (index > 0)
                      words.addElement(line.substring(offset, index));
                    else
                      words.addElement(" ");
                    offset = index + 1;
                  }
                
                  if (index == -1 && offset >= 0) {
                    words.addElement(line.substring(offset, line.length()));
                  }
                
                  // The row is at least as tall as the current font; a taller earlier run on the
                  // same row keeps its height.
                  currentLineHeight = (currentLineHeight > g.getFont().getHeight()) ? currentLineHeight : g.getFont().getHeight();
                
                  // The row background starts at x 0 when the text starts at the left margin, and
                  // at the text's own x otherwise.
                  if (inDiv)
                    filledRect = new FilledRect(divBgColor, (xPos==4) ? 0 : xPos, yCoord);
                  for (int wordIndex = 0; wordIndex < words.size(); wordIndex++)
                  {
                    int stringWidth = g.getFont().stringWidth(words.elementAt(wordIndex).toString());
                    // A word that fits with a leading space after pending text is appended.
                    // Example: contentWidth 168, xPos 100, space 3, word 40 → 43 ≤ 68, so xPos
                    // becomes 143.
                    if (wrapped.length() > 0 && g.getFont().stringWidth(" ") + stringWidth <= contentWidth - xPos)
                    {
                      // we have at least one word in there, so add a blank separator
                      wrapped = wrapped.concat(" " + words.elementAt(wordIndex));
                      xPos = xPos + g.getFont().stringWidth(" ") + stringWidth;
                    }
                    // The line is currently empty and the word fits.
                    else if (wrapped.length() == 0 && g.getFont().stringWidth(words.elementAt(wordIndex).toString()) <= contentWidth - xPos)
                    {
                      wrapped = (String) words.elementAt(wordIndex);
                      xPos = xPos + stringWidth;
                    } 
                    // The word is wider than a line, so it is split over several lines.
                    else if (g.getFont().stringWidth(words.elementAt(wordIndex).toString()) > contentWidth - imgSideMargin)
                    {
                      int fitCount;
                      String part = words.elementAt(wordIndex).toString();
                      do
                      {
                        fitCount = 0;
                        while (part.length() >= fitCount + 1)
                        {
                          // fitCount counts how many leading characters of the word still fit,
                          // after the pending text when there is some. With pending text that
                          // leaves no room, fitCount stays 0 and only the pending text is emitted.
                          if (wrapped.length() > 0 && g.getFont().stringWidth(wrapped + " " + part.substring(0, fitCount + 1)) <= contentWidth - imgSideMargin)
                          {
                            fitCount++;
                            continue;
                          }
                          if (wrapped.length() != 0 || g.getFont().stringWidth(part.substring(0, fitCount + 1)) > contentWidth - imgSideMargin)
                            break;
                          fitCount++;
                        }
                        // The piece goes out as one text item; link text gets kind 7, other text
                        // kind 1.
                        if (wrapped.length() > 0)
                        {
                          // print the word part
                          items.addElement(newTextItem(wrapped + " " + part.substring(0, fitCount), g, runLeft, yCoord, 0, g.getFont().getSize(), linked ? 7 : 1));
                        }
                        else
                        {
                          items.addElement(newTextItem(part.substring(0, fitCount), g, runLeft, yCoord, 0, g.getFont().getSize(), linked ? 7 : 1));
                        }
                        wrapped = "";
                        // let the remainder of the word wrap around...
                        part = part.substring(fitCount, part.length());
                        // Inside a div, each emitted row closes its background rectangle at the
                        // screen's right edge.
                        if (inDiv)
                        {
                          filledRect.right = AppCanvas.screenWidth;
                          filledRect.bottom = yCoord + currentLineHeight;
                          decorations.addElement(filledRect);
                        }
                        yCoord += currentLineHeight;
                        currentLineHeight = g.getFont().getHeight();
                        
                        // While the new row still lies beside a floating image it starts at the
                        // side margin. Otherwise it goes back to 4, and the float state is
                        // cleared.
                        if (yCoord < yLow)
                        {
                          runLeft = imgSideMargin;
                          xPos = g.getFont().stringWidth(part) + imgSideMargin;
                          // if div, add a new decoration
                          if (inDiv)
                          {
                            filledRect = new FilledRect(divBgColor, imgSideMargin, yCoord);
                          }
                        }
                        else
                        {
                          runLeft = 4;
                          xPos = g.getFont().stringWidth(part) + 4;
                          imgSideMargin = 0;
                          currentIconHeight = 0;
                          if (inDiv)
                          {
                            filledRect = new FilledRect(divBgColor, 0, yCoord);
                          }
                        }
                      } 
                      while (g.getFont().stringWidth(part) > contentWidth - imgSideMargin);
                      // and give the rest back to the line
                      wrapped = part;
                    } 
                    else 
                    {
                      // have we got any text? then add it to items and start a new line
                      if (wordIndex != 0)
                      {
                        items.addElement(newTextItem(wrapped, g, runLeft, yCoord, 0, g.getFont().getSize(), linked ? 7 : 1));
                        if (inDiv)
                        {
                          filledRect.right = AppCanvas.screenWidth;
                          filledRect.bottom = yCoord + g.getFont().getHeight();
                          decorations.addElement(filledRect);
                        }
                        // Every row emitted while inside a link moves the link's last index
                        // forward, so a link spanning rows highlights all of them.
                        if (linkUrl != null)
                        {
                          link.last = items.size()-1;
                        }
                      }
                        
                      // center the finished line if needed
                      int j = items.size() - 1;
                      while (centered && j >= 0 && (((ViewState) items.elementAt(j)).kind == 1 || ((ViewState) items.elementAt(j)).kind == 7) && (((ViewState) items.elementAt(j)).top == yCoord))
                      {
                        ((ViewState) items.elementAt(j)).align = 1;
                        ((ViewState) items.elementAt(j)).left += (contentWidth - xPos) / 2;
                        j--;
                      }
                      // The word that did not fit opens the new row. xPos below is set from its
                      // width plus the row's left edge.
                      wrapped = (String) words.elementAt(wordIndex);
                      yCoord += currentLineHeight;
                      currentLineHeight = g.getFont().getHeight();
                      
                      if (yCoord < yLow)
                      {
                        runLeft = imgSideMargin;
                        xPos = stringWidth + imgSideMargin;
                        // if div, add a new decoration
                        if (inDiv)
                        {
                          filledRect = new FilledRect(divBgColor, imgSideMargin, yCoord);
                        }
                      }
                      else
                      {
                        runLeft = 4;
                        xPos = stringWidth + 4;
                        imgSideMargin = 0;
                        currentIconHeight = 0;
                        if (inDiv)
                        {
                          filledRect = new FilledRect(divBgColor, 0, yCoord);
                        }
                      }
                    }
                    
                    // print the remaining text after the last word
                    if (wrapped != null && wrapped.length() > 0 && wordIndex == words.size()-1)
                    {
                      items.addElement(newTextItem(wrapped, g, runLeft, yCoord, 0, g.getFont().getSize(), linked ? 7 : 1));
                      xPos += g.getFont().stringWidth(" ");
                      runLeft = xPos;
                      wrapped = "";
                      
                      if (linkUrl != null)
                      {
                        link.last = items.size()-1;
                      }
                      
                      if (inDiv)
                      {
                        filledRect.right = AppCanvas.screenWidth;
                        filledRect.bottom = yCoord + currentLineHeight;                  
                        decorations.addElement(filledRect);
                      }
                    }
                  }
                }
                else
                {
                  // The text line inside an option becomes its key, which is the label shown in
                  // the select.
                  token.key = line;
                }
              }
            }
          }
        }
        
        // set the initial screen bottom
        viewHeight = AppCanvas.screenHeight - AppCanvas.headerHeight - 2;
        // The first screen shows page y 0 down to viewHeight.
        scrollBottom = viewHeight;
      
        // The first link on the page is selected whenever one exists.
        if (PageView.links.size() > 0) {
          PageView.selectedIndex = 0;
        }

        // imageIndex is 1-based and counts the entry currently being fetched; onImageLoaded
        // advances it.
        if (images.size() > 0) {
          AppCanvas.imageCount = images.size();
          AppCanvas.imageIndex = 1;
        }
                  
        // Only the first image is requested here. Each call to onImageLoaded then requests the
        // next one that is still missing.
        if (images.size() > 0) {
          gateway.sendLookup(
            ((Packet) images.elementAt(AppCanvas.imageIndex - 1)).getStringField((short) 1),
            ((Packet) images.elementAt(AppCanvas.imageIndex - 1)).getIntField((short) 2).intValue(), true);
        }
      }
    }
    
    // The repaint is requested after both locks are released.
    canvas.refresh(Integer.MAX_VALUE);
  }
  
  // Builders for the laid out page items.
  ViewState newTextItem(String text, Graphics g,
      int left, int top, int align, int fontSize, int kind)
  {
    // The right and bottom edges follow the text. Example: left 4, text 50 wide, font 12 high at
    // top 30 → 54 and 42.
    ViewState item = new ViewState();
    item.kind = kind;
    item.align = align;
    item.textLabel = new TextLabel(g, text);
    item.left = left;
    item.top = top;
    item.right = left + g.getFont().stringWidth(text);
    item.bottom = top + g.getFont().getHeight();
    return item;
  }
  
  /**
   * Builds an image item; a null image is drawn as a placeholder sprite until onImageLoaded sets
   * it.
   */
  ViewState newImageItem(Image image, int left, int top, int align, int width, int height)
  {
    ViewState item = new ViewState();
    item.kind = 5;
    item.align = align;
    // align 1 centres the image. Example: contentWidth 168, width 40 → 64.
    if (align == 1)
      item.left = contentWidth / 2 - width / 2;
    else
      item.left = left;
    item.top = top;
    item.right = item.left + width;
    item.bottom = top + height;
    item.image = image;
    return item;
  }
  
  /**
   * Builds a text field item, kind 4, spanning width × height from (x, y).
   */
  ViewState newTextFieldItem(String key, String displayText, String hint, boolean isPassword, int x, int y, 
    int width, int height, int color)
  {
    ViewState item = new ViewState();
    item.formField = new FormField(key, displayText, hint, isPassword, color);
    item.kind = 4;
    item.left = x;
    item.top = y;
    item.right = x + width;
    item.bottom = y + height;
    return item;
  }
  
  ViewState newSelectItem(ItemList select, int x, int y, int columnWidth, int lineheight)
  {
    ViewState item = new ViewState();
    item.itemList = select;
    item.kind = 6;
    item.left = x;
    item.top = y;
    item.right = x + columnWidth;
    item.bottom = y + lineheight;
    return item;
  }
  
  /**
   * Builds a button item, kind 2, whose formIndex selects the form in forms that activateSelected
   * submits.
   */
  ViewState newButtonItem(String key, String displayText, int x, int y, int columnWidth, int lineheight, int formIndex)
  {
    ViewState item = new ViewState();
    item.gradientBar = new GradientBar(key, displayText);
    item.kind = 2;
    item.formIndex = formIndex;
    item.left = x;
    item.top = y;
    item.right = x + columnWidth;
    item.bottom = y + lineheight;
    return item;
  }
  
  /**
   * Builds a textarea item, kind 8, which activateSelected opens in an edit box.
   */
  ViewState newTextAreaItem(int x, int y, int columnWidth, int lineheight, TextBox textbox)
  {
    ViewState item = new ViewState();
    item.textBox = textbox;
    item.kind = 8;
    item.left = x;
    item.top = y;
    item.right = x + columnWidth;
    item.bottom = y + lineheight;
    return item;
  }
  
  /**
   * Builds a checkbox item, kind 3, whose state is toggled by activateSelected.
   */
  ViewState newCheckboxItem(String key, boolean active, int x, int y, int columnWidth, int lineheight)
  {
    ViewState item = new ViewState();
    item.selectIcon = new SelectIcon(key, active);
    item.kind = 3;
    item.left = x;
    item.top = y;
    item.right = x + columnWidth;
    item.bottom = y + lineheight;
    return item;
  }
  
  /**
   * Handles one fetched image and then moves through the images list: an entry whose url already
   * appeared earlier reuses that image, and the first entry needing a new download is requested
   * before returning. itemIndex -1 sends the data to the background.
   */
  public void onImageLoaded(byte[] data, int itemIndex, int dataType)
  {
    if (images.size() > 0) {

      ViewState item;
      
      synchronized (PageView.class)
      {
        Image image = null;
      
        // Null data leaves the target without an image, and processing still moves on to the next
        // entry.
        if (data != null) {
          image = Image.createImage(data, 0, data.length);
        
          if (itemIndex != -1)
            ((ViewState) items.elementAt(itemIndex)).image = image;
          else 
            backgroundImage = image;
        }

        AppCanvas.imageIndex++;
        image = null;
        // reuse images already loaded for the same url, request the next missing one
        while (AppCanvas.imageIndex <= AppCanvas.imageCount)
        {
          String url = ((Packet) images.elementAt(AppCanvas.imageIndex-1)).getStringField((short) 1);
          int targetIndex = ((Packet) images.elementAt(AppCanvas.imageIndex-1)).getIntField((short) 2).intValue();
          // The search covers the current entry too, so a url always matches at least itself. A
          // match on itself yields the not-yet-loaded null image, which triggers a request for it.
          for (int j = 0; j <= AppCanvas.imageIndex-1; j++)
          {
            if (((Packet) images.elementAt(j)).getStringField((short) 1).equals(url))
            {
              int idx = ((Packet) images.elementAt(j)).getIntField((short) 2).intValue();
              if (idx != -1)
              {
                item = ((ViewState) items.elementAt(idx));
                image = item.image;
              }
              else
              {
                image = backgroundImage;
              }
              break;
            }
          }
          
          if (image == null)
          {
            gateway.sendLookup(((Packet) images.elementAt(AppCanvas.imageIndex - 1)).getStringField((short) 1),
                ((Packet) images.elementAt(AppCanvas.imageIndex - 1)).getIntField((short) 2).intValue(), true);
            // The next call to onImageLoaded continues from this entry once its data arrives.
            return;
          }
          ((ViewState) items.elementAt(targetIndex)).image = image;
          AppCanvas.imageIndex++;
        }
      }
    }
  }
  
  /**
   * Draws the background, the div rectangles, the visible items, an open select list, the scroll
   * arrows and the status strip. With progressOnly set, only the progress sprite and the corner
   * dots are drawn. The result is true when an item of the selected link was reached before the
   * first item below the window.
   */
  public boolean paint(Graphics g, boolean progressOnly)
  {
    // first and last item of the selected link
    int linkFirst = -1;
    int linkLast = -1;
    boolean selectionVisible = false;
    
    // If the timer has not yet been started and we are loading, then
    // schedule the timer for animating.
    if (timer == null && loading) {
      // The refresh timer starts on the first paint that finds loading set and no timer running.
      start(false);
    }
 
    /* paint area only if it is a real paint */
    if (!progressOnly)
    {
      /* background (image) */
      if (midletTheme)
        UiDrawing.drawFrame(g, 0, AppCanvas.headerHeight, 
          2, AppCanvas.screenWidth, AppCanvas.screenHeight-AppCanvas.headerHeight);
      else
        UiDrawing.drawImageFrame(g, 0, AppCanvas.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight-AppCanvas.headerHeight, 
          backgroundImage, backgroundColor, backgroundStretched);
    
      if (UiDrawing.hasElements(rawLines))
      {
        // The selected link's item range is read once, and every item inside it is drawn
        // highlighted.
        if (selectedIndex != -1)
        {
          linkFirst = ((Link) links.elementAt(selectedIndex)).first;
          linkLast = ((Link) links.elementAt(selectedIndex)).last;
        }
      
        FilledRect rect = null;
        
        if (decorations.size() > 0)
        {
          for (int j=0; j<=decorations.size()-1; j++)
          {
            rect = (FilledRect) decorations.elementAt(j);
            // Rectangles are stored in row order, so drawing stops at the first one that starts
            // below the window.
            if (rect.top > scrollBottom) break;
            if (rect.bottom < scrollY) continue;
            
            // Rectangles are shifted by the horizontal scroll and by topOffset less scrollY, the
            // same offset used for items.
            rect.fill(g, -scrollX, topOffset - scrollY);
          }
        }
        
        for (int i=0; i<=items.size()-1; i++)
        {
          ViewState item = (ViewState) items.elementAt(i);
          
          // If item is not visible, break out of loop
          if (item.top > scrollBottom)
            break;
          
          // Items whose index lies between the selected link's first and last item, inclusive, are
          // drawn highlighted.
          boolean highlighted = (selectedIndex != -1 && i >= linkFirst && i <= linkLast);
          if (highlighted) selectionVisible = true;
          // The selection flag is set before this check, so a highlighted item above the window
          // still counts toward the return value.
          if (item.bottom < scrollY)
            continue;
          
          if (item.kind == 1 || item.kind == 7)
          {
            item.textLabel.draw(g, item.left - scrollX, topOffset + item.top - scrollY, highlighted, midletTheme);
            continue;
          }
          if (item.kind == 5)
          {
            if (item.image != null)
            {
              g.drawImage(item.image, item.left - scrollX, topOffset + item.top - scrollY, Graphics.TOP | Graphics.LEFT);
              if (highlighted)
              {
                if (midletTheme)
                  g.setColor(UiDrawing.getIntResource(121));
                else
                  g.setColor(0);
                g.drawRect(item.left - scrollX, topOffset + item.top - scrollY + 1, 
                  item.right - item.left, 
                  item.bottom - item.top - 2);
                statusText = UiDrawing.getStringResource(129);
              }
            }
            else
            {
              // draw the default image
              // The placeholder is centred in the space the image will take.
              UiDrawing.drawSpriteCell(g, loading ? 0x21 : 0x25, item.left + (item.right - item.left) / 2 - scrollX,
                  topOffset + item.top + (item.bottom - item.top) / 2 - scrollY, Graphics.TOP | Graphics.LEFT);
            }
            continue;
          }
          if (item.kind == 4)
          {
            item.formField.paint(g, item.left - scrollX, topOffset + item.top - scrollY,
                    item.right - scrollX, topOffset + item.bottom - scrollY, highlighted);
            continue;
          }
          if (item.kind == 2)
          {
            item.gradientBar.paint(g, item.left - scrollX, topOffset + item.top - scrollY,
                    item.right - scrollX, topOffset + item.bottom - scrollY, highlighted);
            continue;
          }
          if (item.kind == 6)
          {
            item.itemList.drawItemBox(g, item.left - scrollX, topOffset + item.top - scrollY,
              item.right - scrollX, topOffset + item.bottom - scrollY, highlighted);
            continue;
          }
          if (item.kind == 8)
          {
            item.textBox.drawWrappedText(g, item.left - scrollX, topOffset + item.top - scrollY,
              item.right - scrollX, topOffset + item.bottom - scrollY, highlighted);
            continue;
          }
          if (item.kind == 3)
          {
            item.selectIcon.paint(g, item.left - scrollX, topOffset + item.top - scrollY, highlighted);
            continue;
          }
        }
        // if we've got an open select then paint it on top
        if (AppCanvas.menuOpen)
        {
          // An open select draws its option list last, on top of the page, taken from the selected
          // link's first item.
          ViewState item = (ViewState) items.elementAt(((Link) links.elementAt(selectedIndex)).first);
          item.itemList.paint(g);
        }
        // scroll indicators
        if (scrollY > 0)
          UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth-12-1, AppCanvas.headerHeight+2);
        if (scrollBottom < contentHeight)
          UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth-12-1, AppCanvas.screenHeight-12-2);
        if (scrollX > 0)
          UiDrawing.drawScrollLeftIcon(g, true, 4, AppCanvas.screenHeight-(lineSpacing)+6);                
        // Example: imageExtent 210, contentWidth 168, scrollX 20 → 210 - 20 - 168 = 22 > 0, so the
        // right arrow is shown.
        if (imageExtent > contentWidth && imageExtent-scrollX-contentWidth > 0)
          UiDrawing.drawScrollRightIcon(g, true, AppCanvas.screenWidth-2,
            AppCanvas.screenHeight-(lineSpacing)+6);
      }
      /* we don't paint the title bar for the menu view */
      if (AppCanvas.screenMode != 0x03)
        paintTitleBar(g, title, statusText);
    }
    if (loading)
    {
      // loop the progress animation frames
      if (animationFrame > 0x1f) animationFrame = 0x1c;
      UiDrawing.drawSpriteCell(g, animationFrame, AppCanvas.screenWidth-2-2-12, 
          AppCanvas.screenHeight-2-lineSpacing/2-6-1, Graphics.TOP | Graphics.LEFT);
      animationFrame++;
    }
    
    // The corner dots are drawn on every paint, including progress-only paints.
    UiDrawing.drawCornerDots(g, 0, AppCanvas.headerHeight, 
          2, AppCanvas.screenWidth, AppCanvas.screenHeight-AppCanvas.headerHeight);
    return selectionVisible;
  }

  /**
   * paint title bar
   * @param g
   * @param title page title
   * @param message status message
   */
  public void paintTitleBar(Graphics g, String title, String message) {
    // Draws the bottom strip in the small plain font and clips to it, so a long message cannot
    // spill outside the strip.
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
    // Constrain clipping (in case the image or text overflows).
    g.setClip(2, AppCanvas.screenHeight - lineSpacing-2, AppCanvas.screenWidth - 4, lineSpacing);
    
    UiDrawing.drawTiledBackground(g, 2, AppCanvas.screenHeight - lineSpacing-2, AppCanvas.screenWidth - 4, lineSpacing);
    
    if (message != null)
    {
      g.setColor(0x00ffffff);
      // The message is drawn in white and cut to contentWidth less 20 pixels. Example:
      // contentWidth 168 → 148.
      g.drawString(AppCanvas.truncateToWidth(message, contentWidth - 8 - 12, g),
        4+2, AppCanvas.screenHeight - lineSpacing-2, Graphics.TOP | Graphics.LEFT);
    }
    // The whole screen again for the frame drawn after the strip.
    g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
  }

  /**
   * activate the selected link in a page
   * @return a string that can be worked out by the caller to determine the appropriate course of action
   * (for which links may need a different course of action)
   */
  public String[] activateSelected() {
    // selectedIndex must be a valid index into links; with -1 the elementAt call throws. The
    // returned array is null except for links without a player and for buttons.
    synchronized (this)
    {
      Link link = (Link) links.elementAt(selectedIndex);
      ViewState item = (ViewState) items.elementAt(link.first);
      // if a link or an image was selected
      if (item.kind == 7 || item.kind == 5)
      {
        if (link.player == null)
        {     
          int kind = ((Link) links.elementAt(selectedIndex)).kind;
          String[] params = new String[3];
        
          // Kinds 0 and 4 return the kind and the url, kind 2 returns "2" and the detail, and any
          // other kind returns only the kind, leaving the other slots null.
          if (kind == 0 || kind == 4)
          {
            params[0] = kind + "";
            params[1] = ((Link) links.elementAt(selectedIndex)).url;
          }
          else if (kind == 2)
          {
            params[0] = "2";
            params[1] = ((Link) links.elementAt(selectedIndex)).detail;
          }
          else
          {
            params[0] = ((Link) links.elementAt(selectedIndex)).kind + "";
          }
          return params;
        }
        else
        {
          // A media link starts its player and the method returns null.
          link.player.start();
        }
      }
      else if (item.kind == 2)
      {
        // The button's formIndex picks the form laid out around it, and that form builds the
        // request array.
        RequestBuilder form = (RequestBuilder) forms.elementAt(item.formIndex);
        return form.buildRequest();
      } // handle select
      else if (item.kind == 6)
      {
        // Opening the select makes paint draw its list and routes the next and previous keys to
        // the list.
        AppCanvas.menuOpen = true;
      } // toggle for checkboxes
      else if (item.kind == 3)
      {
        item.selectIcon.highlighted = !item.selectIcon.highlighted;
      } // edit box for text fields
      else if (item.kind == 4)
      {
        // Opens the canvas edit box with the field's label text and its current value;
        // setFieldValue later stores the edited text.
        canvas.showEditBox(item.formField.displayText, item.formField.value, 320, 0, 47);
      } // ...ditto for textareas
      else if (item.kind == 8)
      {
        canvas.showEditBox(item.textBox.label, item.textBox.text, 320, 0, 47);
      }
    }
    return null;
  }

  /**
   * set field data after edit box
   * @param fieldData
   */
  public void setFieldValue (String fieldData)
  {
    synchronized (this)
    {
      // Writes edited text into the field or textarea that is the selected link's first item; any
      // other kind is left unchanged.
      ViewState item = (ViewState) items.elementAt(((Link) links.elementAt(selectedIndex)).first);
      if (item.kind == 4)
      {
        item.formField.value = fieldData;
      }
      else if (item.kind == 8)
      {
        item.textBox.text = fieldData;
      }
    }
  }
  
  /**
   * clear selection in field
   */
  public void clearField ()
  {
    synchronized (this)
    {
      // For a select, rememberSelection is called on its ItemList; any other kind is left
      // unchanged.
      ViewState item = (ViewState) items.elementAt(((Link) links.elementAt(selectedIndex)).first);
      if (item.kind == 6)
      {
        item.itemList.rememberSelection ();
        return;
      }
    }
  }
  
  /**
   * scroll the page view up by a page
   */
  public void scrollUp() {
    synchronized (this)
    {
      if (!AppCanvas.menuOpen)
      {
        // nothing to do when the top of the page is shown
        if (scrollY == 0) return;
        // Moves up one full view. Example: viewHeight 200, scrollY 300 → window 100 to 300. With
        // scrollY 150 the window goes to 0 to min(contentHeight, 200).
        if (scrollY - viewHeight > 0)
        {
          scrollBottom = scrollY;
          scrollY = scrollY - viewHeight;
        }
        else
        {
          scrollY = 0;
          scrollBottom = (contentHeight > viewHeight) ? viewHeight : contentHeight;
        }
      
        boolean found = false;
        int j = 0;
        int k = 0;
        // select the first link that is visible after scrolling
        while (j + 1 <= links.size() - 1)
        {
          // Set the last valid link index
          k = j;
          int linkOffset = ((ViewState) items.elementAt(((Link) links.elementAt(j + 1)).first)).top;
          // If link is above the visible area, continue with loop
          if (linkOffset <= scrollY)
          {
            j++;
            continue;
          }
        
          // If link is visible, take it
          if (linkOffset < scrollBottom)
          {
            j++;
            found = true;
          }
          break;
        }

        if (found) 
        {
          selectedIndex = j;
        } 
        else if (links.size() > 0)
        {
          selectedIndex = k;
        }
      }
    }
    // Scrolling clears the status text even when the select list is open.
    statusText = null;

    canvas.refresh(Integer.MAX_VALUE);
  }

  /**
   * scroll the page view down by a page
   */
  public void scrollDown()
  {
    synchronized (this)
    {
      if (!AppCanvas.menuOpen)
      {
        // nothing to do when the bottom of the page is shown
        if (scrollBottom == contentHeight)
        {
          return;
        }
      
        // Moves down one full view while a full view remains. Otherwise the window is pinned to
        // the end of the page, with its top clamped at 0 for short pages.
        if (scrollBottom + viewHeight <= contentHeight)
        {
          scrollY = scrollBottom;
          scrollBottom += viewHeight;
        }
        else
        {
          // We have reached bottom-most limit
          scrollBottom = contentHeight;
          scrollY = (contentHeight > viewHeight) ? contentHeight - viewHeight : 0;
        }
      
        boolean found = false;
        int j = 0;
        int k = 0;
        // select the first link that is visible after scrolling
        while (j + 1 <= links.size() - 1)
        {
          // Set the last valid link index
          k = j;
          int linkOffset = ((ViewState) items.elementAt(((Link) links.elementAt(j + 1)).first)).top;
          // If link is above the visible area, continue with loop
          if (linkOffset <= scrollY)
          {
            j++;
            continue;
          }
        
          // If link is visible, take it
          if (linkOffset < scrollBottom)
          {
            j++;
            found = true;
          }
          break;
        }

        if (found) 
        {
          selectedIndex = j;
        } 
        else if (links.size() > 0)
        {
          selectedIndex = k;
        }
      }
    }
    statusText = null;
    
    canvas.refresh(Integer.MAX_VALUE);
  }

  /**
   * select the next selectable element in the page view
   */
  public void selectNext()
  {
    synchronized (this)
    {
      if (AppCanvas.menuOpen)
      {
        ViewState item = (ViewState) items.elementAt(((Link) links.elementAt(selectedIndex)).first);
        item.itemList.moveDown ();
      }
      else
      {
        // With a next link available, it is selected when its top is less than pageStepDown below
        // scrollY, or when the bottom of the page is already shown.
        if (selectedIndex != -1 && selectedIndex < links.size() - 1)
        {
          int i = selectedIndex;
          int linkOffset = 0;
          boolean exists = false;
          if (i + 1 < links.size())
          {
            linkOffset = ((ViewState) items.elementAt(((Link) links.elementAt(i + 1)).first)).top;
            exists = true;
          }
          if (exists)
          {
            if (scrollBottom >= contentHeight || linkOffset < pageStepDown + scrollY)
              selectedIndex = i + 1;

            // no scrolling needed while the next item is well on screen
            if (linkOffset < pageStepDown + scrollY)
            {
              canvas.refresh(Integer.MAX_VALUE);  
              return;
            }
          }
        }

        // At this point, we need to scroll by some amount.
        if (scrollBottom < contentHeight)
        {
          // Otherwise the view scrolls down 20 pixels, or by whatever is left when less than 20
          // remains.
          if (contentHeight - scrollBottom > 20)
          {
            scrollY = scrollY + 20;
            scrollBottom = scrollBottom + 20;
          }
          else
          {
            scrollY = scrollY + contentHeight - scrollBottom;
            scrollBottom = contentHeight;
          }
        }

        // select the first link once it is on screen
        if (selectedIndex == -1 && links.size() > 0 
               && ((ViewState) items.elementAt(((Link) links.elementAt(0)).first)).top < scrollY + pageStepDown)
        {
          selectedIndex = 0;
        }

      
        statusText = null;
      }
    }
    canvas.refresh(Integer.MAX_VALUE);
  }

  /**
   * select the previous selectable element in the page view
   */
  public void selectPrevious()
  {
    synchronized (this)
    {
      if (AppCanvas.menuOpen)
      {
        // With the select list open, the key moves inside the list and the page does not scroll.
        ViewState item = (ViewState) items.elementAt(((Link) links.elementAt(selectedIndex)).first);
        item.itemList.moveUp();
        return;
      }
    
      // hilight the previous link
      if (selectedIndex > 0)
      {
        int i = selectedIndex;
        int linkOffset = 0;
        boolean exists = false;
        if (i - 1 >= 0)
        {
          linkOffset = ((ViewState) items.elementAt(((Link) links.elementAt(i - 1)).first)).top;
          exists = true;
        }
        // If item is visible, set the new selected item
        if (exists && (scrollY == 0 || linkOffset > pageStepUp + scrollY))
        {
          selectedIndex = i - 1;
          // no scrolling needed while the item is well on screen
          if (linkOffset > pageStepUp + scrollY)
          {
            return;
          }
        }
      }

      // At this point, we need to scroll by some amount,
      // unless the top of the page is already shown.
      if (scrollY == 0)
      {
        return;
      }

      // The view moves up 20 pixels, or to the page top when less than 20 remain.
      if (scrollY > 20)
      {
        scrollY = scrollY - 20;
        scrollBottom = scrollBottom - 20;
      }
      else
      {
        scrollBottom = scrollBottom - scrollY;
        scrollY = 0;
      }
      statusText = null;
    }
  }
  
  /**
   * Appends a title and url pair unless the last entry has the same title, so revisiting the same
   * page twice in a row adds one entry.
   */
  public void pushHistory (String title, String url)
  {
    if (PageView.history.size() == 0)
    {
      PageView.history.addElement(new String[]{title, url});
    }
    else if (!((String[]) PageView.history.lastElement())[0].equals(title))
    {
      PageView.history.addElement(new String[]{title, url});
    }
  }
  
  /**
   * Needs at least two entries. It removes the current page and returns the entry below it, which
   * stays in history. A single entry is kept and null is returned.
   */
  public String[] popHistory (int requestID)
  {
    if (PageView.history.size() <= 1)
    {
      return null;
    }
    
    // Each entry is a distinct array, so removing by value removes exactly the last entry.
    PageView.history.removeElement(PageView.history.lastElement());
    return (String[]) PageView.history.lastElement();
  }
  
  /**
   * Any running timer is stopped first so only one exists. The refresh task is scheduled once,
   * with no delay, and a new one is only created by the next call to start.
   */
  public void start(boolean moving) {
    stop();

    this.running = moving;
    this.loading = true;
    
    timer = new Timer();
    refreshTask = new PageRefreshTask(canvas);
    timer.schedule(refreshTask, 0);
  }

  public void stop() {
    this.loading = false;
    this.running = false;

    // Both are cancelled and cleared together, so paint sees no timer and can start a new one when
    // loading is set again.
    if ((timer != null) && (refreshTask != null)) {
      // Free the task/timer
      timer.cancel();
      refreshTask.cancel();
      
      timer = null;
      refreshTask = null;
    }
  }
  
  public int getSelectedType()
  {
    // 1 is returned when nothing is selected; otherwise the kind of the selected element's
    // item.
    if (selectedIndex == -1)
      return 1;
    
    Link link = (Link) links.elementAt(selectedIndex);
    ViewState item = (ViewState) items.elementAt(link.first);
    return item.kind;
  }
}
