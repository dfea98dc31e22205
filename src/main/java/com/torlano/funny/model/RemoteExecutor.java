/*
 * Runs one HTTP request off the main thread and hands back the response body as a string. Callers
 * set url, method, parameter pairs and optionally an ETag and a listener before execute.
 * doInBackground builds a GET query or a form-encoded POST body and reads at most 1048576
 * characters of a 200 response. It calls onAsyncCompletion on the worker thread, then
 * onPostExecute calls onCompletion on the UI thread. Any failure, non-200 status or oversized body
 * yields a null result.
 */
package com.torlano.funny.model;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class RemoteExecutor extends AsyncTask<Void, Void, String>
{
	protected String url;
	protected List<Pair<String, String>> nameValuePairs;
	protected String method;
	/**
	 * Sent as If-None-Match, and replaced by the Etag header of a 200 response; a 304 reply gives
	 * a null result.
	 */
	protected String etag;
	protected String name;
	private OnCompletionListener cb;


	@Override
	protected void onPreExecute()
	{
		if(name == null)
			name = "???";
	}

	protected String doInBackground(Void... unused)
	{
		boolean bOK = false;
		String s = null;
		try
		{
			// GET appends the encoded pairs to url: (a, 1) and (b, x y) give ?a=1&b=x+y. A null
			// pair list throws, and the outer catch leaves the result null.
			if("GET".equals(method))
			{
				String get_params = "";
				for(int j = 0; j < nameValuePairs.size(); ++j)
				{
					get_params += (j == 0 ? "?" : "&") + URLEncoder.encode(nameValuePairs.get(j).first,"UTF-8") +
							"=" + URLEncoder.encode(nameValuePairs.get(j).second,"UTF-8");
				}
				url += get_params;
			}
			URL urlObj = new URL(url);
			HttpURLConnection uc = (HttpURLConnection)urlObj.openConnection();

			uc.setConnectTimeout(G.API_TIMEOUT_CONNECT);
			uc.setReadTimeout(G.API_TIMEOUT_READ);
			uc.setUseCaches(false);
			uc.setRequestProperty("Connection", "close");
			if(etag != null && etag.length() > 0)
				uc.setRequestProperty("If-None-Match", etag);

			try
			{
				if("POST".equals(method))
				{
								
					// Le post param
					uc.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					uc.setDoOutput(true);
					
					String str = "";
					for(int j = 0; j < nameValuePairs.size(); ++j)
					{
						str += (j == 0 ? "" : "&") + URLEncoder.encode(nameValuePairs.get(j).first,"UTF-8") +
								"=" + URLEncoder.encode(nameValuePairs.get(j).second,"UTF-8");
					}
					
					OutputStream os;
					byte[] bytes;
					bytes = str.getBytes();
					// The encoded pairs are ASCII, so this byte length matches the body sent.
					uc.setFixedLengthStreamingMode(bytes.length);
					os = new BufferedOutputStream(uc.getOutputStream());
					os.write(bytes);
					os.close();
				}
	
				// Any status other than 200, including 304, leaves s null.
				if(uc.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					String newEtag = uc.getHeaderField("Etag");
					if(newEtag != null && newEtag.length() > 0)
						etag = newEtag;

					BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
					InputStreamReader iss = new InputStreamReader(bis, "UTF-8");

					char[] buffer = new char[8192];

					StringBuffer sbuf = new StringBuffer();
					long size = 0;
					for(;;)
					{
						int rsz = iss.read(buffer);
						if(rsz <= 0) break;
						size += rsz;
						// The limit counts characters, not bytes. Returning here still runs the
						// finally block but skips onAsyncCompletion; onPostExecute still reports
						// failure.
						if(size > 1048576)
						{
							iss.close();
							uc.disconnect();
							return null;
						}
						sbuf.append(buffer, 0, rsz);
					}
	
					iss.close();
		
					s = sbuf.toString();
				}
			}
			catch(Exception e)
			{
			}
			catch(Throwable th)
			{
				System.gc();
			}
			finally
			{
				uc.disconnect();
			}
		}
		catch(Exception ee)
		{
		}

		if(this.cb != null)
		{
			// Success means a non-empty body, so an empty 200 response counts as failure.
			bOK = (s != null && s.length() > 0);
			cb.onAsyncCompletion(bOK, s);
		}

		return s;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if(this.cb != null)
		{
			boolean bOK = (result != null && result.length() > 0);
			cb.onCompletion(bOK, result);
		}
	}

	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public List<Pair<String, String>> getNameValuePairs() {
		return this.nameValuePairs;
	}
	
	public void setNameValuePairs(List<Pair<String, String>> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public String getMethod() {
		return this.method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

	public String getEtag() {
		return this.etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnCompletionListener(OnCompletionListener cb) {
		this.cb = cb;
	}

	public interface OnCompletionListener
	{
		void onAsyncCompletion(boolean bSucceed, String resultString);
		void onCompletion(boolean bSucceed, String resultString);
	}
}
