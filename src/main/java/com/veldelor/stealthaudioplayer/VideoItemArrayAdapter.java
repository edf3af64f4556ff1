/*
 * Fills a RecyclerView with VideoItem rows, where some positions are given an ad layout in place
 * of a video row. getItemViewType marks every nonzero multiple of showAdsAfterNItems as an ad
 * position, and onCreateViewHolder and onBindViewHolder build and fill the holder for that type
 * from the item at the same index. swapItems swaps in a new list through DiffUtil, matching items
 * by URI, while leaving the adapter on the same ArrayList object that the row holders hold for
 * their click handling. The static loadData searches an Item list by title and then by artist and
 * returns the matches as a MatrixCursor of search suggestions.
 */
package com.veldelor.stealthaudioplayer;

import android.content.Intent;
import android.database.MatrixCursor;
import android.support.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.Objects;

class VideoItemArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<VideoItem> itemList;
    private int listItemLayout;
    /**
     * The constructor always overwrites this value, so the large default never takes effect on its
     * own.
     */
    private int showAdsAfterNItems = 10000000;
    // The content view type.
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    // The NativeExpress ad view type.
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;

    VideoItemArrayAdapter(int layoutId, ArrayList<VideoItem> videoItem, int showAdsAfterNItems) {
        listItemLayout = layoutId;
        this.itemList = videoItem;
        this.showAdsAfterNItems = showAdsAfterNItems;
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of an exception.
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                View nativeExpressLayoutView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.native_express_ad_container,
                        parent, false);
                holder = new NativeExpressAdViewHolder(nativeExpressLayoutView);
                break;
            case MENU_ITEM_VIEW_TYPE:
                // fall through
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayout, parent, false);
                // Each row holder keeps a reference to the adapter's own list, which swapItems
                // changes in place, so a click looks up whatever item now sits at that position.
                holder = new MyItemViewHolder(view, itemList);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        int viewType = getItemViewType(listPosition);
        // The view type comes only from the position rule, while the item's own isAdView flag
        // decides what is bound, so the two are checked against each other in both branches below.
        VideoItem ourItem = itemList.get(listPosition);

        switch (viewType) {

            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                // An ad position holding a non-ad item gets no binding at all, so the recycled
                // container keeps whatever it showed before.
                if (ourItem.isAdView) {

                    NativeExpressAdViewHolder nativeExpressHolder =
                            (NativeExpressAdViewHolder) holder;
                    ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;
                    NativeExpressAdView adView = ourItem.getAdView();

                    // The NativeExpressAdViewHolder recycled by the RecyclerView may be a different
                    // instance than the one used previously for this position. Clear the
                    // NativeExpressAdViewHolder of any subviews in case it has a different
                    // AdView associated with it, and make sure the AdView for this position doesn't
                    // already have a parent of a different recycled NativeExpressAdViewHolder.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Add the Native Express ad to the native express ad view.
                    adCardView.addView(adView);

                    // The ad view is attached either way but stays hidden until the item reports
                    // that its ad has loaded, so an empty ad slot takes no space.
                    if (!ourItem.adLoaded){
                        adView.setVisibility(View.GONE);
                    }
                    else{
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                break;
            case MENU_ITEM_VIEW_TYPE:
                // fall through
            default:
                MyItemViewHolder myItemViewHolder = (MyItemViewHolder) holder;

                // A content position holding an ad item shows a placeholder row, a zero duration
                // and no thumbnail, and reports the file path to Firebase.
                if (!ourItem.isAdView){
                    myItemViewHolder.tvTitle.setText(ourItem.getTitle());
                    myItemViewHolder.tvDuration.setText(ourItem.getFormattedDuration(ourItem.getDuration()));
                    myItemViewHolder.ivThumbnail.setImageBitmap(ourItem.getThumbnail(myItemViewHolder.ivThumbnail.getContext()));
                }
                else {
                    Loog.loog("holder.getAdapterPosition() in onBindViewHolder=" + holder.getAdapterPosition());
                    myItemViewHolder.tvTitle.setText("unable to read file");
                    myItemViewHolder.tvDuration.setText("0:00");
                    myItemViewHolder.ivThumbnail.setImageBitmap(null);
                    FirebaseCrash.report(new Throwable("unable  to read file in RecyclerView; filePath:"+ourItem.getFilePath()));
                }
        }

    }

    /**
     * Only appends to the list; the RecyclerView is not told here, so the caller has to send a
     * notify call for the row to appear.
     */
    void addItem(VideoItem item) {
        itemList.add(item);
    }

    @Override
    public int getItemViewType(int position) {
        // With showAdsAfterNItems = 10, positions 10, 20, 30 and so on are ad positions and
        // position 0 never is. A value of 0 makes the modulo throw ArithmeticException for every
        // position except 0.
        if (position != 0 && (position % showAdsAfterNItems) == 0) {
            return NATIVE_EXPRESS_AD_VIEW_TYPE;
        } else {
            return MENU_ITEM_VIEW_TYPE;
        }
    }

    private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }

    private static class MyItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TextView tvDuration;
        LinearLayout llItemBackground;
        ImageView ivThumbnail;

        MyItemViewHolder(View itemView, final ArrayList<VideoItem> itemList) {
            super(itemView);
            this.tvTitle = itemView.findViewById(R.id.tvTitle);
            this.tvDuration = itemView.findViewById(R.id.tvDuration);
            this.llItemBackground = itemView.findViewById(R.id.llItemBackground);
            this.ivThumbnail = itemView.findViewById(R.id.ivThumbnail);

            // The click listener is put on the inner background layout, and it reads the position
            // when the click happens instead of when the holder is bound.
            llItemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Loog.loog("holder.getAdapterPosition() in MyItemViewHolder="+MyItemViewHolder.this.getAdapterPosition());
                        // getAdapterPosition can differ from the position the row was bound at
                        // after the list changes; an ArrayIndexOutOfBoundsException from this
                        // lookup is caught below and reported instead of crashing.
                        VideoItem ourItem = itemList.get(MyItemViewHolder.this.getAdapterPosition());
                        Intent intent = new Intent(view.getContext(), VideoPlayerActivity.class);
                        // The player activity gets the item's uri, title, album and duration as
                        // extras under these keys.
                        intent.putExtra("uri", ourItem.getUri());
                        intent.putExtra("title", ourItem.getTitle());
                        intent.putExtra("album", ourItem.getAlbum());
                        intent.putExtra("duration", ourItem.getDuration());
                        view.getContext().startActivity(intent);
                    } catch (ArrayIndexOutOfBoundsException are) {
                        FirebaseCrash.logcat(Log.ERROR, "ContentValues", "ArrayIndexOutOfBoundsException caught");
                        FirebaseCrash.report(are);
                    }

                }
            });

        }

        @Override
        public void onClick(View view) {
            Log.d("onclick", "onClick " + MyItemViewHolder.this.getLayoutPosition() + " " + tvTitle.getText());
        }
    }

    public void swapItems(ArrayList<VideoItem> newItemList, int showAdsAfterNItems) {
        // The callback holds this.itemList itself, so the diff has to be worked out before the
        // list is cleared, or it would compare the new contents against themselves.
        final ItemsDiffCallback diffCallback = new ItemsDiffCallback(this.itemList, newItemList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        // The same ArrayList object is kept so the row holders keep seeing the current data; if
        // newItemList is that same object, clear() empties it and the adapter ends up with no
        // items.
        this.itemList.clear();
        this.itemList.addAll(newItemList);
        // The new ad spacing is set before the updates are sent, so rows rebound by the diff
        // already use the new view types.
        this.showAdsAfterNItems = showAdsAfterNItems;
        diffResult.dispatchUpdatesTo(this);

    }

    /**
     * Example: for the search "rock" over [title "Rock Song"/artist "X", an ad item, title
     * "Jazz"/artist "Rockers"] the rows are {"0","Rock Song","X"} and {"2","Jazz","Rockers"}.
     * Matching ignores case, a title match is tried before the artist, and each item adds at most
     * one row. An empty search matches every non-ad item, because indexOf("") returns 0.
     */
    public static MatrixCursor loadData(String searchText, ArrayList<Item> itemList) {
        ArrayList<String[]> results = new ArrayList<>();
        ArrayList<Item> localItemList = new ArrayList<>();
        // The loop runs over a shallow copy, so changes made to the caller's list during the
        // search don't affect the iteration.
        localItemList.addAll(itemList);
        int positionOfItem = 0;
        for (Item item : localItemList) {
            if (item.isAdView) {
                // Ad items still advance the counter, so the position stored in each row matches
                // the item's index in the full list, ads included.
                positionOfItem++;
                continue;
            }
            String title = item.getTitle();
            // The title is checked first; when it matches, the artist is not searched and the row
            // holds the full title and full artist.
            int ii = title.toLowerCase().indexOf(searchText.toLowerCase());
            if (ii >= 0) {
                String artist = item.getArtist();
                Log.v("found", title);
                int offset = 0;
                int lookAhead = 60;
                while (artist.length() < (lookAhead + offset)) {
                    lookAhead--;
                    Log.v("artist.length", "" + artist.length());
                    Log.v("artist.length offset", "" + offset);
                    Log.v("artist.length lookAhead", "" + lookAhead);
                }

                Log.v("hfghfgjfg", "" + ii);
                String[] arrayToBeAdded = {"" + positionOfItem, title, artist};
                results.add(arrayToBeAdded);

            } else {
                // This branch runs only when the title did not match, so a row here always comes
                // from the artist text.
                String artist = item.getArtist();
                int i = artist.toLowerCase().indexOf(searchText.toLowerCase());
                if (i >= 0) {
                    Log.v("found", artist);
                    int offset = i;
                    int lookAhead = 60;
                    Log.v("s2.length", "" + artist.length());
                    Log.v("s2.length offset", "" + offset);
                    Log.v("s2.length lookAhead", "" + lookAhead);
                    while (artist.length() < (lookAhead + offset)) {
                        lookAhead--;
                        Log.v("artist.length", "" + artist.length());
                        Log.v("artist.length offset", "" + offset);
                        Log.v("artist.length lookAhead", "" + lookAhead);
                    }

                    Log.v("s2.length", "" + artist.length());
                    Log.v("s2.length offset", "" + offset);
                    Log.v("s2.length lookAhead", "" + lookAhead);
                    Log.v("fdhrthfg", "" + ii);
                    String[] arrayToBeAdded = {"" + positionOfItem, item.getTitle(), artist};
                    results.add(arrayToBeAdded);

                } else {
                    Log.v("found", "not found");
                    Log.v("foundd", artist);
                }

            }

            positionOfItem++;
        }
        return convertToCursor(results);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it skip the adapter's
     * notify calls.
     */
    public ArrayList<VideoItem> getItemList() {
        return itemList;
    }

    /**
     * Converts the search results to a MatrixCursor, giving each row a running id.
     */
    private static MatrixCursor convertToCursor(ArrayList<String[]> results) {
        // Each row has four values in this order: a running id from 0, the item's list position as
        // text, the title and the artist, so ConstantStuff.columns has to list four columns in the
        // same order.
        MatrixCursor cursor = new MatrixCursor(ConstantStuff.columns);
        int i = 0;
        for (int len = 0; len < results.size(); len++) {
            String sectionNumber = results.get(len)[0];
            String sectionTitle = results.get(len)[1];
            String resultPreview = results.get(len)[2];
            String[] temp = {Integer.toString(i), sectionNumber, sectionTitle, resultPreview};
            cursor.addRow(temp);
            i++;
        }
        return cursor;
    }

    public class ItemsDiffCallback extends DiffUtil.Callback {

        private final ArrayList<VideoItem> oldList;
        private final ArrayList<VideoItem> newList;

        public ItemsDiffCallback(ArrayList<VideoItem> oldItemList, ArrayList<VideoItem> newItemList) {
            this.oldList = oldItemList;
            this.newList = newItemList;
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
            // Identity rests only on the URI; Objects.equals treats two null URIs as the same
            // item.
            return Objects.equals(oldList.get(oldItemPosition).getUri(), newList.get(newItemPosition).getUri());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Items with the same URI that are not equal under VideoItem.equals are dispatched as
            // changes and rebound in place.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The default DiffUtil.Callback payload is null, so a changed row is rebound in full
            // rather than partly updated.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

}
