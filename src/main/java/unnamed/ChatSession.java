/*
 * The in-app page view (tab 7, view 48). openPage fetches a page over HTTP on a worker thread and
 * splits it with UiUtils.readTokens / parseAttributes. The markup it understands:
 *   <title>text</title>                      tab title
 *   text, <br>, <p>                           wrapped text, line breaks
 *   <a href="url" type="n" action="c" extra="x">label</a>
 *                                             a focusable element; type picks the first item of
 *                                             the options menu (2/6, 3/4/8, 7; default 2), action
 *                                             is the code getAction returns (default "0")
 *   <input name="n" value="v">                a text field (type 6), edited in text box slot 47;
 *                                             following a link sends the page's fields along
 *                                             as query parameters (a form)
 *   <menu title="t"><item code="c" type="n">label</item></menu>   the page's own menu
 *   <save href="url">                         the page can be saved (opens that url)
 * UP/DOWN move the focus between elements on screen and scroll otherwise.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import calrarel.io.FakeConnector;

public final class ChatSession implements Runnable {
    public static int viewWidth;
    public static int viewHeight;

    /** A page is loading. */
    public boolean active;
    /** A text field of the page is open for editing. */
    public boolean editing;
    /** The page has no element to act on. */
    public boolean readOnly = true;
    /** The pages opened, oldest first (URLs); with more than one, Cancel goes back to the page before. */
    public Vector history = new Vector();
    /** The page's elements: String text, or String[] {type, label, href/name, action/value, extra}. */
    public Vector elements = new Vector();
    public String title;

    private MainCanvas canvas;
    private String url;
    private String saveUrl;
    private Vector menuItems = new Vector();
    private String menuTitle;
    /** Wrapped lines: Object[] {String text, Integer element index or null}. */
    private Vector lines = new Vector();
    private int topLine;
    /** Index in elements of the focused element, -1 for none. */
    private int focus = -1;

    public ChatSession(MainCanvas canvas, Config dispatcher) {
        this.canvas = canvas;
    }

    /**
     * Loads a page; uuid, when given, is passed on as a parameter; addToHistory false (going back)
     * keeps the pages opened as they are. post is false at every call and not used.
     */
    public void openPage(String url, String uuid, boolean post, boolean addToHistory) {
        if (uuid != null) {
            url = url + (url.indexOf('?') < 0 ? '?' : '&') + "uuid=" + uuid;
        }
        this.url = url;
        if (addToHistory) {
            history.addElement(url);
        }
        readOnly = false;
        active = true;
        canvas.repaintWithFlag(Integer.MAX_VALUE);
        new Thread(this).start();
    }

    public void run() {
        Vector parsed = new Vector();
        Vector menu = new Vector();
        String newTitle = null;
        String newMenuTitle = null;
        String save = null;
        HttpConnection c = null;
        try {
            c = (HttpConnection) FakeConnector.open(url);
            InputStream in = c.openInputStream();
            Vector tokens = UiUtils.readTokens(new InputStreamReader(in, "UTF-8"));
            in.close();
            String[] element = null;
            for (int i = 0; i < tokens.size(); i++) {
                String t = (String) tokens.elementAt(i);
                if (!t.startsWith("<")) {
                    if (element != null) {
                        element[1] = element[1] == null ? t : element[1] + t;
                    } else {
                        parsed.addElement(t);
                    }
                    continue;
                }
                Vector a = UiUtils.parseAttributes(t);
                String tag = ((String) a.elementAt(0)).toLowerCase();
                if (tag.equals("br") || tag.equals("p")) {
                    parsed.addElement("\n");
                } else if (tag.equals("title")) {
                    newTitle = (String) tokens.elementAt(++i);
                } else if (tag.equals("a") || tag.equals("item")) {
                    element = new String[] {attribute(a, "type", tag.equals("a") ? "2" : "0"), null, attribute(a, "href", null),
                            attribute(a, "action", "0"), attribute(a, "extra", null), attribute(a, "code", null)};
                } else if (tag.equals("/a")) {
                    parsed.addElement(element);
                    element = null;
                } else if (tag.equals("/item")) {
                    menu.addElement(element);
                    element = null;
                } else if (tag.equals("input")) {
                    parsed.addElement(new String[] {"6", attribute(a, "name", ""), attribute(a, "name", ""), attribute(a, "value", ""), null});
                } else if (tag.equals("menu")) {
                    newMenuTitle = attribute(a, "title", "");
                } else if (tag.equals("save")) {
                    save = attribute(a, "href", null);
                }
            }
        } catch (Exception e) {
            parsed.addElement(e.toString());
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        synchronized (this) {
            elements = parsed;
            menuItems = menu;
            menuTitle = newMenuTitle;
            title = newTitle;
            saveUrl = save;
            focus = -1;
            topLine = 0;
            layout();
            active = false;
        }
        canvas.repaintWithFlag(Integer.MAX_VALUE);
    }

    private static String attribute(Vector a, String name, String absent) {
        for (int i = 1; i < a.size(); i++) {
            String s = (String) a.elementAt(i);
            if (s.startsWith(name + "=")) {
                s = s.substring(name.length() + 1);
                return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
            }
        }
        return absent;
    }

    private int width() {
        return viewWidth > 0 ? viewWidth : MainCanvas.canvasWidth - 8;
    }

    private int visibleLines() {
        int h = viewHeight > 0 ? viewHeight : MainCanvas.canvasHeight - MainCanvas.contentTop - 4;
        return Math.max(1, h / (MainCanvas.labelFont.getHeight() + 2));
    }

    /** Wraps the elements into lines; elements are focusable only when links are processed. */
    private void layout() {
        lines.removeAllElements();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i <= elements.size(); i++) {
            Object o = i < elements.size() ? elements.elementAt(i) : null;
            if (o instanceof String && !"\n".equals(o)) {
                text.append((String) o);
                continue;
            }
            addLines(text.toString(), null);
            text.setLength(0);
            if (o instanceof String[]) {
                String[] e = (String[]) o;
                addLines(e[0].equals("6") ? e[1] + ": " + e[3] : e[1] == null ? "" : e[1], readOnly ? null : new Integer(i));
                if (focus < 0 && !readOnly) {
                    focus = i;
                }
            }
        }
        if (focus < 0) {
            readOnly = true;
        }
    }

    private void addLines(String text, Integer element) {
        if (text.length() == 0) {
            return;
        }
        Vector wrapped = UiUtils.wrapText(text, MainCanvas.labelFont, width(), " ", 100);
        for (int j = 0; j < wrapped.size(); j++) {
            lines.addElement(new Object[] {wrapped.elementAt(j), element});
        }
    }

    private String[] focused() {
        return focus < 0 ? null : (String[]) elements.elementAt(focus);
    }

    public synchronized int getLinkType() {
        return focus < 0 ? 0 : Integer.parseInt(focused()[0]);
    }

    /** The page before this one, which becomes the current page again; null on the first page. */
    public synchronized String goBack() {
        if (history.size() < 2) {
            return null;
        }
        history.removeElementAt(history.size() - 1);
        return (String) history.lastElement();
    }

    /** {action, target with the page's fields, extra} of the focused element; a text field opens its text box instead. */
    public synchronized String[] getAction() {
        String[] e = focused();
        if (e == null) {
            return null;
        }
        if (e[0].equals("6")) {
            editing = true;
            canvas.showTextBox(e[1], e[3], 160, 0, 47);
            return null;
        }
        String target = e[2];
        for (int i = 0; target != null && i < elements.size(); i++) {
            if (elements.elementAt(i) instanceof String[] && ((String[]) elements.elementAt(i))[0].equals("6")) {
                String[] f = (String[]) elements.elementAt(i);
                target = target + (target.indexOf('?') < 0 ? '?' : '&') + f[2] + "=" + ServerSession.urlEncode(f[3]);
            }
        }
        return new String[] {e[3], target, e[4]};
    }

    /** The text typed for the focused field. */
    public synchronized void setText(String text) {
        if (focus >= 0 && focused()[0].equals("6")) {
            focused()[3] = text;
            layout();
        }
        editing = false;
    }

    /** Closes the open field and brings the focused element back on screen. */
    public synchronized void collapse() {
        editing = false;
        for (int l = 0; l < lines.size(); l++) {
            if (lineElement(l) == focus) {
                topLine = Math.min(topLine, l);
                break;
            }
        }
    }

    /** The page's own menu, or null. */
    public synchronized Menu getMenu() {
        if (menuTitle == null) {
            return null;
        }
        Menu menu = new Menu(38, menuTitle);
        for (int i = 0; i < menuItems.size(); i++) {
            String[] e = (String[]) menuItems.elementAt(i);
            menu.addEntry(e[5], e[1], Integer.parseInt(e[0]));
        }
        return menu;
    }

    public boolean canSave() {
        return saveUrl != null;
    }

    public void save() {
        canvas.connectToUrl(saveUrl, null, true, true);
    }

    private int lineElement(int line) {
        Integer e = (Integer) ((Object[]) lines.elementAt(line))[1];
        return e == null ? -1 : e.intValue();
    }

    /** Moves the focus to the next element in that direction if it is on screen, else scrolls a line. */
    private void move(int dir) {
        int first = topLine;
        int last = Math.min(lines.size(), topLine + visibleLines()) - 1;
        for (int l = dir > 0 ? first : last; l >= first && l <= last; l += dir) {
            int e = lineElement(l);
            if (e >= 0 && (dir > 0 ? e > focus : e < focus)) {
                focus = e;
                return;
            }
        }
        scroll(dir);
    }

    private void scroll(int lines) {
        topLine = Math.max(0, Math.min(topLine + lines, this.lines.size() - visibleLines()));
    }

    public synchronized void scrollUp() {
        move(-1);
    }

    public synchronized void scrollDown() {
        move(1);
    }

    public synchronized void pageUp() {
        scroll(-visibleLines());
        canvas.repaintWithFlag(2);
    }

    public synchronized void pageDown() {
        scroll(visibleLines());
        canvas.repaintWithFlag(2);
    }

    /** Draws the visible lines below the tab bar, the focused element's lines highlighted. */
    public synchronized void paint(Graphics g) {
        int top = MainCanvas.contentTop;
        int h = MainCanvas.labelFont.getHeight() + 2;
        UiUtils.drawFramedPanel(g, 0, top, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - top, false, false);
        g.setClip(2, top + 2, MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - top - 4);
        g.setFont(MainCanvas.labelFont);
        if (active) {
            g.setColor(UiUtils.getThemeInt(48));
            g.drawString(UiUtils.getString(238), 4, top + 4, 20);
            return;
        }
        int y = top + 4;
        for (int l = topLine; l < lines.size() && l < topLine + visibleLines(); l++, y += h) {
            int e = lineElement(l);
            if (e >= 0 && e == focus) {
                g.setColor(UiUtils.getThemeInt(59));
                g.fillRect(3, y - 1, MainCanvas.canvasWidth - 6, h);
            }
            g.setColor(UiUtils.getThemeInt(e < 0 ? 48 : e == focus ? 60 : 61));
            g.drawString((String) ((Object[]) lines.elementAt(l))[0], 4, y, 20);
        }
    }
}
