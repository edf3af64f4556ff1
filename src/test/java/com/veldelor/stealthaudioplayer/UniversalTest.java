package com.veldelor.stealthaudioplayer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UniversalTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = app.getSharedPreferences("savedData", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private UniversalFragment openUniversal() {
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_UNIVERSAL");
        while (shadowApp.getNextStartedService() != null || shadowApp.getNextStoppedService() != null) {
        }
        UniversalFragment f = (UniversalFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Disabled", f.tvEnabledDisabled.getText().toString());
        return f;
    }

    private void assertServiceIntent(Intent intent) {
        assertEquals(MyUniversalAppSupportService.class.getName(), intent.getComponent().getClassName());
    }

    /** Switches the mode on and returns the start intent the fragment sent. */
    private Intent switchOn(UniversalFragment f) {
        f.switchAllApps.performClick();
        DrawerTest.idle();
        assertTrue(prefs.getBoolean("universalAppEnabled", false));
        assertServiceIntent(shadowApp.getNextStoppedService());
        Intent started = shadowApp.getNextStartedService();
        assertServiceIntent(started);
        assertEquals("Enabled", f.tvEnabledDisabled.getText().toString());
        return started;
    }

    @Test
    public void switchesStoreAndDriveService() {
        UniversalFragment f = openUniversal();
        switchOn(f);

        f.getView().findViewById(R.id.switchPermanentNotification).performClick();
        assertFalse(prefs.getBoolean("shouldShowPermanentNotification", true));
        assertServiceIntent(shadowApp.getNextStoppedService());
        ServiceController<MyUniversalAppSupportService> s = Robolectric.buildService(MyUniversalAppSupportService.class,
                shadowApp.getNextStartedService()).create().startCommand(0, 1);
        assertNull(shadowOf(s.get()).getLastForegroundNotification());

        f.llBackground.performClick();
        DrawerTest.idle();
        assertFalse(prefs.getBoolean("universalAppEnabled", true));
        assertServiceIntent(shadowApp.getNextStoppedService());
        assertNull(shadowApp.getNextStartedService());
        assertEquals("Disabled", f.tvEnabledDisabled.getText().toString());
    }

    @Test
    public void serviceTakesEarpieceAndDisableStopsIt() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);
        ServiceController<MyUniversalAppSupportService> s = Robolectric.buildService(MyUniversalAppSupportService.class,
                switchOn(openUniversal())).create().startCommand(0, 1);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(am).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        Notification.Action disable = shadowOf(s.get()).getLastForegroundNotification().actions[0];
        assertEquals("Disable", disable.title.toString());
        s.withIntent(shadowOf(disable.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(prefs.getBoolean("universalAppEnabled", true));
        assertEquals("Enable", shadowOf(nm).getNotification(12345).actions[0].title.toString());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void receiverStopsAndItsEnableActionRestarts() throws Exception {
        app.sendBroadcast(new Intent(app, StopServiceReceiver.class).putExtra("shouldStartService", false));
        DrawerTest.idle();
        assertFalse(prefs.getBoolean("universalAppEnabled", true));
        assertServiceIntent(shadowApp.getNextStoppedService());
        assertNull(shadowApp.getNextStartedService());
        Notification.Action enable = shadowOf(nm).getNotification(12345).actions[0];
        assertEquals("Enable", enable.title.toString());

        enable.actionIntent.send();
        DrawerTest.idle();
        assertTrue(prefs.getBoolean("universalAppEnabled", false));
        assertNull(shadowOf(nm).getNotification(12345));
        assertServiceIntent(shadowApp.getNextStartedService());
    }

    @Test
    public void bootStartsServiceOnlyWhenEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        DrawerTest.idle();
        assertNull(shadowApp.getNextStartedService());

        prefs.edit().putBoolean("universalAppEnabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        DrawerTest.idle();
        assertServiceIntent(shadowApp.getNextStartedService());
    }

    @Test
    public void serviceFollowsTheCallStateUntilItStops() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ServiceController<MyUniversalAppSupportService> c = Robolectric.buildService(MyUniversalAppSupportService.class,
                switchOn(openUniversal())).create().startCommand(0, 1).startCommand(0, 2);
        MyUniversalAppSupportService s = c.get();
        AudioManager am = s.audioManager;
        ShadowTelephonyManager tm = shadowOf(s.tm);
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        DrawerTest.idle();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertSame(s.afChangeListener, shadowOf(am).getLastAbandonedAudioFocusListener());

        am.setSpeakerphoneOn(true);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        DrawerTest.idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        c.withIntent(new Intent(app, MyUniversalAppSupportService.class).putExtra("shouldStartService", false))
                .startCommand(0, 3).destroy();
        ShadowAudioManager.AudioFocusRequest lastRequest = shadowOf(am).getLastAudioFocusRequest();
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        DrawerTest.idle();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertSame(lastRequest, shadowOf(am).getLastAudioFocusRequest());
    }
}
