/*
 * Downloads one image in the background from the URL passed as the first execute argument and
 * decodes it into a Bitmap. doInBackground returns the string "true" or "false". onPostExecute,
 * back on the main thread, then either passes the bitmap to _downHandler or shows a network toast,
 * and cancellation goes to the handler's cancel.
 */
package com.belberio.yeahsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belberio.yeahsdk.handler.downAsyncTaskHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class downAsyncTask extends AsyncTask<String, Integer, String> {
	/**
	 * Must be set before execute, because onPostExecute and onCancelled call it without a null
	 * check.
	 */
	public downAsyncTaskHandler _downHandler = null;// 主线程委托的下载后需要执行的动作
	private Bitmap _bitmap;

	@Override
	protected void onPreExecute() {
		YeahSDK.Log("downAsyncTaskonPreExecute() enter", false);
	}

	@Override
	protected String doInBackground(String... params) 
	{
		URL imageUrl = null; 
		try {
			imageUrl = new URL(params[0]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			YeahSDK.Log("-->downAsyncTask" + e.getMessage(), false);
			return "false";
		} 
		
		try {
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection(); 
			conn.setDoInput(true); 
			conn.connect(); 
			InputStream is = conn.getInputStream(); 
			// decodeStream returns null for data it cannot decode, so a reachable URL with
			// non-image content still returns "true" and the handler receives null.
			_bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			YeahSDK.Log("==>downAsyncTask" + e.getMessage(), false);
			return"false";
		}

		return "true";
	}
	
	@Override
	protected void onProgressUpdate(Integer... progresses) {
		YeahSDK.Log("downAsyncTaskonProgressUpdate(Integer... progresses) enter", false);
	}
	
	@Override
	protected void onPostExecute(String result) {
		YeahSDK.Log("downAsyncTaskonPostExecute(Result result)"+result, false);
		
		if (result.equals("false")) {
			YeahSDK.Log("The network is not good", true);
		} else {
			_downHandler.finish(_bitmap);
		}
	}
	
	@Override
	protected void onCancelled() {
		YeahSDK.Log("downAsyncTaskonCancelled() called", false);
		_downHandler.cancel();
	}
}
