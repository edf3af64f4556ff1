package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements PurchasesUpdatedListener {

    Button bIgnore, bUpgrade;
    TextView tvUpgradeDesc;

    SharedPreferences sharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    BillingClient mBillingClient;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true); //this means that if the user minimizes the app, the fragment which is on screen won't change on clicking the launch button from the notification
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //hide unnecessary menu items
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.folderUpButton).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences("savedData", Activity.MODE_PRIVATE); //MODE_PRIVATE means that this file will be visible to only our app




        View v = getView();

        bUpgrade = v.findViewById(R.id.bUpgrade);
        bUpgrade.setEnabled(false); //by default disable button, it gets enabled when connection to google play is done
        bUpgrade.setText("Getting pro status...");

        tvUpgradeDesc = v.findViewById(R.id.tvUpgradeDesc);

        bIgnore = v.findViewById(R.id.bIgnore);
        bIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIgnoreListDialog();
            }
        });


        //now setup the purchase
        mBillingClient = new BillingClient.Builder(getActivity()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            boolean adFreeEnabled = false;

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (purchasesResult.getPurchasesList() != null) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            if (purchase.getSku().equals("adfree1")) { //write the SKU or Stock Keeping Unit here
                                adFreeEnabled = true;
                            }
                        }
                    }

                    SharedPreferences.Editor spe = sharedPreferences.edit();
                    spe.putBoolean("adFreeEnabled", adFreeEnabled);
                    spe.apply();

                    if (!adFreeEnabled) { //ad free not enabled on device

                        queryPrice(); //try to query price

                    } else { // ad free enabled on device
                        bUpgrade.setVisibility(View.GONE);
                        tvUpgradeDesc.setText("You have purchased the ad free upgrade.");


                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });


    }


    private void showIgnoreListDialog() {
        //First get an array showing which folders to ignore
        final CharSequence[] items = ConstantStuff.readInformationFromSQLDatabase(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Build the Dialog from the array of folders
        if (items.length == 0) {
            builder.setMessage("Add a folder to this list to exclude its files from appearing in All Files section.");
        } else { //list of ignored folders exists, so show create a click listener
            builder.setTitle("Tap a folder to remove it from ignore list")
                    .setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //remove from database
                            Toast.makeText(getActivity(), "removed", Toast.LENGTH_SHORT).show();

                            FeedReaderContract.FeedReaderDbHelper mDbHelper = new FeedReaderContract.FeedReaderDbHelper(getActivity());


                            // Gets the data repository in write mode
                            SQLiteDatabase db = mDbHelper.getWritableDatabase();


                            // Define 'where' part of query.
                            String selection = "filePath = ?";
                            // Specify arguments in placeholder order.
                            String[] selectionArgs = {String.valueOf(items[which])};
                            // Issue SQL statement.
                            db.delete(FeedReaderContract.FeedEntry.TABLE_NAME, selection, selectionArgs);

                            db.close();
                            showIgnoreListDialog(); //show the list again

                        }
                    });
        }

        builder.setPositiveButton("Add a folder", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFolderPicker();
            }

        }).setNegativeButton("Close", null).show();

    }

    private void showFolderPicker() {
        final StorageChooser chooser = new StorageChooser.Builder()
                .withActivity(getActivity())
                .withFragmentManager(getFragmentManager())
                .withMemoryBar(false)
                .allowCustomPath(true)
                .setType("dir")
                .build();

        chooser.show();

        chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
            @Override
            public void onSelect(String path) {
                Log.e("SELECTED_PATH", path);

                // Gets the data repository in write mode
                FeedReaderContract.FeedReaderDbHelper mDbHelper = new FeedReaderContract.FeedReaderDbHelper(getActivity());
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_FILEPATH, path);

                // Insert the new row
                db.insert(FeedReaderContract.FeedEntry.TABLE_NAME, null, values);

                db.close();

                showIgnoreListDialog(); //again show the list


                Toast.makeText(getActivity(), "added", Toast.LENGTH_SHORT).show();

            }
        });
    }


    private void queryPrice() {
        List<String> skuList = new ArrayList<>();
        skuList.add("adfree1"); //add the SKU or StockKeeping Unit Here

        mBillingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponse.OK && result.getSkuDetailsList() != null) {
                    for (SkuDetails skuDetails : result.getSkuDetailsList()) {
                        // Process the result
                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();
                        if ("adfree1".equals(sku)) {
                            bUpgrade.setText("Upgrade to pro for only " + price);
                            bUpgrade.setEnabled(true);

                            //On view click, user should be able to purchase, that code is below
                            bUpgrade.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BillingFlowParams.Builder builder = new BillingFlowParams.Builder()
                                            .setSku(sku).setType(BillingClient.SkuType.INAPP);


                                    mBillingClient.launchBillingFlow(getActivity(), builder.build());


                                    //upgrade button got clicked
                                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                    mFirebaseAnalytics.logEvent("upgrade_initiated", null);


                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("adfree1")) {


                    //want to enable ad-free on user device, now
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("savedData", Activity.MODE_PRIVATE); //MODE_PRIVATE means that this file will be visible to only our app

                    SharedPreferences.Editor spe = sharedPreferences.edit();
                    spe.putBoolean("adFreeEnabled", true);
                    spe.apply();



                    //report upgrade_purchased
                    mFirebaseAnalytics.logEvent("upgrade_purchased", null);
                }
            }

        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.

            //report upgrade_cancelled
            mFirebaseAnalytics.logEvent("upgrade_cancelled", null);
        } else {
            // Handle any other error codes.

            //report upgrade_other_error
            mFirebaseAnalytics.logEvent("upgrade_other_error", null);
        }
    }
}
