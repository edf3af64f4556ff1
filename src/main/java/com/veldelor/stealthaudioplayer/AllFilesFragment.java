package com.veldelor.stealthaudioplayer;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists every audio file in external storage, less the files under a folder of the ignore list,
 * and hands the same list to the activity for search.
 */
public class AllFilesFragment extends Fragment {

    public interface OnNewsItemSelectedListener {
        void onNewsItemPicked(int newsItemIndex, ArrayList<Item> itemList);
    }

    // The adapter fills this list in place, so it outlives the views when the instance is kept.
    ArrayList<Item> itemList = new ArrayList<>();
    ItemArrayAdapter itemArrayAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        itemArrayAdapter = new ItemArrayAdapter(R.layout.all_files_item, itemList, 10000000);
        new ListAllAudioFiles(getActivity().getApplicationContext()).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.folderUpButton).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.all_files_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView rvAllFiles = getView().findViewById(R.id.rvAllFiles);
        rvAllFiles.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvAllFiles.setAdapter(itemArrayAdapter);
        // A recreated activity starts with an empty search list, so it gets the list again.
        ((OnNewsItemSelectedListener) getActivity()).onNewsItemPicked(0, itemList);
    }

    /**
     * Every file below dir, folder by folder, in walkDir's order and with its flags. Hidden folders
     * and everything at or under an ignored folder are left out.
     */
    static ArrayList<FolderItem> walkAllFiles(File dir, CharSequence[] ignoredFolders) {
        ArrayList<FolderItem> files = new ArrayList<>();
        for (FolderItem folderItem : FoldersItemArrayAdapter.walkDir(dir)) {
            if (isIgnored(folderItem.getPath(), ignoredFolders)) {
                continue;
            }
            if (folderItem.isDirectory) {
                files.addAll(walkAllFiles(new File(folderItem.getPath()), ignoredFolders));
            } else {
                files.add(folderItem);
            }
        }
        return files;
    }

    /**
     * For example "/sdcard/Music/a.mp3" is under "/sdcard/Music" (or "/sdcard/Music/"), but
     * "/sdcard/Music2/a.mp3" is not.
     */
    private static boolean isIgnored(String path, CharSequence[] ignoredFolders) {
        for (CharSequence ignoredFolder : ignoredFolders) {
            String folder = ignoredFolder.toString();
            if (folder.endsWith(File.separator)) {
                folder = folder.substring(0, folder.length() - 1);
            }
            if (path.equals(folder) || path.startsWith(folder + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the ignore list and the files on a worker thread; the list is shown and handed to the
     * activity in onPostExecute, on the main thread.
     */
    private class ListAllAudioFiles extends AsyncTask<String, Integer, ArrayList<Item>> {
        Context context;

        ListAllAudioFiles(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<Item> doInBackground(String... params) {
            CharSequence[] ignoredFolders = ConstantStuff.readInformationFromSQLDatabase(context);
            ArrayList<Item> audioItems = new ArrayList<>();
            for (FolderItem folderItem : walkAllFiles(Environment.getExternalStorageDirectory(), ignoredFolders)) {
                if (folderItem.isAudio) {
                    audioItems.add(new Item(folderItem.getPath()));
                }
            }
            Loog.loog("ListAllAudioFiles", audioItems.size() + " audio files");
            return audioItems;
        }

        @Override
        protected void onPostExecute(ArrayList<Item> audioItems) {
            itemArrayAdapter.swapItems(audioItems, 10000000);
            if (getActivity() != null) {
                ((OnNewsItemSelectedListener) getActivity()).onNewsItemPicked(0, itemList);
            }
        }
    }
}
