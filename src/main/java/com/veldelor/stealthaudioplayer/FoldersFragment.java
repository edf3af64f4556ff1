package com.veldelor.stealthaudioplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * The folder browser, starting at the external storage root. The adapter enters folders on a tap
 * and tells this fragment, which then shows the folder-up menu item until the root is reached
 * again. The activity keeps one instance and may add it again, so the state is kept in fields.
 */
public class FoldersFragment extends Fragment implements FoldersItemArrayAdapter.InterfaceListItemClickListener {

    String rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    String currentFolder = rootFolder;
    FoldersItemArrayAdapter foldersItemArrayAdapter;
    private Menu menu;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.folderUpButton).setVisible(!currentFolder.equals(rootFolder));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.folders_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView rvFolders = getView().findViewById(R.id.rvFolders);
        rvFolders.setLayoutManager(new LinearLayoutManager(getActivity()));
        foldersItemArrayAdapter = new FoldersItemArrayAdapter(R.layout.folders_item,
                FoldersItemArrayAdapter.walkDir(new File(currentFolder)), 10000000, getActivity(), this);
        foldersItemArrayAdapter.setCurrentFolder(currentFolder);
        rvFolders.setAdapter(foldersItemArrayAdapter);
    }

    @Override
    public void listItemClickAction(String folderPath) {
        currentFolder = folderPath;
        if (menu != null) {
            menu.findItem(R.id.folderUpButton).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.folderUpButton) {
            // The button is hidden at the root, so there is always a parent to list here.
            if (!currentFolder.equals(rootFolder)) {
                currentFolder = new File(currentFolder).getParent();
                foldersItemArrayAdapter.swapItems(FoldersItemArrayAdapter.walkDir(new File(currentFolder)), 10000000);
                foldersItemArrayAdapter.setCurrentFolder(currentFolder);
            }
            if (menu != null) {
                menu.findItem(R.id.folderUpButton).setVisible(!currentFolder.equals(rootFolder));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
