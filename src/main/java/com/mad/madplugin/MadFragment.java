/*
 * Asks the user, from the current Unity activity, for those Android runtime permissions in a list
 * that are not yet granted, and reports the outcome through a one-shot callback. create() builds
 * the fragment and adds it without a view under TAG, and onCreate retains the instance across
 * activity recreation. requestPermission stores the delegate and filters the names, then either
 * answers success at once or asks the system on the UI thread. onRequestPermissionsResult then
 * answers and clears the delegate. A second call before the answer replaces the stored delegate,
 * so the first delegate is never called by this class.
 */
package com.mad.madplugin;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class MadFragment extends Fragment
{
    public static final String TAG = "MadFragment";
    /**
     * Request code that marks this fragment's own requests; results carrying any other code are
     * passed to the superclass unchanged.
     */
    private final int REQUEST_PERMISSION = 362600;

    private RequestPermissionDelegate _requestPermissionDelegate = null;

    public static MadFragment create()
    {
        MadFragment f = new MadFragment();
        // The add transaction is committed asynchronously, and requestPermission relies on
        // getActivity(), so the fragment must be attached before a request is made.
        f.init();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    private void init()
    {
        UnityPlayer.currentActivity.getFragmentManager()
                .beginTransaction()
                .add(this, TAG).commit();
    }

    /**
     * 안드로이드 권한 요청 콜백
     */
    public interface RequestPermissionDelegate
    {
        void onRequestPermissionResult(boolean isSuccess, String[] permissions);
    }

    /**
     * 권한 요청
     * @param permissions
     * @param delegate
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(String permissions, RequestPermissionDelegate delegate)
    {
        //TODO : 안드로이드 관련 요청들은 UI블럭이 되면 안된다. 따라서 UI블럭을 일으키는 모든 요청은 로딩의 생각을 하자
        if(MadPlugin.getPluginDebug())
            Log.d(TAG, "requestPermission :" + permissions);

        // Held until the system answers, then cleared at the end of onRequestPermissionsResult.
        _requestPermissionDelegate = delegate;

        final String[] requestPermissionNames = makeRequestPermissionList(permissions);

        // A null list means there is nothing to ask, because the input was empty or every name is
        // already granted. Success is then reported synchronously on the caller's thread, with no
        // names.
        if(requestPermissionNames == null)
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "request result : true(requestPermissionNames == null)");
            _requestPermissionDelegate.onRequestPermissionResult(true, null);
        }
        else
        {
             // The system answer arrives later through onRequestPermissionsResult with
             // REQUEST_PERMISSION as the code.
             getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(MadPlugin.getPluginDebug())
                        Log.d(TAG, "requestPermission  count :" + requestPermissionNames.length);
                    requestPermissions(requestPermissionNames, REQUEST_PERMISSION);
                }
            });
        }
    }

    /**
     * 권한 요청 된 권한을 체크하고 리스트를 만들어 낸다.
     * @param permissionList
     * @return
     */
    private String[] makeRequestPermissionList(String permissionList)
    {
        if(MadPlugin.getPluginDebug())
            Log.d(TAG, "makeRequestPermissionList() ss :" + permissionList);

        ArrayList<String> result = new ArrayList<>();
        String[] permissions = null;

        if(permissionList == null || permissionList.isEmpty())
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "result null");
            return null;
        }

        // "|" takes precedence over ",", so "A|B,C" yields "A" and "B,C". Pieces are not trimmed,
        // so "A, B" keeps the leading space in " B".
        if(permissionList.contains("|"))
            permissions = permissionList.split("\\|");
        else if(permissionList.contains(","))
            permissions = permissionList.split(",");

        // Neither separator was found, so the whole string is treated as a single permission name.
        if(permissions == null)
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "permissions == null");
            permissions = new String[] {permissionList};
        }

        if(MadPlugin.getPluginDebug())
            Log.d(TAG, "permissions count : " + permissions.length);

        for(int i = 0; i< permissions.length; i++)
        {
            // Keeps only names not yet granted and drops repeats; for example "A,B,A" with B
            // already granted gives {A}.
            if(
                    ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED
                    && !result.contains(permissions[i]))
            {
                result.add(permissions[i]);
            }
        }

        if(result.isEmpty())
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "result null");
            return null;
        }
        else
        {
            String[] resultArray = result.toArray(new String[result.size()]);

            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "makeRequestPermissionList() ee result count : " + resultArray.length);
            return resultArray;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(MadPlugin.getPluginDebug())
            Log.d(TAG, "onRequestPermissionsResult() ss");

        if(requestCode != REQUEST_PERMISSION)
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "onRequestPermissionsResult() requestCode != REQUEST_PERMISSION");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        ArrayList<String> failPermissions = new ArrayList<>();
        // permissions[i] pairs with grantResults[i]; only explicit denials are collected.
        for(int i=0; i<grantResults.length; i++)
        {
           // An explicit denial counts as a failure; an empty grantResults array, as when the
           // prompt is interrupted, is reported below as a failure with no names.
           if(grantResults[i] == PackageManager.PERMISSION_DENIED)
           {
               if(MadPlugin.getPluginDebug())
                   Log.d(TAG, "request fail() " +  permissions[i]);
               failPermissions.add(permissions[i]);
           }
        }
        // A result with no stored delegate, for example one that was already reported, is logged
        // and dropped.
        if(_requestPermissionDelegate == null)
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "onRequestPermissionsResult() _requestPermissionDelegate == null");
            return;
        }

        // Success needs at least one result and no denial. Any denial reports false together with
        // the denied names.
        if(failPermissions.isEmpty() && grantResults.length > 0)
        {
            if(MadPlugin.getPluginDebug())
                Log.d(TAG, "request success");
            _requestPermissionDelegate.onRequestPermissionResult(true, null);
        }
        else
        {
            _requestPermissionDelegate.onRequestPermissionResult(false, failPermissions.toArray(new String[failPermissions.size()]));
        }
        // Clearing makes the callback one-shot for this request.
        _requestPermissionDelegate = null;

        if(MadPlugin.getPluginDebug())
            Log.d(TAG, "onRequestPermissionsResult() ee");
    }
}
