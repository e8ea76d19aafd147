/*
 * Browses the shared storage one folder at a time as a flat list. onCreate quits when storage is
 * not mounted and otherwise shows the root. show refills the entries list and the adapter's names
 * for one folder, and a tap on a folder or Back navigates by calling show again. Entries and names
 * are filled in the same order, so a list position indexes both.
 */
package org.zalmelin.iwp_util;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The picker of android.intent.action.DEFAULT_PICKER: lists the folders and files of the shared
 * storage, opens a folder on a tap and returns a tapped file as the result's data Uri.
 */
public class FileChooserActivity extends ListActivity {
    /**
     * root is the storage top, where Back stops climbing; directory is the folder now shown.
     */
    private File root;
    private File directory;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no mounted storage there is nothing to list, so the picker closes and the caller
        // gets the default canceled result.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, IwpResources.StringResources.storage_removed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        TextView empty = new TextView(this);
        empty.setText(IwpResources.StringResources.empty_directory);
        ((ViewGroup) getListView().getParent()).addView(empty);
        // The added text view shows whenever the adapter is empty, including a folder whose
        // listing failed.
        getListView().setEmptyView(empty);
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void show(File dir) {
        directory = dir;
        // The root is titled with the storage label rather than its own directory name.
        setTitle(dir.equals(root) ? getString(IwpResources.StringResources.internal_storage) : dir.getName());
        entries.clear();
        List<String> names = new ArrayList<>();
        // listFiles returns null for an unreadable folder or an I/O error; the list then stays
        // empty.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            // Folders first, then files, each in name order; hidden ones are left out.
            for (int pass = 0; pass < 2; pass++) {
                for (File file : files) {
                    // A file joins on the pass that matches its kind: pass 0 takes folders, pass 1
                    // everything else.
                    if (!file.isHidden() && file.isDirectory() == (pass == 0)) {
                        entries.add(file);
                        // The trailing slash marks folders in the shown names only; entries keeps
                        // the File itself.
                        names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                    }
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position indexes entries because show fills entries and names in step.
        File file = entries.get(position);
        if (file.isDirectory()) {
            show(file);
        } else if (file.canRead()) {
            // The chosen file is handed back as a file Uri in the result's data.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } else {
            Toast.makeText(this, IwpResources.StringResources.error_selecting_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // directory is null only if onCreate closed early; otherwise Back climbs one folder until
        // root, where the default handling finishes the picker.
        if (directory != null && !directory.equals(root)) {
            show(directory.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
