package com.mad.madplugin;

import com.unity3d.player.UnityPlayer;

/**
 * 유니티에서 안드로이드 권한을 요청할 때 사용하는 클래스.
 * MadPlugin 이 UnityPlayer.currentActivity 에 붙인 MadFragment 로 요청을 넘긴다.
 */
public class MadPermissionGrant
{
    private MadFragment _fragment = null;

    public void init()
    {
        // Gives null while no fragment with that tag is attached to the activity.
        _fragment = (MadFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(MadFragment.TAG);
    }

    /**
     * 권한 요청
     * @param permissions "A|B" 또는 "A,B" 형태의 권한 이름
     * @param delegate 결과를 받을 콜백
     */
    public void requestPermission(String permissions, MadFragment.RequestPermissionDelegate delegate)
    {
        // Needs init first; _fragment stays null until then.
        _fragment.requestPermission(permissions, delegate);
    }
}
