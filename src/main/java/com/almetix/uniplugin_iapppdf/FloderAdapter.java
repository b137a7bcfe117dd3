package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Folder browser rows: the entries of the current directory that the filter accepts, directories
 * first, each group by name. Directories end in "/"; files show the PDF or OFD icon.
 */
public class FloderAdapter extends BaseAdapter {
    private final Context context;
    private final FileFilter filter;
    private final List<File> files = new ArrayList<>();
    private File currentDirectory;

    public FloderAdapter(Context context, FileFilter filter) {
        this.context = context;
        this.filter = filter;
    }

    public void setCurrentDirectory(File directory) {
        currentDirectory = directory;
        files.clear();
        File[] list = directory.listFiles(filter);
        if (list != null) {
            files.addAll(Arrays.asList(list));
        }
        Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        notifyDataSetChanged();
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_text_item, parent, false));
        File file = files.get(position);
        int icon = 0;
        if (file.isDirectory()) {
            row.setText(file.getName() + "/");
        } else {
            row.setText(file.getName());
            icon = file.getName().toLowerCase().endsWith(".ofd") ? R.drawable.ic_ofd : R.drawable.ic_pdf;
        }
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return row;
    }
}
