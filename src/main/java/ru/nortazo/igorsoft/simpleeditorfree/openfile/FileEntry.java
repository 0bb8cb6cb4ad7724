package ru.nortazo.igorsoft.simpleeditorfree.openfile;

import java.util.HashMap;

/**
 * One row of the file list, as a SimpleAdapter reads it: name, date (or a label), size and icon.
 */
class FileEntry extends HashMap<String, Object> {

    FileEntry(String name, String date, String size, Integer icon) {
        put("FileName", name);
        put("FileDate", date);
        put("FileSize", size);
        put("FileIcon", icon);
    }
}
