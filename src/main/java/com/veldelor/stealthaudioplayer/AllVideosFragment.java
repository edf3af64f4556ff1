/*
 * Lists the video files found under external storage in a RecyclerView. onCreate keeps the
 * instance, builds the adapter over itemList and starts ListAllVideoFiles. That task walks storage
 * on a worker thread, keeps only the items flagged as video and swaps them into the adapter on the
 * main thread. onActivityCreated attaches the same adapter to each newly inflated RecyclerView, so
 * a rebuilt view shows the list that is already loaded.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Fragment;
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

import java.util.ArrayList;

/**
 * Lists every video file in external storage.
 */
public class AllVideosFragment extends Fragment {

    // The adapter fills this list in place, so it outlives the views when the instance is kept.
    ArrayList<VideoItem> itemList = new ArrayList<>();
    VideoItemArrayAdapter videoItemArrayAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the fragment, adapter and list across activity recreation, so the storage walk
        // started below runs once for each instance and not on every rotation.
        setRetainInstance(true);
        videoItemArrayAdapter = new VideoItemArrayAdapter(R.layout.all_videos_item, itemList, 10000000);
        new ListAllVideoFiles().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Search stays hidden because this list is never handed to the activity; the search list
        // holds only the audio items from AllFilesFragment.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.folderUpButton).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.all_videos_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView rvAllVideos = getView().findViewById(R.id.rvAllVideos);
        rvAllVideos.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvAllVideos.setAdapter(videoItemArrayAdapter);
    }

    /**
     * Walks the storage on a worker thread and shows the videos in onPostExecute, on the main
     * thread.
     */
    private class ListAllVideoFiles extends AsyncTask<String, Integer, ArrayList<VideoItem>> {

        @Override
        protected ArrayList<VideoItem> doInBackground(String... params) {
            ArrayList<VideoItem> videoItems = new ArrayList<>();
            // Passes an empty ignore list, so the database is not read and no folder on the user's
            // ignore list is skipped, unlike the audio walk.
            for (FolderItem folderItem : AllFilesFragment.walkAllFiles(Environment.getExternalStorageDirectory(), new CharSequence[0])) {
                if (folderItem.isVideo) {
                    videoItems.add(new VideoItem(folderItem.getPath()));
                }
            }
            Loog.loog("ListAllVideoFiles", videoItems.size() + " video files");
            return videoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            // Runs on the main thread, where the adapter may be changed; if the view is gone, the
            // retained adapter still holds the list for the next onActivityCreated.
            videoItemArrayAdapter.swapItems(videoItems, 10000000);
        }
    }
}
