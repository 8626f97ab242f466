/*
 * Build step: turns the readable packs under src/main/resources/packs into the packs the program
 * reads with ChatItem.read, written with ChatItem's own writer. Each NAME.txt becomes the
 * resource /NAME; each line is "key value": a value ending in ".png" is that image file's bytes,
 * a decimal or 0x hex number is an int, anything else is text. Lines starting with '#' are notes.
 */
package build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import unnamed.ChatItem;

public final class PackBuilder {
    private PackBuilder() {
    }

    public static void main(String[] args) throws Exception {
        File from = new File(args[0]);
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".txt")) {
                FileOutputStream out = new FileOutputStream(new File(args[1], name.substring(0, name.length() - 4)));
                out.write(pack(files[i]).toBytes());
                out.close();
            }
        }
    }

    private static ChatItem pack(File file) throws Exception {
        ChatItem root = new ChatItem();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            short key = Short.parseShort(line.substring(0, space));
            String value = line.substring(space + 1);
            if (value.endsWith(".png")) {
                root.put(new ChatItem(key, Files.readAllBytes(new File(file.getParentFile(), value).toPath())));
            } else if (value.matches("-?[0-9]+")) {
                root.put(new ChatItem(key, Integer.parseInt(value)));
            } else if (value.startsWith("0x")) {
                root.put(new ChatItem(key, Integer.parseInt(value.substring(2), 16)));
            } else {
                root.put(new ChatItem(key, value));
            }
        }
        in.close();
        return root;
    }
}
