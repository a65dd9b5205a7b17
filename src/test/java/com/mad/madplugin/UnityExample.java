/*
 * Runs the plugin end to end the way a Unity script calls it, printing each result instead of
 * asserting. It first gives the app a signature, two requested permissions and a second installed
 * app with a launcher activity. Then it turns debug on, creates the plugin and prints each query.
 * Next it shows a popup and taps its negative button, and finally it requests two permissions and
 * answers the prompt with one grant and one denial. nextFrame follows each call that queues UI
 * work, since the fragment, popup and prompt only exist after the main looper runs.
 */
package com.mad.madplugin;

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

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The example: plays Unity's part, with a Robolectric activity standing for Unity's, and calls each
 * job as a Unity script would. Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    /**
     * These are also the two permissions the manifest declares below.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";

    /** Unity's frame ends: what was posted to the UI thread runs. */
    private static void nextFrame()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run()
    {
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unityActivity;
        // Sends all Log output to stdout, including the plugin's debug lines and each
        // UnitySendMessage, so the run reads as a transcript.
        ShadowLog.stream = System.out;

        // The app Unity builds is signed and requests permissions in its manifest.
        PackageManager pm = unityActivity.getPackageManager();
        PackageInfo app = shadowOf(pm).getInternalMutablePackageInfo(unityActivity.getPackageName());
        // This is the same signature bytes as MadPluginTest's hash-key test, so the printed key
        // matches the value that test expects.
        app.signatures = new Signature[] {new Signature("0102030405")};
        app.requestedPermissions = new String[] {CAMERA, AUDIO};
        // Another game with a launcher activity is installed on the device.
        ComponentName other = new ComponentName("com.mad.othergame", "com.mad.othergame.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, launcher);

        // Debug is switched on before the plugin exists, so its logging shows from the start.
        MadPlugin.setPluginDebug(true);
        MadPlugin plugin = MadPlugin.getInstance();
        // Lets the plugin's fragment be added before the jobs below use it.
        nextFrame();
        System.out.println("getPluginDebug: " + MadPlugin.getPluginDebug());
        System.out.println("getHashKey: " + plugin.getMadValue().getHashKey());
        System.out.println("getAndroidPermissions: " + plugin.getMadValue().getAndroidPermissions());
        // Prints true because of the launcher filter, while the missing package on the next line
        // prints false.
        System.out.println("isInstalledPackage(com.mad.othergame): " + plugin.isInstalledPackage("com.mad.othergame"));
        System.out.println("isInstalledPackage(com.mad.missing): " + plugin.isInstalledPackage("com.mad.missing"));
        System.out.println("getDefaultLocale: " + plugin.getDefaultLocale());

        plugin.showAlertPopup("GameManager", "OnPopupClosed", "Update", "A new version is ready.", "Update", "Later");
        nextFrame();
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("popup shown: " + shadowOf(popup).getTitle() + " / " + shadowOf(popup).getMessage());
        // The stream then shows UnitySendMessage(GameManager, OnPopupClosed, Later).
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the player taps "Later"
        nextFrame();

        // With the answer given below, this prints "false [android.permission.RECORD_AUDIO]".
        plugin.getPermissionGrant().requestPermission(CAMERA + "|" + AUDIO, (isSuccess, denied) ->
                System.out.println("onRequestPermissionResult: " + isSuccess + " " + Arrays.toString(denied)));
        nextFrame();
        // The player allows the camera and denies the microphone at the system prompt.
        IntentForResult prompt = shadowOf(unityActivity).getNextStartedActivityForResult();
        String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("system prompt asks for: " + Arrays.toString(asked));
        // Grant codes pair by index with the asked names.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Delivers the answer to the pending request, and the following nextFrame runs any work it
        // queues.
        shadowOf(unityActivity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
        nextFrame();
    }
}
