/*
 * Scores the running device against several known Android emulators and logs a detailed
 * environment report. Each check method builds an Emulator tally that gains one hit per matching
 * build field, input device, sensor, file or network clue. A tally's rate is its hits times a
 * fixed weight. checkEmulator runs every check, sorts the seven named candidates by rate and
 * returns the top one if it is positive. It falls back to the Unknown and IrregularNetwork tallies
 * only when none of the seven scored, then dumps getDeviceListing line by line to the logger.
 */
package com.daldavel.module.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.InputDevice;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EmulatorDetector {
	private static final String TAG = "EmulatorDetector";
	private static Logger logger = LoggerGroup.createLogger("ModuleManager");
	/**
	 * These constants are the names carried by the tallies, so a result from checkEmulator can be
	 * matched against them by getEmulatorName().
	 */
	public static final String Andy = "Andy";
	public static final String Default = "DefaultAndroid";
	public static final String BlueStacks = "BlueStacks";
	public static final String Nox = "Nox";
	public static final String MEmu = "MEmu";
	public static final String KoPlayer = "KoPlayer";
	public static final String Genymotion = "Genymotion";
	public static final String Unknown = "Unknown";
	public static final String Network = "IrregularNetwork";


	/**
	 * Supplies system services, the content resolver and permission checks to every check and to
	 * the report, so it must be non-null before checkEmulator or getDeviceListing runs.
	 */
	private Activity _activity = null;
	public EmulatorDetector(Activity activity) {
		_activity = activity;
	}
	
	/**
	 * Every check runs even after an earlier one scores, so each tally is complete. Example:
	 * Genymotion with three hits rates 15 and BlueStacks with one hit rates 10, so after the sort
	 * Genymotion is first and is returned. If every rate is 0 the result is null. An exception
	 * from any check propagates and skips the log dump.
	 */
	public Emulator checkEmulator() throws Exception {
		Emulator gen = checkGenymotion();
		Emulator bs = checkBlueStacks();
		Emulator and = checkAndyEmulator();
		Emulator nox = checkNoxEmulator();
		Emulator memu = checkMemuEmulator();
		Emulator kop = checkKoPlayerEmulator();
		Emulator norEmu = checkDefaultAndroidEmulator();
		Emulator irregularNetwrok = checkIrreguarNetwork();
		Emulator unknown = checkUnknwonEmulator();

		// Sorting is descending by rate because compareTo returns 1 when this tally rates lower,
		// so index 0 holds the highest score.
		List<Emulator> list = Arrays.asList(gen, bs, and, nox, memu, kop, norEmu);
		Collections.sort(list);

		// The weak, generic signals are kept in their own list so they can never outrank a named
		// emulator that scored.
		List<Emulator> norList = Arrays.asList(unknown, irregularNetwrok);
		Collections.sort(norList);

		Emulator findEmulator = null;
		if(list.get(0).getRate() > 0) {
			findEmulator = list.get(0);
		} else if(norList.get(0).getRate() > 0){
			findEmulator = norList.get(0);
		}

		// The full report is logged whether or not an emulator was found.
		logcat();

		return findEmulator;
	}

	/**
	 * Tally of evidence for one candidate. iRate counts hits, iWeight scales them, and causeDetail
	 * keeps a newline-joined trail of the reasons. Being an inner class, it is created from within
	 * an EmulatorDetector, one per check call.
	 */
	public class Emulator implements Comparable{
		private int iRate;
		private final int iWeight;
		public String emulatorName = "";
		public String causeDetail = "";

		public Emulator(int weight, String emulatorName) {
			this.iRate = 0;
			this.iWeight = weight;
			this.emulatorName = emulatorName;
			// causeDetail starts with the name, so getCause() reads as the name followed by one
			// line per recorded hit.
			this.causeDetail += emulatorName;
		}

		public void increaseRate(String cause) {
			this.iRate+=1;
			this.causeDetail += "\n" + cause;
		}

		public String getEmulatorName() {
			return emulatorName;
		}

		/**
		 * Weighted score. For example, 2 hits at weight 5 give 10. It stays 0 when no hit was
		 * recorded, which checkEmulator treats as not detected.
		 */
		public int getRate() {
			return iRate * iWeight;
		}

		public String getCause() {
			return causeDetail;
		}

		@Override
		public int compareTo(Object obj) {
			if(obj instanceof Emulator) {
				return this.getRate() < ((Emulator)obj).getRate() ? 1 : -1;
			}
			return 0;
		}
	}

	/**
	 * Weight 5. Looks for VirtualBox x86 build values, then 'Genymotion' in input device and
	 * sensor names, then two init scripts at the filesystem root, adding one hit per match.
	 */
	protected Emulator checkGenymotion() throws Exception {
		Emulator emul = new Emulator(5, Genymotion);
		if(Build.PRODUCT.equals("vbox86p")) emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
		if(Build.MANUFACTURER.contains("Genymotion")) emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
		if(Build.DEVICE.equals("vbox86p")) emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
		if(Build.HARDWARE.equals("vbox86")) emul.increaseRate("Build.HARDWARE = " + Build.HARDWARE);
		if(Build.FINGERPRINT.contains("vbox86p")) emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);

		// getDevice can return null for an id that went away after getDeviceIds, hence the null
		// check before reading its name.
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			if(device != null && device.getName().contains("Genymotion")) {
				emul.increaseRate("InputDevice contain " + device.getName());
			}
		}

		SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList) {
			if(sensor != null && sensor.getName().contains("Genymotion")) {
				emul.increaseRate("Sensor contain " + sensor.getName());
			}
		}

		if(FileExist("/init.vbox86.rc")) emul.increaseRate("/init.vbox86.rc is Exist");
		if(FileExist("/init.vbox86p.rc")) emul.increaseRate("/init.vbox86p.rc is Exist");
		return emul;
	}

	/**
	 * Weight 10, the highest, so one BlueStacks hit rates 10, as much as two hits on a weight-5
	 * check.
	 */
	protected Emulator checkBlueStacks() throws Exception {
		Emulator emul = new Emulator(10, BlueStacks);

		try {
			// Probes the shared folder under external storage. Any failure while building or
			// checking the path is swallowed, so the input device scan still runs.
			File bstSharedFolder = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
			if(bstSharedFolder.exists()) emul.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"");
		} catch(Exception e) {}

		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			if(device != null && device.getName().contains("BlueStacks")) {
				emul.increaseRate("InputDevice contain " + device.getName());
			}
		}

		return emul;
	}

	/**
	 * Weight 5. Matches 'Andy' in six build fields, exactly for DEVICE and MODEL and as a
	 * substring elsewhere, plus one init script.
	 */
	protected Emulator checkAndyEmulator() throws Exception {
		Emulator emul = new Emulator(5, Andy);
		if(Build.PRODUCT.contains("Andy")) emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
		if(Build.MANUFACTURER.contains("Andy")) emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
		if(Build.BRAND.contains("Andy")) emul.increaseRate("Build.BRAND = " + Build.BRAND);
		if(Build.DEVICE.equals("Andy")) emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
		if(Build.MODEL.equals("Andy")) emul.increaseRate("Build.MODEL = " + Build.MODEL);
		if(Build.FINGERPRINT.contains("Andy")) emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
		if(FileExist("/init.andy.rc")) emul.increaseRate("/init.andy.rc is Exist");
		return emul;
	}

	protected Emulator checkNoxEmulator() throws Exception {
		Emulator emul = new Emulator(5, Nox);
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			// Names are upper-cased so any casing of NOX matches.
			if(device != null && device.getName().toUpperCase().contains("NOX")) {
				emul.increaseRate("InputDevice contain " + device.getName());
			}
		}

		if(FileExist("/init.nox.rc")) emul.increaseRate("/init.nox.rc is Exist");

		// ANDROID_ID is read unconditionally but used only when Wi-Fi state may be read and Wi-Fi
		// is on. A hit means the connected network's SSID contains this device's id.
		String android_id = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)){
			WifiManager wm = (WifiManager) _activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wm != null && wm.isWifiEnabled()) {
				WifiInfo info = wm.getConnectionInfo();
				String ssid = info.getSSID();
				if(ssid.contains(android_id)) emul.increaseRate("wifi SSID contain ANDROID_ID");
			}
		}

		return emul;
	}

	protected Emulator checkMemuEmulator() throws Exception {
		Emulator emul = new Emulator(5, MEmu);
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			// Upper-casing lets any casing of MEMU match.
			if(device != null && device.getName().toUpperCase().contains("MEMU")) {
				emul.increaseRate("InputDevice contain " + device.getName());
			}
		}

		return emul;
	}

	/**
	 * Weight 5. Input device names containing TTVM in any case, sensors named TiantianVM and three
	 * ttVM_x86 files each add a hit.
	 */
	protected Emulator checkKoPlayerEmulator() throws Exception {
		Emulator emul = new Emulator(5, KoPlayer);
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			if(device != null && device.getName().toUpperCase().contains("TTVM")) {
				emul.increaseRate("InputDevice contain " + device.getName());
			}
		}

		SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList) {
			if(sensor != null && sensor.getName().contains("TiantianVM")) {
				emul.increaseRate("Sensor contain " + sensor.getName());
			}
		}

		if(FileExist("/ueventd.ttVM_x86.rc")) emul.increaseRate("/ueventd.ttVM_x86.rc is Exist");
		if(FileExist("/init.ttVM_x86.rc")) emul.increaseRate("/init.ttVM_x86.rc is Exist");
		if(FileExist("fstab.ttVM_x86")) emul.increaseRate("fstab.ttVM_x86 is Exist");
		return emul;
	}

	/**
	 * A generic BRAND together with a generic DEVICE counts as two hits, so this pair alone rates
	 * 10. The MODEL test adds at most one more hit, whichever of its names matches.
	 */
	protected Emulator checkDefaultAndroidEmulator() throws Exception {
		Emulator emul = new Emulator(5, Default);
		if(Build.PRODUCT.contains("sdk")) emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
		if(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
			emul.increaseRate("Build.BRAND = " + Build.BRAND);
			emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
		}
		if(Build.MODEL.equals("sdk") ||
				Build.MODEL.equals("google_sdk") ||
				Build.MODEL.equals("Android SDK built for x86_64") ||
				Build.MODEL.equals("Android SDK built for x86") ||
				Build.MODEL.contains("Emulator"))
			emul.increaseRate("Build.MODEL = " + Build.MODEL);

		return emul;
	}

	/**
	 * Weight 1, so the rate equals the hit count. Each of the seven build field groups adds at
	 * most one hit, which caps the rate at 7.
	 */
	protected Emulator checkUnknwonEmulator() throws Exception {
		Emulator emul = new Emulator(1, Unknown);
		if(Build.PRODUCT.contains("ttVM_Hdragon") ||
				Build.PRODUCT.contains("Droid4X"))
			emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);

		if(Build.MANUFACTURER.contains("unknown") ||
				Build.MANUFACTURER.contains("TiantianVM"))
			emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);

		if(Build.BRAND.equals("generic") ||
				Build.BRAND.equals("generic_x86"))
			emul.increaseRate("Build.BRAND = " + Build.BRAND);

		if(Build.DEVICE.equals("Droid4X") ||
				Build.DEVICE.equals("ttVM_Hdragon"))
			emul.increaseRate("Build.DEVICE = " + Build.DEVICE);

		if(Build.MODEL.equals("Droid4X") ||
				Build.MODEL.equals("TiantianVM"))
			emul.increaseRate("Build.MODEL = " + Build.MODEL);

		if(Build.HARDWARE.equals("goldfish") ||
				Build.HARDWARE.contains("ttVM_x86"))
			emul.increaseRate("Build.HARDWARE = " + Build.HARDWARE);

		if(Build.FINGERPRINT.contains("ttVM_Hdragon") ||
				Build.FINGERPRINT.contains("generic") ||
				Build.FINGERPRINT.contains("test-keys"))
			emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);


		try {
			String osVer = System.getProperty("os.version");
			if(osVer.contains("")) osVer.contains("");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return emul;
	}

	/**
	 * Flags a device that has an eth-named interface while Wi-Fi is connected or connecting. That
	 * single hit at weight 3 rates 3, which outranks an Unknown tally with at most 2 hits.
	 */
	protected Emulator checkIrreguarNetwork() {
		boolean hasEth = false;
		boolean hasInternet = false;
		// Enumeration failures are printed and leave hasEth false.
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while(enumeration.hasMoreElements()) {
				NetworkInterface netIf = enumeration.nextElement();
				if(netIf.getName().startsWith("eth")) {
					hasEth = true;
				} else if(netIf.getName().startsWith("wlan")) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without ACCESS_NETWORK_STATE, hasInternet stays false and no hit can be recorded.
		if(_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager connectivity = (ConnectivityManager)_activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infoList = connectivity.getAllNetworkInfo();

			for(NetworkInfo info : infoList) {
				switch(info.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						if(info.isConnectedOrConnecting()) {
							hasInternet = true;
						}
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						if(info.isConnectedOrConnecting()) {
						}
						break;
				}
			}
		}

		// Created after both scans, so this tally records at most one hit.
		Emulator emul = new Emulator(3, Network);
		if(hasEth && hasInternet) {
			emul.increaseRate("Connect WIFI on Ethernet Adapter");
		}
		return emul;
	}

	/**
	 * Reads an Android system property by reflection on the hidden SystemProperties class. The
	 * static get(String) is invoked with the Class object as receiver, which invoke ignores for
	 * static methods.
	 */
	private String getSystemProperty(String field) throws Exception {
		Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
		Method method = SystemProperties.getMethod("get", new Class[]{String.class});
		return (String) method.invoke(SystemProperties, field);
	}

	/**
	 * Returns false both for a missing path and for any Throwable raised while checking it.
	 */
	private boolean FileExist(String path) throws Exception {
		boolean bFileExist = false;
		try {
			File rcFile = new File(path);
			if(rcFile.exists()) {
				bFileExist = true;
			}
		} catch (Throwable t) {}
		return bFileExist;
	}

	/**
	 * Builds a plain-text report covering build fields, input devices, sensors, network
	 * interfaces, connectivity, Wi-Fi, root files, app and storage paths, system features, the
	 * OpenGL ES version, environment variables and Java properties. Sections gated by a permission
	 * print GRANTED or DENIED instead of failing. logcat uses it, one line per log entry.
	 */
	public String getDeviceListing() {
		String result = "";
		result = "\n\n BuildInfo\n";
		result += "\n  Build.PRODUCT: " + Build.PRODUCT;
		result += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER;
		result += "\n  Build.BRAND: " + Build.BRAND;
		result += "\n  Build.DEVICE: " + Build.DEVICE;
		result += "\n  Build.MODEL: " + Build.MODEL;
		result += "\n  Build.HARDWARE: " + Build.HARDWARE;
		result += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT;

		result += "\n\n InputDevice Lists\n";
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {
			InputDevice device = InputDevice.getDevice(id);
			if(device != null) result += "\n  InputDevice name ["+device.getName()+"]";
		}

		result += "\n\n SensorDevice Lists\n";
		SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		if(sensorList != null) {
			for(Sensor sensor : sensorList) {
				result += "\n  SensorDevice name ["+sensor.getName()+"]";
			}
		}

		result += "\n\n Network Adapter State\n";
		// Interface names and MTUs are added only when INTERNET is granted.
		if(PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET)) {
			result += "\n  INTERNET : PERMISSION_GRANTED";
			result+=getNetworkAdapterState();
		}
		else {
			result += "\n  INTERNET : PERMISSION_DENIED";
		}
		result += "\n\n Connectivity Info\n";
		if(PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)){
			result += "\n  ACCESS_NETWORK_STATE : PERMISSION_GRANTED";
			ConnectivityManager connectivity = (ConnectivityManager)_activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infoList = connectivity.getAllNetworkInfo();
			if(infoList != null) {
				for(NetworkInfo info : infoList) {
					result += "\n     NetworkInfo - TypeName : " + info.getTypeName();
					result += ", isAvailable : " + info.isAvailable();
					result += ", State : " + info.getState();
				}
			}
		}
		else{
			result += "\n  ACCESS_NETWORK_STATE : PERMISSION_DENIED";
		}
		result += "\n\n Network WIFI Info\n";
		// Lists the current connection and every saved network only when Wi-Fi state may be read
		// and Wi-Fi is enabled. Otherwise it writes a one-line status.
		if(PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)){
			result += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED";
			WifiManager wm = ((WifiManager) _activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			if(wm != null && wm.isWifiEnabled()) {
				WifiInfo info = wm.getConnectionInfo();
				result += "\n    WifiInfo - SSID : " + info.getSSID();
				result += ", BSSID : " + info.getBSSID();
				List<WifiConfiguration> configList = wm.getConfiguredNetworks();
				for(WifiConfiguration config : configList){
					result += "\n    WifiConfiguration - SSID : " + config.SSID;
					result += ", BSSID : " + config.BSSID;
					result += ", status : " + config.status;
				}
			}
			else {
				result += "\n    WIFI DISABLE";
			}
		}
		else{
			result += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED";
		}

		result += "\n\n RootFile Lists\n";
		// Lists the system root directory and, if that is not '/', the filesystem root too. Any
		// failure, including a null array from an unreadable directory, is swallowed so the report
		// continues with the next section.
		try {
			File rootDir = Environment.getRootDirectory();
			String[] files = rootDir.list();
			for(String file : files) result+="  " + rootDir.getPath() + "/" + file + "\n";
			if(!rootDir.getPath().equals("/")){
				File file = new File("/");
				String[] names = file.list();
				for(String name : names) result+="  " + file.getPath() + name + "\n";
			}
		} catch (Throwable e) {

		}

		result += "\n\n Context Path Lists\n";
		result += "\n  Context.getFilesDir() : " + _activity.getFilesDir().toString();
		// getDataDir exists from API 24. This branch runs only above N, that is on API 25 and
		// later.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
			result += "\n  Context.getDataDir() : " + _activity.getDataDir().toString();
		result += "\n  Context.getCacheDir() : " + _activity.getCacheDir().toString();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			File[] medias = _activity.getExternalMediaDirs();
			for(File file : medias) result += "\n  Context.getExternalMediaDirs() : " + file;
		}

		result += "\n  Context.getExternalCacheDir()  : " + _activity.getExternalCacheDir();
		result += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null);
		result += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		result += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);

		result += "\n\n Environment Path Lists\n";
		// The public directory listings below depend on READ_EXTERNAL_STORAGE. Pictures is listed
		// one level deep and DCIM two levels.
		boolean readablePermission = PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		if(readablePermission) {
			result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED";
		} else {
			result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED";
		}

		if(readablePermission) {
			result += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory().toString();
			result += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState();
			File picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + picPath.toString();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				result += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(picPath);
			}
			if(picPath.exists()) {
				File[] subFiles = picPath.listFiles();
				if(subFiles != null) {
					for(File subFile : subFiles) {
						result += "\n  " + subFile.getName();
					}
				}
			}

			File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + dcimPath.toString();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				result += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(dcimPath);
			}
			if(dcimPath.exists()) {
				File[] subFiles = dcimPath.listFiles();
				if(subFiles != null) {
					for(File subFile : subFiles) {
						result += "\n  " + subFile.getName();
						if(subFile.isDirectory()) {
							File[] subSubFiles = subFile.listFiles();
							if(subSubFiles != null) {
								for(File subSubFile : subSubFiles) {
									result += "\n  " + subSubFile.getName();
								}
							}
						}
					}
				}
			}
		}


		result += "\n\n PackageManager.getSystemAvailableFeatures()";
		PackageManager pm = _activity.getPackageManager();
		FeatureInfo pFeatureInfos[] = pm.getSystemAvailableFeatures();
		// An entry with a null name is the OpenGL ES entry, so it is reported by its version
		// instead of a name.
		for (FeatureInfo featureInfo : pFeatureInfos) {
			if (featureInfo.name != null && pm.hasSystemFeature(featureInfo.name)) {
				// Flags with FLAG_REQUIRED set print as Requested, and anything else as Not Requested.
				if ((featureInfo.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
					result += "\n  Requested " + featureInfo.name;
				} else {
					result += "\n  Not Requested " + featureInfo.name;
				}
			} else {
				result += "\n  OpenGL ES : " + featureInfo.reqGlEsVersion + "/" + featureInfo.getGlEsVersion();
			}
		}
		ActivityManager am = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16,
		// so 0x00030002 gives '3.2'.
		String glEsVersion = ((info.reqGlEsVersion & 0xffff0000) >> 16) + "." + (info.reqGlEsVersion & 0x0000ffff);
		result += "\n\n  OpenGL ES Version: " + glEsVersion;


		result += "\n\n System.getenv()";
		for(Map.Entry<String, String> entry : System.getenv().entrySet()) {
			result += "\n  " + entry.getKey() + " = " + entry.getValue();
		}

		result += "\n\n System.getProperties()";
		Properties props = System.getProperties();
		for(String property : props.stringPropertyNames()) {
			result += "\n  " + property + " = " + props.getProperty(property);
		}
		return result;
	}

	/**
	 * Writes one line per interface with its display name and MTU. An exception stops the scan and
	 * returns what was gathered so far.
	 */
	public String getNetworkAdapterState() {
		StringBuffer buff = new StringBuffer();
		try {
			Enumeration<NetworkInterface> enumer = NetworkInterface.getNetworkInterfaces();
			while(enumer.hasMoreElements()) {
				NetworkInterface netIf = enumer.nextElement();
				buff.append("\n    NetworkDevice name : " + netIf.getDisplayName() + ", MTU : " + netIf.getMTU());
			}
		} catch (Exception e) {
		}
		return buff.toString();
	}

	/**
	 * Splits the report on newlines so each line is logged as its own entry with the tag prefix.
	 * The report's blank lines become empty entries.
	 */
	protected void logcat() {
		String deviceListing = getDeviceListing();
		String[] lines = deviceListing.split("\n");
		for(String line : lines) {
			logger.d(TAG + " logcat() line : " + line);
		}
	}

}
