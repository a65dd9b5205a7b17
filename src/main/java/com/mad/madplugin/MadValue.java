package com.mad.madplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MadValue
{
    Context _context = null;

    public void init(Context context)
    {
        _context = context;
    }

    /**
     * 앱 서명의 SHA1 해시 키를 Base64 문자열로 얻어 낸다.
     * 실패하면 "error:" 로 시작하는 메시지를 돌려준다.
     */
    public String getHashKey()
    {
        String sHashKey = null;

        //hash key 를 얻기 위하여...
        PackageInfo packageInfo = null;
        try {
            packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // With several signatures only the last one's hash is returned, since each pass
            // overwrites the value.
            for (Signature signature : packageInfo.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines and ends with a newline, so the 20-byte SHA1 digest
                // becomes 28 characters plus a trailing newline.
                sHashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            sHashKey = "error:" + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            sHashKey = "error:" + e.getMessage();
        }

        return sHashKey;
    }

    /**
     * 자신의 앱이 접근하려는 권한에 대해서 가져오기
     * @return
     */
    public String getAndroidPermissions()
    {
        PackageManager pm;
        PackageInfo packageInfo;

        // Stays empty if the package cannot be found, so the caller gets an empty string instead
        // of an error text.
        String permissionList = "";
        try
        {
            pm = _context.getPackageManager();
            packageInfo = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Get Permissions; an app that requests none has a null array and gets the empty string
            if(packageInfo.requestedPermissions == null)
                return permissionList;
            permissionList = packageInfo.requestedPermissions[0];
            for(int i=1; i<packageInfo.requestedPermissions.length; i++)
            {
                // Joined with commas, for example "A,B,C", the same form
                // MadFragment.requestPermission splits.
                permissionList += ",";
                permissionList += packageInfo.requestedPermissions[i];
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return permissionList;
    }
}
