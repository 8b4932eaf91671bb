/*
 * Hosts the Unity player screen and passes each lifecycle, new-intent, permission and
 * activity-result callback on to HiveActivity after the base class has handled it. Deep-link
 * intents are read on creation and on every new intent, and their query text is kept as a coupon
 * that Java-side callers can read or clear. A phone-state listener is registered in onCreate and
 * removed in onDestroy, and it keeps the latest signal strength in a public field. Helpers check
 * or remove installed packages, report this app's version, look for running processes from a fixed
 * name list, and send string messages to Unity objects.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.galvivo.HiveActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity{
	
	/**
	 * The text "null" marks that no coupon is held, so readers must compare against that string
	 * rather than a Java null.
	 */
	private String mCouponNum = "null";

	/**
	 * Holds dBm for GSM and CDMA readings, except that an unknown GSM reading is stored as 99,
	 * which is the only positive value it can take.
	 */
	public int signalStrengthValue;
	/**
	 * This single instance must be used both to register and to unregister, because listen()
	 * identifies the listener by reference.
	 */
	private AndroidPhoneStateListener mPhoneStateListener = new AndroidPhoneStateListener();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        HiveActivity.onCreate(this, savedInstanceState);

		Intent intent = getIntent();

		// Links that start the activity go through here, and links that arrive while it is running
		// go through onNewIntent, so both update the coupon.
		handleIntent(intent);

		/* 화면 전원을 끄지 않음 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Registration lasts until onDestroy calls listen with LISTEN_NONE, so no reading arrives
		// before onCreate.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	private void handleIntent(Intent intent) {
		String url = intent.getDataString();

		if (url != null) {
			Uri uri = Uri.parse(url);

			// Keeps only the part after "?", so a link ending in "?ABC123" stores "ABC123". A link
			// without a query keeps the coupon held so far.
			if (uri.getQuery() != null) {
				mCouponNum = uri.getQuery();
			}
		}
	}

	public String GetCouponNum() {
		return mCouponNum;
	}
	
	public void ClearCouponNum() {
		mCouponNum = "null";
	}
    
	private class AndroidPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
              super.onSignalStrengthsChanged(signalStrength);
             if(signalStrength.isGsm()){
            	 //안테나 미탐지 상태 처리 
            	 if(signalStrength.getGsmSignalStrength()!= 99){
            		 // Turns the GSM level (0 to 31) into dBm, so a level of 15 gives -113 + 30 =
            		 // -83 and a level of 0 gives -113.
            		 signalStrengthValue = -113+2*signalStrength.getGsmSignalStrength();
            	 }
            	 else{
            		 signalStrengthValue = signalStrength.getGsmSignalStrength();
            	 }
            }
            else{
              // Any reading that is not GSM is taken as CDMA, so its dBm value is stored directly.
              signalStrengthValue = signalStrength.getCdmaDbm();
            }
       }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        HiveActivity.onResume(this);
    }

	/**
	 * Returns true only when the package manager finds the package, and a NameNotFoundException is
	 * printed and becomes false.
	 */
	public boolean IsAppInstalled(String packagename)
	{
		PackageManager pm = getPackageManager();
		ApplicationInfo appinfo = null;

		try {
			appinfo = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(appinfo != null) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Opens the system uninstall screen for the package, and the user still has to confirm the
	 * removal there.
	 */
	public void RemoveApp(String packagename)
	{
		Intent intent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:"+packagename));
		startActivity(intent);
	}

	/**
	 * Reports the versionName of the given context's own package, or an empty string if the lookup
	 * fails.
	 */
	public String GetAppVersion(Context context) {
		String version = "";

		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = i.versionName;
		} catch(NameNotFoundException e) { }

		return version;
	}

	/**
	 * Returns the versionCode as text, for example "42", and returns "0" when the package lookup
	 * fails.
	 */
	public String GetAppVersionCode(Context context) {
		int code = 0;

		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = i.versionCode;
		} catch(NameNotFoundException e) { }

		return Integer.toString(code);
	}

    @Override
    protected void onPause() {
        super.onPause();
        HiveActivity.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
        // Each result is sent to both HiveActivity and GooglePlayServicePlugin, and each of them
        // is left to decide whether the request code belongs to it.
        GooglePlayServicePlugin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HiveActivity.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HiveActivity.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HiveActivity.onRestart(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        HiveActivity.onWindowFocusChanged(this, hasFocus);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HiveActivity.onNewIntent(this, intent);
		
		// A link that reaches the running activity replaces the stored coupon only if it carries a
		// query.
		handleIntent(intent);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        HiveActivity.onDestroy(this);
        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Returns true as soon as any running process name matches an entry in the list exactly, and
     * false when none matches.
     */
    public boolean FindHackingApp() {
        // Process names of known cheat tools
        List<String> packageCheat = new ArrayList<String>();
        packageCheat.add("installer.installer.installer.cn.mc1.sq");
        packageCheat.add("installer.cn.mc1.sq");
        packageCheat.add("cn.mc1.sq");
        packageCheat.add("cn.mc.sq");
        packageCheat.add("cn.mc1.sq9");
        packageCheat.add("cn.maocai.gameki11er");
        packageCheat.add("cn.maocai.gamekiller");
        packageCheat.add("installer.cn.mc.sq");
        packageCheat.add("rmeodu.skdml.djflsdo");
        packageCheat.add("maozhu1.aqua.gg");
        packageCheat.add("appzzang.skdml.djflsdo");
        packageCheat.add("app.zzang.verl3");
        packageCheat.add("appzzang.love.ver4");
        packageCheat.add("appzzang.andl.ver5");
        packageCheat.add("appz.zang.ver6");
        packageCheat.add("az.lver.seven");
        packageCheat.add("azg.new.eight");
        packageCheat.add("jerry.guar.dian");
        packageCheat.add("zzangapp.zzangapp.zzangapp");
        packageCheat.add("aa.ss.dd");
        packageCheat.add("installer.net.d2dynoaqua.gg");
        packageCheat.add("installer.idv.aqua.bulldog");
        packageCheat.add("installer.com.aqua.gameguardian");
        packageCheat.add("idv.aqua.bulldog");
        packageCheat.add("com.android.ggjb");
        packageCheat.add("kakao.cafe.coffee");
        packageCheat.add("com.android.xxx");
        packageCheat.add("org.aqua.gg");
        packageCheat.add("lg.min.alex");
        packageCheat.add("samsung.alex.doe");
        packageCheat.add("love.alex.doe");
        packageCheat.add("alex.doe.samsung");
        packageCheat.add("pl.aqua.gameguardian");
        packageCheat.add("devv.codee.alll");
        packageCheat.add("com.android.stealing.krbank");
        packageCheat.add("maozhu4.aqub.gg");
        packageCheat.add("maozhu8.aquf.gg");
        packageCheat.add("OvenBreak2.angbery.gamga");
        packageCheat.add("ruby.aqua.gg");
        packageCheat.add("com.android.suzy");
        packageCheat.add("net.gameguardian.plus");
        packageCheat.add("installer.com.cih.game_cih");
        packageCheat.add("com.cih.game_cih");
        packageCheat.add("org.sbtools.gamehack");
        packageCheat.add("org.dax.attack");
		packageCheat.add("org.hax.atk");
		packageCheat.add("net.da.nga");
		packageCheat.add("com.DaxHax.DaxAtk_AX");
		packageCheat.add("pl.Nyki.DaX");
		packageCheat.add("OhRedKisa.aqua.gg");
        packageCheat.add("org.sbtools.gamespeed");
        packageCheat.add("wbjs4125.aqua.qq");

        ActivityManager actMng = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        // The comparison is exact and case-sensitive, so a process name with any suffix or a
        // different letter case is not a match.
        for (ActivityManager.RunningAppProcessInfo rap : actMng.getRunningAppProcesses()) {
            for (String strCheater : packageCheat) {
                if (rap.processName.equals(strCheater)) {
                    return true;
                }
            }
        }
        return false;
    }

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	/**
	 * Passes the object name, method name and a single string argument straight to
	 * UnitySendMessage.
	 */
	public void SendMessageToUnity(String callObjName, String callBackFuncName, String param) {
		UnityPlayer.UnitySendMessage(callObjName, callBackFuncName, param);
	}

	public boolean SendKakaoAppLink(String objName_Callback, String param, String url) {
		return true;
	}
}
