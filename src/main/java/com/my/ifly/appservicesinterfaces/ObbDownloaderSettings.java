/*
 * Reads the downloader.json asset as JSON to answer two settings queries, and carries the views
 * that the expansion-file downloader screen drives. Both static getters parse the asset again on
 * every call. When the asset is missing or cannot be parsed, they fall back to false or an empty
 * string.
 */
package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ObbDownloaderSettings
{
	public Button PauseButton;
	public TextView StatusText;
	public ProgressBar ProgressBar;
	public View CellMessage;
	public Button WifiButton;
	public Button CellButton;
	public TextView MobileInfo;

	private static final String SettingsFilename = "downloader.json";

	public static Boolean GetEnableObbDownloader(Context context)
	{
		JSONObject json = Load(context);
		// A missing key also yields false, because optBoolean defaults to false.
		return json != null && json.optBoolean("enableObbDownloader");
	}

	public static String GetServiceKey(Context context)
	{
		JSONObject json = Load(context);
		return json != null ? json.optString("serviceKey") : "";
	}

	/**
	 * Joins the asset's lines without newlines and parses the result, returning null on any
	 * exception. The finally block closes the reader, the wrapper and the stream in that order,
	 * and swallows any error from closing.
	 */
	private static JSONObject Load(Context context) {
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		try {
			AssetManager am = context.getAssets();
			input = am.open(SettingsFilename, AssetManager.ACCESS_STREAMING);
			inputReader = new InputStreamReader(input);
			reader = new BufferedReader(inputReader);
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				builder.append(line);

			return new JSONObject(builder.toString());
		}
		catch (Exception e) { }
		finally {
			try {
				if(reader != null)
					reader.close();
			}
			catch (Exception e) {
				e.getMessage();
			}
			try {
				if(inputReader != null)
					inputReader.close();
			}
			catch (Exception e) {
				e.getMessage();
			}
			try {
				if(input != null)
					input.close();
			}
			catch (Exception e) {
				e.getMessage();
			}
		}
		return null;
	}
}
