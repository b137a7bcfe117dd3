/*
 * Lists one directory as adapter rows. setCurrentDirectory replaces all rows with the filtered
 * entries and sorts them, and getView labels each row and picks its icon. The directory is kept so
 * callers can read back which one is shown.
 */
package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

/**
 * Folder browser rows: the entries of the current directory that the filter accepts, directories
 * first, each group by name. Directories end in "/"; files show the PDF or OFD icon.
 */
public class FloderAdapter extends ArrayAdapter<File> {
    private final FileFilter filter;
    private File currentDirectory;

    public FloderAdapter(Context context, FileFilter filter) {
        super(context, R.layout.list_text_item);
        this.filter = filter;
    }

    public void setCurrentDirectory(File directory) {
        currentDirectory = directory;
        clear();
        // listFiles gives null when the directory cannot be read or is not a directory; the list
        // then stays empty.
        File[] list = directory.listFiles(filter);
        if (list != null) {
            addAll(list);
        }
        // Directories sort before files and ties go by name ignoring case, so "zip/" comes before
        // "A.pdf" and "a.pdf" comes before "B.ofd".
        sort((a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        int icon = 0;
        if (file.isDirectory()) {
            row.setText(file.getName() + "/");
        } else {
            row.setText(file.getName());
            // The name is lower-cased, so ".OFD" also matches; every other file gets the PDF icon.
            icon = file.getName().toLowerCase().endsWith(".ofd") ? R.drawable.ic_ofd : R.drawable.ic_pdf;
        }
        // An icon of 0 means no drawable, so a directory row drops any icon left on a recycled
        // file row.
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return row;
    }
}
