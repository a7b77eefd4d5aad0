/*
 * Collects app helpers, mostly independent of each other, on a lazily created shared instance plus
 * a few static methods. Lists are stored in SharedPreferences as Gson JSON under one key and read
 * back the same way. Resolution codes from the spinner map to pixel sizes, dialogs report IP or
 * network errors, and static methods download a URL by HTTP POST or delete a file tree. CreateFile
 * and mJsonXml share heap.txt under TextUnix.PATH: the first writes the ad JSON text and the
 * second parses it into AdInformation objects. The rest report the version code, the network state
 * and whether a string is a dotted IPv4 address.
 */
package com.mireren.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mireren.ijk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteTools {

	/**
	 * File name under TextUnix.PATH that CreateFile overwrites and mJsonXml parses.
	 */
	private final static String HEAP = "heap.txt";
	public static String RK = "Wlt-K";
	public static String A64 = "Wlt-A";
	public static RemoteTools remoteTools;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static RemoteTools getInit() {
		if (remoteTools == null)
			remoteTools = new RemoteTools();
		return remoteTools;
	}

	/**
	 * 保存历史数据
	 * 
	 * @param key
	 * @param dataList
	 */
	public <T> void setDataList(String key, List<T> dataList,
			SharedPreferences.Editor editor) {
		// A null or empty list, or a missing editor, writes nothing, so whatever was stored
		// earlier stays.
		if (null == dataList || dataList.size() <= 0 || editor == null)
			return;
		Gson gson = new Gson();
		String strJson = gson.toJson(dataList);
		// When the edit commits, clear removes every key in this preferences file, not only key,
		// so afterwards the file holds just this list.
		editor.clear();
		editor.putString(key, strJson);
		// commit writes to disk before returning, unlike apply.
		editor.commit();

	}

	/**
	 * 获取历史数据
	 * 
	 * @param key
	 * @return
	 */
	public <T> List<T> getDataList(String key, SharedPreferences preferences) {
		// A key that was never stored yields this empty list rather than null.
		List<T> datalist = new ArrayList<T>();
		String strJson = preferences.getString(key, null);
		if (null == strJson) {
			return datalist;
		}
		Gson gson = new Gson();
		datalist = gson.fromJson(strJson, new TypeToken<List<T>>() {
		}.getType());
		return datalist;
	}

	public void showMessage(int val, Context context) {
		String string = "";
		// Only 0 and -1 select a text; any other val leaves the message empty, so the dialog shows
		// just the title and the OK button.
		if (val == 0) {// IP 地址格式不对
			string = context.getResources().getString(R.string.ip_format);
		} else if (val == -1) {
			string = context.getResources().getString(R.string.network_error);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.remote_toast);
		builder.setMessage(string);
		// A null listener makes OK simply dismiss the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();

	}

	/**
	 * The array index doubles as the code for getWidth and getHeight: 1 gives 1280x720, 2 gives
	 * 640x480, and 0 or any other value gives 1920x1080.
	 */
	public String[] getSpinnerData() {
		return new String[] { "1080P", "720P", "480P" };
	}

	public int getHeight(int code) {
		if (code == 1)
			return 720;
		else if (code == 2)
			return 480;
		return 1080;
	}

	public int getWidth(int code) {
		if (code == 1)
			return 1280;
		else if (code == 2)
			return 640;
		return 1920;
	}

	/**
	 * 当前的版本号
	 * 
	 * @param context
	 * @return
	 */
	public int getLocalVersion(Context context) {
	
		// Stays 0 when the package lookup throws NameNotFoundException.
		int localVersion = 0;
		try {
			PackageInfo packageInfo = context.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			localVersion = packageInfo.versionCode;
			Log.d("TAG", "当前版本号：" + localVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}

	/**
	 * Deletes depth first, children before their directory. It returns false for a missing path
	 * and otherwise the result of deleting dirFile itself. Child results are not checked, but a
	 * directory that still holds an entry fails to delete, which gives false.
	 */
	public static boolean deleteFile(File dirFile) {
		// 如果dir对应的文件不存在，则退出
		if (!dirFile.exists()) {
			return false;
		}
		if (dirFile.isFile())
			return dirFile.delete();
		File[] files = dirFile.listFiles();
		for (File file : files)
			deleteFile(file);
		return dirFile.delete();
	}


	/**
	 * Fetches strPath with a POST request and 3 s connect and read timeouts, and streams a 200
	 * response into path/fileName. It returns false only when something throws; any other response
	 * code writes no file and still returns true.
	 */
	public static boolean downLoad(String strPath, String path, String fileName) {
		HttpURLConnection conn = null;
		InputStream is = null;

		FileOutputStream fos = null;
		try {
			URL url = new URL(strPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(3 * 1000);
			conn.setConnectTimeout(3 * 1000);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestMethod("POST");

			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				if (is != null) {
					// mkdir creates only the last directory of path, so its parent must already
					// exist; an existing directory is left as it is.
					new File(path).mkdir();
					fos = new FileOutputStream(path + File.separator + fileName);

					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					final byte[] data = new byte[1024];
					int readNum = 0;
					while ((readNum = is.read(data)) != -1) {
						fos.write(data, 0, readNum);
					}

				}
				// Closing here on success and again in finally is harmless, since closing a closed
				// FileOutputStream does nothing.
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// a file cut short is not kept
			if (fos != null) {
				new File(path + File.separator + fileName).delete();
			}
			return false;
		} finally {
			// Runs after the failure return as well, so the streams and the connection are closed
			// either way.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}

	/**
	 * 保存广告数据到文件
	 * 
	 * @param data
	 */
	public boolean CreateFile(String data) {
		// mkdirs creates TextUnix.PATH along with any missing parents before the write.
		File file = new File(TextUnix.PATH);
		if (!file.exists())
			file.mkdirs();
		// Null or empty data skips the write and returns false, leaving any earlier file in place.
		if (data != null && data.length() > 0) {
			try {
				// FileWriter without the append flag replaces heap.txt entirely and encodes with
				// the platform default charset.
				FileWriter writer = new FileWriter(TextUnix.PATH
						+ File.separator + HEAP);
				writer.write(data);
				writer.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * 广告
	 * 
	 * @return
	 */
	public ArrayList<AdInformation> mJsonXml() {
		// Expects an object whose ad array holds entries with id, title, URL and adUrl strings; a
		// missing file gives an empty list.
		String path = TextUnix.PATH + File.separator + HEAP;
		ArrayList<AdInformation> infor = new ArrayList<AdInformation>();

		File file = new File(path);
		if (!file.exists())
			return infor;
		try {
			// the whole file is decoded at once, so that no character is split between reads
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			FileInputStream inputStream = new FileInputStream(file);
			int amount;
			while ((amount = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, amount);
			}
			inputStream.close();
			// bytes.toString decodes with the platform default charset.
			JSONObject jsonObject = new JSONObject(bytes.toString());
			JSONArray array = jsonObject.getJSONArray("ad");
			// A parse error or missing key jumps to the catch, and entries read before it are
			// kept: with three entries and no adUrl in the second, one AdInformation is returned.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);
				AdInformation information = new AdInformation();
				information.id = object.getString("id");
				information.title = object.getString("title");
				information.url = object.getString("URL");
				information.url2 = object.getString("adUrl");
				infor.add(information);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infor;
	}

	/**
	 * Sends the same POST as downLoad but only opens and closes the response body, writing
	 * nothing; it returns false only if something throws.
	 */
	public static boolean downLoad2(String strPath, String path, String fileName) {
		HttpURLConnection conn = null;

		try {
			URL url = new URL(strPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(3 * 1000);
			conn.setConnectTimeout(3 * 1000);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestMethod("POST");

			if (conn.getResponseCode() == 200) {
				System.out.println("GFGDGDDD");
				conn.getInputStream().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}

	public boolean isVersion() {
		return false;
	}

	/**
	 * 检查网络 <uses-permission
	 * android:name="android.permission.ACCESS_NETWORK_STATE"></uses-permission>
	 * 
	 * @param context
	 * @return
	 */
	public boolean isConnectingToInternet(Context context) {
		// A null context counts as offline.
		if (null == context) {
			return false;
		}
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		/*
		 * GPRS EDGE WIFI
		 */
		if (conMgr != null) { // 判断是否连网
			// Returns true as soon as any network reports CONNECTED, whatever its type; a null
			// array or no match gives false.
			NetworkInfo[] info_s = conMgr.getAllNetworkInfo(); // 获取所有网络连接的信息
			if (info_s != null) { // 判断是否存在网络信息
				for (int i = 0; i < info_s.length; i++) {
					if (info_s[i].getState() == NetworkInfo.State.CONNECTED) {
						// 判断当前网络信息是连接的

						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isIPAddress(String strInput) {
		if (strInput == null) {
			return false;
		}
		String regex = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(strInput).matches();
	}
}
