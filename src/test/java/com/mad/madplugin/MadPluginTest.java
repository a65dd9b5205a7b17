/*
 * Tests the plugin's singleton, debug logging, package queries, alert popups and permission
 * requests under Robolectric, with a plain activity set as UnityPlayer.currentActivity. Before
 * each test, startAsUnity clears the singleton through reflection, turns debug off, builds the
 * activity, creates the plugin and drains the main looper, so queued work such as the fragment
 * transaction has run before a test looks for the fragment. Replies to Unity are read back from
 * the "UnityPlayer" log tag that UnitySendMessage writes. Permission answers are fed in as results
 * of the system prompt intent that the request starts.
 */
package com.mad.madplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The runner gives each test a simulated Android framework, and ShadowLog captures Log output so
 * tests can query it by tag.
 */
@RunWith(RobolectricTestRunner.class)
public class MadPluginTest
{
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";

    /**
     * Kept so the popup test can recreate the activity.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private PackageManager pm;
    /** What each delegate call received: "true null" or "false [names]". */
    private final List<String> results = new ArrayList<>();
    /**
     * Arrays.toString(null) prints "null", so a success with no names is recorded as "true null",
     * and a denial of AUDIO is recorded as "false [android.permission.RECORD_AUDIO]".
     */
    private final MadFragment.RequestPermissionDelegate delegate =
            (ok, names) -> results.add(ok + " " + Arrays.toString(names));

    @Before
    public void startAsUnity() throws Exception
    {
        // Robolectric keeps static fields between tests: start each one with no plugin.
        Field instance = MadPlugin.class.getDeclaredField("_instance");
        // Lets reflection write the field even if it is not public.
        instance.setAccessible(true);
        // The target object is null because the field is static.
        instance.set(null, null);
        // The debug switch is static too, and debugSwitchShowsPluginLog leaves it on.
        MadPlugin.setPluginDebug(false);

        // setup() takes the activity through create, start and resume, so it can host fragments.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        pm = activity.getPackageManager();
        // This must be set before the plugin is created, because the plugin works on
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        MadPlugin.getInstance();
        idle();
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, including posted UI work and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PackageInfo ownPackage()
    {
        // Returns the PackageInfo that the package manager serves, so edits to it are seen by the
        // plugin's later lookups.
        return shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void startAddsOneViewlessFragment()
    {
        assertSame(MadPlugin.getInstance(), MadPlugin.getInstance());
        MadFragment fragment = (MadFragment) activity.getFragmentManager().findFragmentByTag(MadFragment.TAG);
        assertNotNull(fragment);
        // A null view shows that the fragment has no UI.
        assertNull(fragment.getView());
    }

    @Test
    public void debugSwitchShowsPluginLog()
    {
        // With debug off, even an empty request must write nothing under the fragment's tag, while
        // the same call with debug on does.
        MadPlugin.getInstance().getPermissionGrant().requestPermission("", delegate);
        assertTrue(ShadowLog.getLogsForTag(MadFragment.TAG).isEmpty());

        MadPlugin.setPluginDebug(true);
        assertTrue(MadPlugin.getPluginDebug());
        MadPlugin.getInstance().getPermissionGrant().requestPermission("", delegate);
        assertFalse(ShadowLog.getLogsForTag(MadFragment.TAG).isEmpty());
    }

    @Test
    public void hashKeyIsBase64OfSignatureSha1()
    {
        ownPackage().signatures = new Signature[] {new Signature("0102030405")};
        // SHA1 of bytes 01..05, Base64 with its newline
        assertEquals("EZZqucCZ+Pq++sVMCNW+K9jJA68=\n", MadPlugin.getInstance().getMadValue().getHashKey());
    }

    @Test
    public void hashKeyReportsUnreadablePackage()
    {
        // With its own package gone, the lookup fails and getHashKey returns an "error:" string
        // instead of throwing.
        shadowOf(pm).removePackage(activity.getPackageName());
        assertTrue(MadPlugin.getInstance().getMadValue().getHashKey().startsWith("error:"));
    }

    @Test
    public void requestedPermissionsJoinedWithCommas()
    {
        // Manifest order is kept, and names are joined by commas without spaces.
        ownPackage().requestedPermissions = new String[] {CAMERA, AUDIO, "android.permission.INTERNET"};
        assertEquals(CAMERA + "," + AUDIO + ",android.permission.INTERNET",
                MadPlugin.getInstance().getMadValue().getAndroidPermissions());
    }

    @Test
    public void installedPackageNeedsLaunchableActivity()
    {
        // This package is installed but has no launcher activity, and the test expects it to count
        // as not installed.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.game.service";
        shadowOf(pm).installPackage(service);
        // Only a component with a MAIN/LAUNCHER filter makes isInstalledPackage true, even though
        // no PackageInfo is added for it.
        ComponentName main = new ComponentName("com.game.launchable", "com.game.launchable.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);

        MadPlugin plugin = MadPlugin.getInstance();
        assertTrue(plugin.isInstalledPackage("com.game.launchable"));
        assertFalse(plugin.isInstalledPackage("com.game.service"));
        assertFalse(plugin.isInstalledPackage("com.game.missing"));
    }

    @Test
    public void defaultLocaleIsDevices()
    {
        Locale.setDefault(Locale.KOREA);
        assertEquals(Locale.KOREA, MadPlugin.getInstance().getDefaultLocale());
    }

    private static String sentToUnity()
    {
        // Returns the last message under the "UnityPlayer" tag, or null when nothing was sent.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void alertPopupSendsClickedLabelToUnity()
    {
        // The arguments are game object, method, title, message, positive label and negative
        // label.
        MadPlugin.getInstance().showAlertPopup("Game", "OnPopup", "Title", "Message", "OK", "Cancel");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Nothing is sent until a button is clicked.
        assertNull(sentToUnity());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("UnitySendMessage(Game, OnPopup, Cancel)", sentToUnity());

        // A null negative label must hide the negative button.
        MadPlugin.getInstance().showAlertPopup("Game", "OnAlert", "Title", "Message", "OK", null);
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("UnitySendMessage(Game, OnAlert, OK)", sentToUnity());

        // A popup the system recreates, here on rotation, still answers its caller.
        MadPlugin.getInstance().showAlertPopup("Game", "OnTurn", "Title", "Message", "OK", null);
        idle();
        // recreate() destroys and rebuilds the activity, and the restored dialog must still know
        // "Game" and "OnTurn".
        controller.recreate();
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("UnitySendMessage(Game, OnTurn, OK)", sentToUnity());
    }

    /** Asks through the plugin and returns the system prompt raised, or null when none was. */
    private IntentForResult request(String permissions)
    {
        MadPlugin.getInstance().getPermissionGrant().requestPermission(permissions, delegate);
        idle();
        // Consumes the next started intent, so each prompt is read once.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String[] askedNames(IntentForResult prompt)
    {
        return prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    private void answer(IntentForResult prompt, int... grants)
    {
        // Mirrors the system's reply, pairing each asked name with the grant code at the same
        // index.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, askedNames(prompt))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // Matches the reply to the started prompt and delivers it to whoever requested it.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void permissionPromptAnswerReachesDelegate()
    {
        IntentForResult prompt = request(CAMERA + "|" + AUDIO);
        // The test expects the prompt to use this fixed request code.
        assertEquals(362600, prompt.requestCode);
        assertArrayEquals(new String[] {CAMERA, AUDIO}, askedNames(prompt));
        // The delegate stays silent until the prompt is answered.
        assertTrue(results.isEmpty());

        // CAMERA granted and AUDIO denied gives false plus only the denied names.
        answer(prompt, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("false [" + AUDIO + "]"), results);

        results.clear();
        // A comma works as a separator too, and all grants give "true null".
        answer(request(CAMERA + "," + AUDIO), PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("true null"), results);
    }

    @Test
    public void grantedAndRepeatedPermissionsAreNotAsked()
    {
        // With CAMERA already held, nothing is left to ask, so no prompt starts and the delegate
        // answers at once.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertNull(request(CAMERA + "," + CAMERA));
        assertEquals(Arrays.asList("true null"), results);

        // The held CAMERA is skipped and the repeated AUDIO is asked once.
        assertArrayEquals(new String[] {AUDIO}, askedNames(request(CAMERA + "," + AUDIO + "," + AUDIO)));
    }

    @Test
    public void pipeSplitsBeforeComma()
    {
        // When "|" is present, only it splits, so "AUDIO,x" stays one name.
        assertArrayEquals(new String[] {CAMERA, AUDIO + ",x"}, askedNames(request(CAMERA + "|" + AUDIO + ",x")));
        results.clear();
        // An empty string asks for nothing and reports success.
        assertNull(request(""));
        assertEquals(Arrays.asList("true null"), results);
    }
}
