/*
 * Lists audio items in a RecyclerView with title, duration and artist, opens PlayerActivity with
 * an item's metadata on tap, and searches a list to build suggestion rows. swapItems diffs the
 * current rows against new ones by URI and rewrites the shared list in place, and the static
 * MyItemViewHolder reads that same list for taps. loadData scans a copy of a list for a
 * case-insensitive match in title or artist, then hands the hits to convertToCursor, which packs
 * them as MatrixCursor rows. Rows at nonzero multiples of showAdsAfterNItems use the ad layout.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Objects;

class ItemArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int listItemLayout;
    /**
     * This is the caller's list itself. Holders look up taps in this same object, so swapItems
     * only ever changes it in place.
     */
    private ArrayList<Item> itemList;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    //a very large number means effectively no ads in the list
    private int showAdsAfterNItems = 10000000;

    ItemArrayAdapter(int listItemLayout, ArrayList<Item> itemList, int showAdsAfterNItems) {
        this.listItemLayout = listItemLayout;
        this.itemList = itemList;
        this.showAdsAfterNItems = showAdsAfterNItems;
    }

    @Override
    public int getItemCount() {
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
                // The holder is static and gets the list directly rather than the adapter.
                holder = new MyItemViewHolder(view, itemList);
                break;
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPosition) {
        // A position that is an ad slot is bound as an ad only if its item also has isAdView set;
        // otherwise the holder is left untouched.
        int viewType = getItemViewType(listPosition);
        Item ourItem = itemList.get(listPosition);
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
                    // The ad is detached from any older card first because a view can have only
                    // one parent, and addView throws otherwise.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Add the Native Express ad to the native express ad view.
                    adCardView.addView(adView);
                    // The ad stays GONE until it is loaded, so the slot takes no space.
                    if (ourItem.adLoaded) {
                        adView.setVisibility(View.VISIBLE);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
                break;
            default:

                MyItemViewHolder myItemViewHolder = (MyItemViewHolder) holder;
                if (!ourItem.isAdView) {

                    // The item formats its own raw duration for display.
                    myItemViewHolder.tvTitle.setText(ourItem.getTitle());
                    myItemViewHolder.tvDuration.setText(ourItem.getFormattedDuration(ourItem.getDuration()));
                    myItemViewHolder.tvArtist.setText(ourItem.getArtist());
                } else {
                    // An ad item landing in a file row is drawn as a placeholder with an empty
                    // artist and "0:00". It is also reported to Firebase Crash along with its file
                    // path.
                    Loog.loog("holder.getAdapterPosition() in onBindViewHolder=" + holder.getAdapterPosition());

                    myItemViewHolder.tvTitle.setText("unable to read file");
                    myItemViewHolder.tvArtist.setText("");
                    myItemViewHolder.tvDuration.setText("0:00");


                    FirebaseCrash.report(new Throwable("unable  to read file in RecyclerView; filePath:" + ourItem.getFilePath()));
                }
                break;
        }
    }


    /**
     * Appends without notifying, so the caller must notify the RecyclerView itself.
     */
    void addItem(Item item) {
        itemList.add(item);
    }


    @Override
    public int getItemViewType(int position) {
        // With showAdsAfterNItems at 5, positions 5, 10 and 15 are ad slots and position 0 never
        // is. A value of zero would make the modulo throw ArithmeticException.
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
     * Being static, the holder keeps no adapter reference; the list passed in is the only state it
     * shares.
     */
    private static class MyItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle, tvDuration, tvArtist;
        LinearLayout llItemBackground;

        MyItemViewHolder(View itemView, final ArrayList<Item> itemList) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvArtist = itemView.findViewById(R.id.tvArtist);
            llItemBackground = itemView.findViewById(R.id.llItemBackground);

            llItemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Loog.loog("holder.getAdapterPosition() in MyItemViewHolder=" + MyItemViewHolder.this.getAdapterPosition());
                        // The position is read at tap time. The intent carries the item's URI,
                        // title, artist, album and duration, so PlayerActivity receives them
                        // directly.
                        Item ourItem = itemList.get(MyItemViewHolder.this.getAdapterPosition());
                        Intent intent = new Intent(view.getContext(), PlayerActivity.class);
                        intent.putExtra("uri", ourItem.getUri());
                        intent.putExtra("title", ourItem.getTitle());
                        intent.putExtra("artist", ourItem.getArtist());
                        intent.putExtra("album", ourItem.getAlbum());
                        intent.putExtra("duration", ourItem.getDuration());

                        view.getContext().startActivity(intent);
                    } catch (ArrayIndexOutOfBoundsException are) {
                        // Only ArrayIndexOutOfBoundsException is caught; it is logged and reported
                        // instead of ending the app.
                        FirebaseCrash.logcat(Log.ERROR, "ContentValues", "ArrayIndexOutOfBoundsException caught");
                        FirebaseCrash.report(are);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            Log.d("onclick", "onClick " + getLayoutPosition() + " " + tvTitle.getText());
        }
    }

    /**
     * calculateDiff runs synchronously against the old contents, so it must come before the clear.
     * Refilling in place keeps holders that share the list in step, and dispatchUpdatesTo then
     * sends the detailed notifications.
     */
    public void swapItems(ArrayList<Item> newItemList, int showAdsAfterNItems) {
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
     * Returns one cursor row per matching item, in list order. The title is tried first and the
     * artist only when the title misses, so an item matching both yields one row. Matching is a
     * case-insensitive substring test, so an empty searchText matches every non-ad item. For
     * example, with items "Blue" by X, an ad, and "Red" by Blue Band, the search "blue" gives rows
     * for positions 0 and 2.
     */
    public static MatrixCursor loadData(String searchText, ArrayList<Item> itemList) {
        ArrayList<String[]> results = new ArrayList<>();
        int positionOfItem = 0;
        // iterate over a shallow copy so that changes to itemList (e.g. from swapItems) don't affect this loop
        ArrayList<Item> localItemList = new ArrayList<>();
        localItemList.addAll(itemList);
        for (Item item : localItemList) {
            // Ad entries are skipped but still counted, so positionOfItem stays equal to each
            // item's index in the list.
            if (item.isAdView) {
                positionOfItem++;
                continue;
            }

            String title = item.getTitle();
            int ii = title.toLowerCase().indexOf(searchText.toLowerCase());
            if (ii >= 0) {
                String artist = item.getArtist();
                Log.v("found", title);
                int offset = 0, lookAhead = 60;
                while (artist.length() < lookAhead + offset) {
                    lookAhead--;
                    Log.v("artist.length", "" + artist.length());
                    Log.v("artist.length offset", "" + offset);
                    Log.v("artist.length lookAhead", "" + lookAhead);
                }

                Log.v("hfghfgjfg", "" + ii);
                // Each hit is stored as its position, title and artist, all as strings.
                String[] arrayToBeAdded = {"" + positionOfItem, title, artist};
                results.add(arrayToBeAdded);

            } else {
                String artist = item.getArtist();
                int i = artist.toLowerCase().indexOf(searchText.toLowerCase());
                if (i >= 0) {
                    Log.v("found", artist);
                    int offset = i, lookAhead = 60;
                    Log.v("s2.length", "" + artist.length());
                    Log.v("s2.length offset", "" + offset);
                    Log.v("s2.length lookAhead", "" + lookAhead);

                    while (artist.length() < lookAhead + offset) {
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

            // The counter advances for both hits and misses.
            positionOfItem++;
        }

        return convertToCursor(results);
    }

    public ArrayList<Item> getItemList() {
        return itemList;
    }

    /**
     * Turns each hit into a four-value row: a running row number from 0, then the position, title
     * and artist. MatrixCursor.addRow rejects a row whose length differs from the column count, so
     * ConstantStuff.columns must hold four names.
     */
    private static MatrixCursor convertToCursor(ArrayList<String[]> results) {
        MatrixCursor cursor = new MatrixCursor(ConstantStuff.columns);
        int i = 0;
        for (int len = 0; len < results.size(); len++) {

            String sectionNumber = results.get(len)[0];
            String sectionTitle = results.get(len)[1];
            String resultPreview = results.get(len)[2];

            String[] temp = new String[4];
            temp[0] = Integer.toString(i);
            temp[1] = sectionNumber;
            temp[2] = sectionTitle;
            temp[3] = resultPreview;
            cursor.addRow(temp);
            i++;
        }
        return cursor;
    }


    /**
     * Identity is the URI, and contents are compared with Item.equals.
     */
    public class ItemsDiffCallback extends DiffUtil.Callback {

        private final ArrayList<Item> oldList;
        private final ArrayList<Item> newList;

        public ItemsDiffCallback(ArrayList<Item> oldList, ArrayList<Item> newList) {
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
            return Objects.equals(oldList.get(oldItemPosition).getUri(), newList.get(newItemPosition).getUri());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        /**
         * Returning the default means a changed row is rebound in full.
         */
        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Implement method if you're going to use ItemAnimator
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
