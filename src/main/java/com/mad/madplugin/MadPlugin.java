package com.mad.madplugin;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * 유니티에서 직접적으로 사용하게 되는 클래스
 */
public class MadPlugin
{
	/**
	 * 플러그인 디버그 로그의 출력 여부
	 */
	private static boolean 	_pluginDebug;
	public static void setPluginDebug(boolean value)
	{
		_pluginDebug = value;
	}
	public static boolean getPluginDebug()
	{
		return _pluginDebug;
	}

	/**
	 * 인스턴스 객체
	 */
	private static MadPlugin _instance;
	/**
	 * Lazy singleton with no synchronisation; the first call creates the fragment, so it needs
	 * UnityPlayer.currentActivity to be set.
	 */
	public static MadPlugin getInstance()
	{
		if(_instance == null) {
			_instance = new MadPlugin();
			_instance.init();
		}
		return _instance;
	}
  
	/**
	 * MadPlugin 의 인스턴스 객체로 각 함수가 호출될 때 UnityPlayer.currentActivity 를 사용한다.
	 */
	private void init()
	{
		// Only the first activity gets the fragment; since getInstance builds this once, later
		// activities receive no fragment.
		if(_pluginFragment == null)
		{
			_pluginFragment = MadFragment.create();
		}
	}

	private MadFragment _pluginFragment = null;

	private MadPermissionGrant _permissionGrant = null;
	public MadPermissionGrant getPermissionGrant()
	{
		if(_permissionGrant == null)
		{
			_permissionGrant = new MadPermissionGrant();
			_permissionGrant.init();
		}

		return _permissionGrant;
	}

	private MadValue _madValue = null;
	public MadValue getMadValue()
	{
		if(_madValue == null)
		{
			_madValue = new MadValue();
			// The application context is kept rather than the activity, so the cached MadValue
			// does not hold on to an activity.
			_madValue.init(UnityPlayer.currentActivity.getApplicationContext());
		}

		return _madValue;
	}


	/**
	 * 해당 패키지가 디바이스에 설치되어 있는지 확인한다.
	 * @param appName
	 * @return
	 */
	public boolean isInstalledPackage(String appName)
	{
		PackageManager pm = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
		// True only when the package has a launchable activity; an installed package with no
		// launcher entry reports false.
		return (pm.getLaunchIntentForPackage(appName) != null);
	}

	/**
	 * 단말기에 있는 기본 설정 언어 return
	 * @return
	 */
	public Locale getDefaultLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * 타이틀, 메시지등을 설정하여 팝업을 생성한다.
	 * 사용법은 MadDialog 와 크게 다르지 않다.
	 * @param callbackGameObject
	 * @param callbackMethod
	 * @param title
	 * @param message
	 * @param button1Title
	 * @param button2Title 없으면 null 전달하면 됨, 없어도 빈값도 넣지 말자..
	 */
	public void showAlertPopup(final String callbackGameObject
			, final String callbackMethod
			, String title
			, String message
			, String button1Title
			, String button2Title
	)
	{
		// The dialog is shown on the current Unity activity.
		MadDialog.create(title, message, button1Title, button2Title, new MadDialog.Delegate() {
			@Override
			public void dialogDidFinishWithResult(MadDialog dialog, String result) {
				// The clicked button's label is sent to the Unity object and method, by the same
				// text the caller passed in.
				UnityPlayer.UnitySendMessage(callbackGameObject, callbackMethod, result);
			}
		}).show(UnityPlayer.currentActivity.getFragmentManager(), "MadDialog");
	}
}
