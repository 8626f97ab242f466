/*
 * The second picture source (view 45): a file picker. It lists the phone's folders and files
 * (JSR-75) in a choice group on the canvas's Form; picking a folder opens it, ".." goes up. The
 * Form's start command sets mode 1 and calls start(), which reads the picked file into data on
 * a worker thread; from stage 1 the canvas draws the preview, and at stage 2 it can be sent.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import calrarel.io.FakeConnector;

public final class ContactList implements Runnable, ItemStateListener {
    /** The picked file's bytes. */
    public byte[] data;
    /** 0 = list the current folder, 1 = read the picked file. */
    public int mode;
    /** 0 = picking, 1 = reading, 2 = read (preview shown, can be sent). */
    public int stage;

    private MainCanvas canvas;
    private ChoiceGroup files;
    /** Current folder, "" for the list of roots; ends with "/". */
    private String folder = "";
    private String picked;
    private Image preview;
    private FileConnection connection;
    private boolean stopped;

    /** Adds the file list to the canvas's Form and lists the roots; throws without JSR-75 access. */
    public ContactList(MainCanvas canvas) {
        this.canvas = canvas;
        files = new ChoiceGroup(UiUtils.getString(130), Choice.EXCLUSIVE);
        canvas.fileForm.append(files);
        canvas.fileForm.setItemStateListener(this);
        list(FileSystemRegistry.listRoots());
    }

    private void list(Enumeration names) {
        files.deleteAll();
        if (folder.length() > 0) {
            files.append("..", null);
        }
        while (names.hasMoreElements()) {
            files.append((String) names.nextElement(), null);
        }
    }

    /** A folder (name ending in "/") is opened, ".." goes up; a file is only marked as picked. */
    public void itemStateChanged(Item item) {
        String name = files.getString(files.getSelectedIndex());
        if (name.equals("..")) {
            folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
        } else if (name.endsWith("/")) {
            folder = folder + name;
        } else {
            picked = folder + name;
            return;
        }
        mode = 0;
        start();
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        try {
            if (mode == 0) {
                if (folder.length() == 0) {
                    list(FileSystemRegistry.listRoots());
                } else {
                    connection = (FileConnection) FakeConnector.open("file:///" + folder);
                    list(connection.list());
                    connection.close();
                }
                return;
            }
            if (picked == null) {
                return;
            }
            stage = 1;
            canvas.repaintWithFlag(Integer.MAX_VALUE);
            connection = (FileConnection) FakeConnector.open("file:///" + picked);
            InputStream in = connection.openInputStream();
            byte[] b = new byte[(int) connection.fileSize()];
            for (int n = 0; n < b.length && !stopped;) {
                n += in.read(b, n, b.length - n);
            }
            in.close();
            connection.close();
            if (stopped) {
                return;
            }
            data = b;
            try {
                preview = Image.createImage(b, 0, b.length);
            } catch (Exception e) {
                preview = null;
            }
            stage = 2;
        } catch (Exception e) {
            stage = 0;
        }
        canvas.repaintWithFlag(Integer.MAX_VALUE);
    }

    /** Ends a running read (on Back). */
    public void stop() {
        stopped = true;
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    /** The picked file's preview, or its name while reading or when it is no picture. */
    public void paint(Graphics g) {
        int top = MainCanvas.contentTop;
        UiUtils.drawFramedPanel(g, 0, top, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - top, false, false);
        g.setClip(2, top + 2, MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - top - 4);
        if (preview != null) {
            g.drawImage(preview, MainCanvas.canvasWidth / 2, (MainCanvas.canvasHeight + top) / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setFont(MainCanvas.labelFont);
        g.setColor(UiUtils.getThemeInt(48));
        g.drawString(stage == 1 ? UiUtils.getString(238) : picked.substring(picked.lastIndexOf('/') + 1),
                MainCanvas.canvasWidth / 2, (MainCanvas.canvasHeight + top) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
