/*
 * Robolectric tests that set the first row's track as the ringtone, notification sound or alarm
 * sound through the activity's context menu. They check the result in three places: the
 * RINGTONE_SET and ERROR answers of SetRingtoneService, which collect in answers; the default URI
 * that RingtoneManager then reports; and the toasts and dialogs the activity shows. Before each
 * test, launch() opens the activity, loads its rows and starts listening for both answers, so a
 * test only has to pick a menu item. Helpers switch write-settings access on or off and wait for
 * an answer. The paths covered are success for each sound type, the detour through the system
 * settings screen, a refused storage permission, refusals for a live stream, missing storage and a
 * device without telephony, and an unreadable track sent straight to the service.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** Setting a track as the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's action and extra names; it ends in a dot because suffixes
     * such as RINGTONE_SET and AUDIO_ITEM are appended to it directly.
     */
    private static final String R_S = "com.cynelor.lagusitinurhaliza.SetRingtoneService.";
    private Host host;
    private ActivityController<Audio569846> controller;
    private List<Intent> answers;

    @Before
    public void launch() {
        host = new Host();
        controller = host.launch();
        host.rows(controller.get());
        // Both actions go into one list, so a test reads the last entry's action to tell success
        // from error, and clears the list before reusing it.
        answers = host.listen(R_S + "RINGTONE_SET", R_S + "ERROR");
    }

    /**
     * Write-settings access is modelled as the WRITE_SETTINGS app op for this process's uid and
     * package, MODE_ERRORED meaning refused; tests flip it midway to stand for the user granting
     * it on the settings screen.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio569846/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Works on row 0 only: it picks the menu item, blocks until any answer arrives and requires
     * the newest one to be RINGTONE_SET, so an ERROR answer fails here; it returns the type's
     * default URI, which is null if nothing was set.
     */
    private Uri setAndWait(String menuItem, int type) {
        host.contextMenu(controller.get(), 0, menuItem);
        host.await(() -> !answers.isEmpty());
        assertEquals(R_S + "RINGTONE_SET", answers.get(answers.size() - 1).getAction());
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void eachSoundTypeGetsACopyOfTheTrackAsItsDefault() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[][] cases = {
                { "Set as ringtone", Environment.DIRECTORY_RINGTONES, "" + RingtoneManager.TYPE_RINGTONE },
                { "Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS, "" + RingtoneManager.TYPE_NOTIFICATION },
                { "Set as alarm sound", Environment.DIRECTORY_ALARMS, "" + RingtoneManager.TYPE_ALARM } };
        for (String[] c : cases) {
            // Without this the wait in setAndWait would pass at once on the previous case's
            // answer, and the assertions would run before the new copy exists.
            answers.clear();
            Uri uri = setAndWait(c[0], Integer.parseInt(c[2]));
            assertNotNull(c[0], uri);
            // The copy is expected in the public directory for that sound type, under the asset's
            // own file name, and byte for byte equal to the bundled asset.
            File copy = new File(Environment.getExternalStoragePublicDirectory(c[1]), "track1.mp3");
            assertArrayEquals(asset("track1.mp3"), Files.readAllBytes(copy.toPath()));
            assertEquals("audio/mpeg", host.app.getContentResolver().getType(uri));
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndComingBackGoesOn() {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write access refused, the menu item first shows a confirmation dialog; its positive
        // button starts the settings screen for a result, and no alarm is set yet.
        host.contextMenu(controller.get(), 0, "Set as alarm sound");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Access is granted before the result is delivered, so the activity's handling of the
        // returned result carries the set through to the end.
        allowWriteSettings(true);
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
        host.await(() -> !answers.isEmpty());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefusedStoragePermissionAfterItsRationaleSetsNothing() {
        allowWriteSettings(true);
        // With the rationale flag set, a rationale dialog comes first, and only its positive
        // button leads to the storage permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.contextMenu(controller.get(), 0, "Set as notification sound");
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to onRequestPermissionsResult, playing the user's
        // answer to the request that was just recorded.
        controller.get().onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        // The half-second idle gives any wrongly started service time to answer, so an empty list
        // shows that nothing was sent.
        host.idleFor(500);
        assertTrue(answers.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamMissingStorageAndARingtoneWithoutTelephonyAreRefused() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream; it is refused with a toast before any dialog or permission
        // step.
        host.contextMenu(controller.get(), 4, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Storage is mounted again right afterwards so that the telephony case below fails for its
        // own reason only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextMenu(controller.get(), 0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        allowWriteSettings(false);
        host.contextMenu(controller.get(), 0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is removed only after the settings screen has opened, so the check that
        // refuses the ringtone has to run again when the result comes back.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        allowWriteSettings(true);
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
        host.idleFor(500);
        assertEquals("This device has no telephony: a ringtone can't be set", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
        // contextMenu raises AssertionError when the item is absent; if the item is found, the
        // IllegalStateException is not caught and the test fails.
        try {
            host.contextMenu(controller.get(), 0, "Set as ringtone");
            throw new IllegalStateException("offered without telephony");
        } catch (AssertionError expected) {
            // Not in the menu.
        }
    }

    @Test
    public void theServiceAnswersErrorForATrackItCannotRead() {
        // An asset item whose file is not in the Audio569846 asset folder, so the service cannot
        // read it.
        AudioItem missing = new AudioItem("Gone", "", "gone.mp3", AudioItem.Kind.ASSET);
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(R_S + "AUDIO_ITEM", missing)
                .putExtra(R_S + "AUDIO_FOLDER", "Audio569846")
                .putExtra(R_S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // The intent goes to onStartCommand directly with start id 1, which skips the activity's
        // permission and settings checks entirely.
        host.service(SetRingtoneService.class).onStartCommand(intent, 0, 1);
        host.await(() -> !answers.isEmpty());
        assertEquals(R_S + "ERROR", answers.get(0).getAction());
        assertTrue(answers.get(0).getStringExtra(R_S + "MESSAGE").startsWith("Unable to set the sound"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
