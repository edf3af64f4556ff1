/*
 * Checks two drawer entries of DrawerAndFragmentActivity. Invite friends starts an invitation for
 * a result, and a successful result then offers a share chooser with the store link. About shows
 * the app's version name.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.veldelor.stealthaudioplayer.ListsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteAboutTest {

    @Test
    public void inviteResultOffersShareOfStoreLink() throws Exception {
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_INVITE_FRIENDS");
        // The invite entry starts an activity for result with request code 12345, and the drawer
        // selection switches back to all files.
        ShadowActivity.IntentForResult invite = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12345, invite.requestCode);
        assertEquals("DRAWER_ALL_FILES", a.selectedItem);
        // A result carrying one invitation id is what brings up the follow-up message.
        // receiveResult delivers it to the activity's result handling.
        Intent ids = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"id1"});
        shadowOf(a).receiveResult(invite.intent, Activity.RESULT_OK, ids);
        DrawerTest.idle();
        View decor = a.getWindow().getDecorView();
        assertNotNull(find(decor, "You can also share it on social media"));
        // Clicking the view whose text is "Share" must start a chooser that wraps an ACTION_SEND
        // plain-text intent whose text contains the app's store page address.
        find(decor, "Share").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.veldelor.stealthaudioplayer"));
    }

    @Test
    public void aboutShowsVersionName() throws Exception {
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_ABOUT");
        // Only checks that the version text contains "1.0" somewhere.
        assertTrue(((TextView) a.findViewById(R.id.tvVersion)).getText().toString().contains("1.0"));
    }
}
