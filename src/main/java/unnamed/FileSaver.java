/*
 * Saves what a URL holds as a file of the phone's file system (JSR-75).
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

import calrarel.io.FakeConnector;

public final class FileSaver {
    private FileSaver() {
    }

    /**
     * Saves url in directory (a file URL ending in '/') under the name after its last '/';
     * false if it could not be read or written.
     */
    public static boolean save(String url, String directory) {
        InputConnection source = null;
        FileConnection file = null;
        try {
            source = (InputConnection) FakeConnector.open(url);
            InputStream in = source.openInputStream();
            file = (FileConnection) FakeConnector.open(directory + url.substring(url.lastIndexOf('/') + 1));
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            Engine.closeQuietly(source);
            Engine.closeQuietly(file);
        }
    }
}
