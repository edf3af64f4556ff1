/*
 * Shows the entries of one folder in a RecyclerView, with an icon for each kind of entry, and lets
 * the user walk into subfolders or open files in the audio or video player. The static walkDir
 * builds the list for a directory. A tap on a folder row feeds its result to swapItems, which
 * diffs the old rows against the new ones through ItemsDiffCallback and rewrites the shared list
 * in place. currentFolder and parentFolder change on such a successful tap or through
 * setCurrentFolder. Rows at nonzero multiples of showAdsAfterNItems use the ad layout instead of a
 * file row.
 */
package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

class FoldersItemArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int listItemLayout;
    /**
     * This is the caller's list itself, not a copy, and every MyItemViewHolder keeps this same
     * reference for tap lookups. Its contents are therefore only replaced in place (see
     * swapItems), never by assigning a new list to the field.
     */
    private ArrayList<FolderItem> itemList;
    /**
     * Used in onBindViewHolder to resolve icon colors and drawables.
     */
    Context ourContext;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    //a very large number means effectively no ads in the list
    private int showAdsAfterNItems = 10000000;
    private InterfaceListItemClickListener clickListenerInterface;
    /**
     * Both start null. On each successful folder tap, parentFolder takes the old currentFolder, so
     * it holds one step of history only: after opening /a and then /a/b it is /a, and nothing
     * earlier is kept.
     */
    private String currentFolder, parentFolder;

    /**
     * Receives the full path of a folder once the tap has found it non-empty, just before the list
     * switches to that folder's contents.
     */
    public interface InterfaceListItemClickListener {
        void listItemClickAction(String folderPath);
    }

    public interface OnFolderSelectedListener {
        void OnFolderPicked(String path, String parentFolder);
    }

    FoldersItemArrayAdapter(int listItemLayout, ArrayList<FolderItem> itemList, int showAdsAfterNItems, Context ourContext, InterfaceListItemClickListener clickListenerInterface) {
        this.listItemLayout = listItemLayout;
        this.itemList = itemList;
        this.showAdsAfterNItems = showAdsAfterNItems;
        this.ourContext = ourContext;
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public int getItemCount() {
        // A null list reads as zero rows.
        return (itemList == null) ? 0 : itemList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                View nativeExpressLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_express_ad_container, parent, false);
                holder = new NativeExpressAdViewHolder(nativeExpressLayoutView);
                break;
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayout, parent, false);
                // The holder gets the adapter itself so its tap handler can call swapItems on it.
                holder = new MyItemViewHolder(view, itemList, this);
                break;
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPosition) {
        // The view type is recomputed from the position, so an item is drawn as an ad only when
        // its position is an ad slot and its isAdView flag is also set. An ad-slot position
        // holding a normal item leaves the holder untouched.
        int viewType = getItemViewType(listPosition);
        FolderItem ourItem = itemList.get(listPosition);
        switch (viewType) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                if (ourItem.isAdView) {
                    NativeExpressAdViewHolder nativeExpressHolder = (NativeExpressAdViewHolder) holder;
                    ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;
                    NativeExpressAdView adView = ourItem.getAdView();

                    // The NativeExpressAdViewHolder recycled by the RecyclerView may be a different
                    // instance than the one used previously for this position. Clear the card so
                    // that the ad is properly loaded.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    // A view can have only one parent, so the ad is detached from whatever card
                    // last showed it before being added here; addView throws if the child still
                    // has a parent.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Add the Native Express ad to the native express ad view.
                    adCardView.addView(adView);
                    // The ad stays GONE until it is marked loaded, so an empty ad slot takes no
                    // space.
                    if (ourItem.adLoaded) {
                        adView.setVisibility(View.VISIBLE);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
                break;
            default:

                MyItemViewHolder myItemViewHolder = (MyItemViewHolder) holder;
                // A file row whose item is flagged as an ad shows a placeholder title instead of a
                // name.
                if (!ourItem.isAdView) {

                    myItemViewHolder.tvTitle.setText(ourItem.getFileName());
                    // The flags are tested in this order, so the first one that is true decides
                    // the icon. An item with none of them set gets the generic file icon.
                    if (ourItem.isDirectory) {
                        myItemViewHolder.ivIcon.setColorFilter(ourContext.getResources().getColor(R.color.colorFolderIcon));
                        myItemViewHolder.ivIcon.setImageDrawable(ourContext.getResources().getDrawable(R.drawable
                                .ic_folder_white_24dp));
                    } else if (ourItem.isAudio) {
                        myItemViewHolder.ivIcon.setColorFilter(ourContext.getResources().getColor(R.color.colorAudioIcon));
                        myItemViewHolder.ivIcon.setImageDrawable(ourContext.getResources().getDrawable(R.drawable
                                .ic_music_note_white_24dp));
                    } else if (ourItem.isVideo) {
                        myItemViewHolder.ivIcon.setColorFilter(ourContext.getResources().getColor(R.color.colorVideoIcon));
                        myItemViewHolder.ivIcon.setImageDrawable(ourContext.getResources().getDrawable(R.drawable
                                .ic_movie_white_24dp));
                    } else {
                        myItemViewHolder.ivIcon.setColorFilter(ourContext.getResources().getColor(R.color.colorOtherIcon));
                        myItemViewHolder.ivIcon.setImageDrawable(ourContext.getResources().getDrawable(R.drawable
                                .ic_insert_drive_file_white_24dp));
                    }
                } else {
                    Loog.loog("holder.getAdapterPosition() in onBindViewHolder=" + holder.getAdapterPosition());

                    myItemViewHolder.tvTitle.setText("unable to read file");
                }
                break;
        }
    }


    /**
     * Appends without notifying the RecyclerView, so the caller must trigger a notify itself for
     * the row to appear.
     */
    void addItem(FolderItem item) {
        itemList.add(item);
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    /**
     * Sets only the current folder; parentFolder keeps its value.
     */
    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }


    @Override
    public int getItemViewType(int position) {
        // With showAdsAfterNItems at 10, positions 10, 20 and 30 are ad slots, while 0 through 9
        // are not; position 0 is never an ad slot. With the default of 10000000, a list would need
        // over ten million rows to reach a slot. A value of zero would make the modulo throw
        // ArithmeticException, so it must stay nonzero.
        return (position != 0 && position % showAdsAfterNItems == 0) ? NATIVE_EXPRESS_AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
    }


    /**
     * The NativeExpressAdViewHolder class.
     */
    private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }


    /**
     * Binds one file row and handles taps on it. The itemList passed in is the adapter's live
     * list, so lookups by adapter position see the current contents.
     */
    private class MyItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivIcon;
        TextView tvTitle;
        LinearLayout llItemBackground;

        MyItemViewHolder(View itemView, final ArrayList<FolderItem> itemList, final FoldersItemArrayAdapter foldersItemArrayAdapter) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            llItemBackground = itemView.findViewById(R.id.llItemBackground);

            // Taps are handled on the background layout, not through the holder's own onClick.
            llItemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Loog.loog("holder.getAdapterPosition() in MyItemViewHolder=" + MyItemViewHolder.this.getAdapterPosition());
                        // The position is read at tap time rather than bind time, so it follows
                        // the rows after a swap.
                        FolderItem ourItem = itemList.get(MyItemViewHolder.this.getAdapterPosition());
                        if (ourItem.isDirectory) {
                            // The folder is listed before any state changes. An empty or
                            // unreadable folder, or one holding only hidden subfolders, leaves
                            // currentFolder, parentFolder and the rows unchanged and only shows a
                            // snackbar.
                            ArrayList<FolderItem> newList = walkDir(new File(ourItem.getPath()));
                            if (newList.size() > 0) {
                                // Order matters here. parentFolder must take the old value before
                                // currentFolder is overwritten, and the listener sees the new path
                                // before swapItems replaces the rows.
                                parentFolder = currentFolder;
                                currentFolder = ourItem.getPath();
                                clickListenerInterface.listItemClickAction(currentFolder);
                                // Passing 10000000 turns off ad slots for the folder's contents.
                                foldersItemArrayAdapter.swapItems(newList, 10000000);//showAdsAfterNItems is a large number we use as default
                            } else {
                                Snackbar.make(view, "This folder is empty", Snackbar.LENGTH_SHORT).show();
                            }
                        } else if (ourItem.isAudio) {
                            Intent intent = new Intent(view.getContext(), PlayerActivity.class);
                            intent.putExtra("filePath", ourItem.getPath());
                            view.getContext().startActivity(intent);
                        } else if (ourItem.isVideo) {
                            Intent intent = new Intent(view.getContext(), VideoPlayerActivity.class);
                            intent.putExtra("filePath", ourItem.getPath());
                            view.getContext().startActivity(intent);
                        } else {
                            // For a file with neither a known audio nor a known video extension,
                            // the user chooses. Index 0, "Open as Audio", goes to PlayerActivity;
                            // any other choice goes to VideoPlayerActivity, with the same filePath
                            // extra in both cases.
                            CharSequence[] items = {"Open as Audio", "Open as Video"};

                            new AlertDialog.Builder(view.getContext())
                                    .setTitle("Unknown file type. How do you want to open it?")
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                Intent intent = new Intent(view.getContext(), PlayerActivity.class);
                                                intent.putExtra("filePath", ourItem.getPath());
                                                view.getContext().startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(view.getContext(), VideoPlayerActivity.class);
                                                intent.putExtra("filePath", ourItem.getPath());
                                                view.getContext().startActivity(intent);
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        }


                    } catch (ArrayIndexOutOfBoundsException are) {
                        // Only ArrayIndexOutOfBoundsException is caught here; it is logged and
                        // reported to Firebase Crash so the app keeps running.
                        FirebaseCrash.logcat(Log.ERROR, "ContentValues", "ArrayIndexOutOfBoundsException caught");
                        FirebaseCrash.report(are);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            // Only logs the tapped position and title.
            Log.d("onclick", "onClick " + getLayoutPosition() + " " + tvTitle.getText());
        }
    }

    /**
     * DiffUtil.calculateDiff runs synchronously while itemList still holds the old rows, which is
     * why it must come before the clear. The list is then refilled in place so holders sharing it
     * stay valid, and dispatchUpdatesTo sends the matching insert, remove, move and change
     * notifications.
     */
    public void swapItems(ArrayList<FolderItem> newItemList, int showAdsAfterNItems) {
        // compute diffs
        final ItemsDiffCallback diffCallback = new ItemsDiffCallback(itemList, newItemList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        // clear contents
        this.itemList.clear();
        this.itemList.addAll(newItemList);
        this.showAdsAfterNItems = showAdsAfterNItems;

        // Notify adapter with appropriate notify methods
        diffResult.dispatchUpdatesTo(this);
    }


    /**
     * Returns the non-hidden subdirectories of dir followed by its files, each group in name order
     * ignoring case; hidden files are still included. For entries "b.mp3", a folder "A" and
     * "c.txt", the result is A, b.mp3 (audio), then c.txt (no flag). A null listing, as for a path
     * that is not a directory, gives an empty list.
     */
    static ArrayList<FolderItem> walkDir(File dir) {
        ArrayList<FolderItem> folderItemArrayList = new ArrayList<FolderItem>();
        ArrayList<FolderItem> filesArrayList = new ArrayList<FolderItem>();
        String[] audioFileTypes = {".mp3", ".wav", ".ogg", ".m4a", ".epi", ".flac", ".amr"};
        String[] videoFileTypes = {".3gp", ".mp4", ".webm"};

        File[] listFile = dir.listFiles();

        ArrayList<File> listFiles = new ArrayList<>();
        if (listFile != null) {
            listFiles.addAll(Arrays.asList(listFile));
        }
        // Sorting before the split means both groups keep name order when the files are appended
        // after the folders.
        Collections.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        if (listFiles.size() > 0) {
            for (File aListFile : listFiles) {
                String fileName = aListFile.getName();
                String filePath = aListFile.getAbsolutePath();

                FolderItem folderItem = new FolderItem(filePath);
                folderItem.setFileName(fileName);

                if (aListFile.isDirectory()) {
                    folderItem.isDirectory = true;
                    Loog.loog("filenameDIR", "" + filePath);

                    if (!aListFile.isHidden()) {
                        Loog.loog("filenameRDIR", "" + filePath);
                        folderItemArrayList.add(folderItem);
                    }
                } else {
                    Loog.loog("filenameIDIR", "" + filePath);
                    // Extensions are matched with a case-sensitive endsWith, so "song.MP3" gets no
                    // audio flag. The audio and video arrays share no entry, so a file gets at
                    // most one of the two flags.
                    for (String fileType : audioFileTypes) {
                        boolean foundMatchingAudioFile = fileName.endsWith(fileType);
                        if (foundMatchingAudioFile) {
                            folderItem.isAudio = true;
                            break;
                        }
                    }
                    for (String fileType : videoFileTypes) {
                        boolean foundMatchingVideoFile = fileName.endsWith(fileType);
                        if (foundMatchingVideoFile) {
                            folderItem.isVideo = true;
                            break;
                        }
                    }

                    filesArrayList.add(folderItem);
                }
            }
            folderItemArrayList.addAll(filesArrayList);
        }

        return folderItemArrayList;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<FolderItem> getItemList() {
        return itemList;
    }


    /**
     * Rows count as the same entry when their paths are equal; Objects.equals also treats two null
     * paths as equal. A row found to be the same entry is redrawn only when FolderItem.equals
     * reports a change.
     */
    public class ItemsDiffCallback extends DiffUtil.Callback {

        private final ArrayList<FolderItem> oldList;
        private final ArrayList<FolderItem> newList;

        public ItemsDiffCallback(ArrayList<FolderItem> oldList, ArrayList<FolderItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return Objects.equals(oldList.get(oldItemPosition).getPath(), newList.get(newItemPosition).getPath());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        /**
         * Returning the default means changed rows are rebound in full, with no partial payload.
         */
        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Implement method if you're going to use ItemAnimator
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
