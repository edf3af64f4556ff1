package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("savedData", Context.MODE_PRIVATE);

    @After
    public void resetBilling() {
        BillingClient.resetForTest();
    }

    private static SettingsFragment openSettings() {
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_SETTINGS");
        return (SettingsFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void upgradeButtonOffersPriceAndStoresPurchase() {
        BillingClient.setSkuDetailsForTest(Collections.singletonList(new SkuDetails("adfree1", "$2.49")));
        SettingsFragment f = openSettings();
        assertEquals("Upgrade to pro for only $2.49", f.bUpgrade.getText().toString());
        assertTrue(f.bUpgrade.isEnabled());

        Map<String, ?> before = new HashMap<>(prefs.getAll());
        f.bUpgrade.performClick();
        DrawerTest.idle();
        assertEquals(before, prefs.getAll());
        assertEquals(View.VISIBLE, f.bUpgrade.getVisibility());

        BillingClient.setBillingFlowAnswerForTest(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("adfree1")));
        f.bUpgrade.performClick();
        DrawerTest.idle();
        assertTrue(prefs.getBoolean("adFreeEnabled", false));
    }

    @Test
    public void boughtHidesButtonAndActivityCheckStoresFlag() {
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("adfree1")));
        DrawerTest.start();
        assertTrue(prefs.getBoolean("adFreeEnabled", false));
        SettingsFragment f = openSettings();
        assertEquals(View.GONE, f.bUpgrade.getVisibility());
        assertEquals("You have purchased the ad free upgrade.", f.tvUpgradeDesc.getText().toString());

        BillingClient.resetForTest();
        DrawerTest.start();
        assertFalse(prefs.getBoolean("adFreeEnabled", true));
    }
}
