// Stand-in for the StorageChooser folder picker library: a small folder picker dialog. It lists the
// non-hidden subfolders of the current folder, starting at the external storage root; a tap enters
// a folder, "Up" goes to the parent (never above the root), "Select" hands the current folder's
// absolute path to the OnSelectListener (read at that moment, so it may be set after show()).
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    public static class Builder {

        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The manager is dropped and the dialog is a plain AlertDialog on the activity, whereas
         * the library shows its chooser as a dialog fragment through this manager.
         */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /**
         * The flag is ignored and no memory bar is ever drawn, while the library shows the
         * storage's used space when it is set.
         */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public Builder allowCustomPath(boolean allowCustomPath) {
            return this;
        }

        /** Only folders are ever offered, whatever the type. */
        public Builder setType(String type) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity);
        }
    }

    private final Activity activity;
    private final File root = Environment.getExternalStorageDirectory();
    private File current = root;
    private OnSelectListener onSelectListener;

    private StorageChooser(Activity activity) {
        this.activity = activity;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void show() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(root.getAbsolutePath())
                .setView(listView)
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onSelectListener != null) {
                            onSelectListener.onSelect(current.getAbsolutePath());
                        }
                    }
                })
                .setNeutralButton("Up", null)
                .setNegativeButton("Cancel", null)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                current = new File(current, adapter.getItem(position));
                relist(dialog, adapter);
            }
        });
        dialog.show();
        // Set after show() so that "Up" keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!current.equals(root) && current.getParentFile() != null) {
                    current = current.getParentFile();
                    relist(dialog, adapter);
                }
            }
        });
        relist(dialog, adapter);
    }

    private void relist(AlertDialog dialog, ArrayAdapter<String> adapter) {
        List<String> names = new ArrayList<>();
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        adapter.addAll(names);
        dialog.setTitle(current.getAbsolutePath());
    }
}
