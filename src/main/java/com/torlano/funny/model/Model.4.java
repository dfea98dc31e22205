package com.torlano.funny.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Pair;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

	public interface ApiOnCompletionListener{
		public void onCompletion(boolean success, Object data);
	}
	
	public Context appContext;

	private String apiServer;
	private String secureServer;
	public InsoliteLogin me = null;


	/*
	 * 
	 * FOLLOWED / FOLLOWERS
	 * 
	 */

	public ArrayList<InsoliteUser> getFollowedFromJson(String json){
		try {

			JSONObject js = new JSONObject(json);

			if (!js.isNull("status") && js.optString("status").equals("OK") && !js.isNull("users")) {
				JSONArray svis = js.optJSONArray("users");
				if(svis==null)
					return null;

				ArrayList<InsoliteUser> at = new ArrayList<InsoliteUser>();

				for (int i=0; i<svis.length(); i++) {
					InsoliteUser ds = InsoliteUser.fromJSONObject(svis.optJSONObject(i));
					if(ds!=null)
						at.add(ds);
				}

				return at;
			}
		} catch (JSONException e) {}
		return null;
	}

	public ArrayList<InsoliteUser> getFollowedFromCache(int iduser){

		String json = loadFromCache("listFolloweds_"+iduser);

		if(json!=null)
			return getFollowedFromJson(json);

		return null;
	}

	public ArrayList<InsoliteUser> getFollowersFromCache(int iduser){

		String json = loadFromCache("listFollowers_"+iduser);

		if(json!=null)
			return getFollowedFromJson(json);

		return null;
	}

	public void apiAddLike(final int idImage, final int value, final ApiOnCompletionListener listener){

		if(me==null){
			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+me.getIdUser()));
		nameValuePairs.add(new Pair<String, String>("id_image", ""+idImage));
		nameValuePairs.add(new Pair<String, String>("value", ""+value));

		final RemoteExecutor re = new RemoteExecutor();

		re.setUrl(apiServer+"add_like.php");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiAddLike");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean confirm = false;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){
					try {

						JSONObject js = new JSONObject(result);
						if(!js.isNull("status") && js.optString("status").equals("OK")){
							confirm = true;
						}

					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

				if(success && confirm){

					// CLEAN LIKE AND DISLIKE
					if(value==1){
						if(me.getImagesDisliked() != null){

							for(int i = me.getImagesDisliked().size()-1; i>=0; i--){
								if(me.getImagesDisliked().get(i)==idImage)
									me.getImagesDisliked().remove(i);
							}	
						}
					}
					if(value==-1){
						if(me.getImagesLiked() != null){

							for(int i = me.getImagesLiked().size()-1; i>=0; i--){
								if(me.getImagesLiked().get(i)==idImage)
									me.getImagesLiked().remove(i);
							}	
						}
					}

					saveMeToInternalStorage();
					if(listener!=null)
						listener.onCompletion(true, confirm);

				}else{

					if(listener!=null)
						listener.onCompletion(false, null);
				}
			}
		});
		re.execute();
	}

  //=================================================================

	public void uploadFile(final Bitmap bitmap, final ApiOnCompletionListener listener){

		if(me == null || bitmap == null){

			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		AsyncTask<Void,Void,String> asy = new AsyncTask<Void, Void, String>() {

			boolean ok = false;
			Object resultObject = null;

			@Override
			protected void onPreExecute() {}

			@Override
			protected String doInBackground(Void... params) {

				String attachmentName = "image";
				String attachmentFileName = "file"+".jpg";
				String responseFromServer = null;

				String crlf = "\r\n";
				String twoHyphens = "--";
				String boundary = "===*="+System.currentTimeMillis()+"===*=";

				HttpURLConnection urlConnection = null;
				DataOutputStream request = null;

				URL urlToRequest;
				try {

					urlToRequest = new URL(apiServer+"send_image_on_profile.php");
					urlConnection = (HttpURLConnection) urlToRequest.openConnection();

					urlConnection.setConnectTimeout(15000);
					urlConnection.setReadTimeout(15000);
					urlConnection.setRequestProperty("Connection", "close");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

					request = new DataOutputStream(urlConnection.getOutputStream());

					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"app_identifier\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(appContext.getPackageName());
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"sys_os\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes("2");
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"app_version\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(getAppVersion());
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"id_user\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(me.getIdUser()+"");
                    request.writeBytes(crlf);

					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" +  attachmentFileName + "\"" + crlf);
                    request.writeBytes("Content-Type: image/jpeg" + crlf);
                    request.writeBytes(crlf);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte [] bytes = baos.toByteArray();

                    request.write(bytes);
					request.writeBytes(crlf);
					request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

					request.flush();

					int serverResponseCode = urlConnection.getResponseCode();
					urlConnection.getResponseMessage();

					if (serverResponseCode == 200) {
						BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
						InputStreamReader isw = new InputStreamReader(in, "UTF-8");
						int read;
						char[] buff = new char[8*1024];
						long l = 0;
						StringBuffer sb = new StringBuffer();

						while((read=isw.read(buff))>0){
							l += read;

							// give up on responses larger than 1 MB
							if(l > 1024*1024){
								isw.close();
								urlConnection.disconnect();
								return null;
							}

							sb.append(buff, 0, read);
						}

						isw.close();
						responseFromServer = sb.toString();
					}

					request.close();

					if(responseFromServer!=null){

						try {

							JSONObject js = new JSONObject(responseFromServer);

							if(!js.isNull("status")){

								if(js.optString("status").equals("OK")){
									ok = true;
								}else{
									if(!js.isNull("code")){
										resultObject = js.optInt("code");
									}
								}
							}

						} catch (JSONException e) {}
					}

				} catch (Exception e){
				} finally {
					urlConnection.disconnect();
				}

				return responseFromServer;
			}

			@Override
			protected void onPostExecute(String result) {

				if(listener!=null)
					listener.onCompletion(ok, resultObject);
			}

		};

		asy.execute();
	}

	//=================================================================

	public void apiDeleteImage(final int idImage, final int iduser, final ApiOnCompletionListener listener){

		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("id_image", ""+idImage));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+iduser));

		final RemoteExecutor re = new RemoteExecutor();

		re.setUrl(apiServer+"delete_image.php");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteImage");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean deleted = false;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){

					try {

						JSONObject js = new JSONObject(result);
						if(!js.isNull("status")){
							if(js.optString("status").equals("OK")){

								deleted = true;
							}
						}
					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

                if(success && deleted){

					if(listener!=null)
						listener.onCompletion(true, deleted);
					return;
				}

                if(listener!=null)
                    listener.onCompletion(false, null);
			}
		});

		re.execute();
	}

	public Bitmap removeFrame(Bitmap sourceBitmap){
		if(sourceBitmap==null)
			return(null);
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int widthM=width-1;
		int heightM=height-1;

		int iContSY=-1;
		int iContEY=-1;
		int iContSX=-1;
		int iContEX=-1;

		int px=0;

		System.gc();

		try{

			int intArray[]=new int[width*height];
			sourceBitmap.getPixels(intArray, 0, width, 0, 0, width, height);
			for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContSY=y;
						x=width;
						y=height;
					}
				}
			}

			if(iContSY==-1)
				return(null);

			for(int y=heightM; y>=0; y--){
				for(int x=widthM; x>=0; x--){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContEY=y;
						x=0;
						y=0;
					}
				}
			}
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContSX=x;
						x=width;
						y=height;
					}
				}
			}
			for(int x=widthM; x>=0; x--){
				for(int y=heightM; y>=0; y--){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContEX=x;
						x=0;
						y=0;
					}
				}
			}


			if(iContSX==0 && iContEX==widthM && iContSY==heightM && iContEY==heightM)
				return(sourceBitmap);

            System.gc();

			Bitmap bitmap=Bitmap.createBitmap(sourceBitmap, iContSX, iContSY, iContEX-iContSX+1, iContEY-iContSY+1);

			return(bitmap);
		}catch(java.lang.OutOfMemoryError e){
			System.gc();
		}
		return(null);
	}

	public Bitmap resizeBitmap(Bitmap b, int maxx, int maxy){

		if(b==null){
			return null;
		}

		int w = b.getWidth();
		int h = b.getHeight();

		if (w < maxx && h < maxy) {
			return b;
		}

		System.gc();

		float rapw = (float)maxx / (float)w;
		float raph = (float)maxy / (float)h;

		try {
			float r = Math.min(rapw, raph);
			return Bitmap.createScaledBitmap(b, (int)(w*r), (int)(h*r), true);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return null;
	}

	public Bitmap removeFrameAndResize(Bitmap b){

		Bitmap btmp = removeFrame(b);
		btmp = resizeBitmap(btmp, 1024, 1024);
		return btmp;
	}

	public static Bitmap rotateBitmap(Bitmap source, float angle){

		if(source == null){

			return null;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		System.gc();
		Bitmap bitmap = source;

		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return (bitmap==null?source:bitmap);
	}

	public Bitmap loadBitmapfromFile(String path) {

		if(path==null){

			return (null);
		} else {

			File file = new File(path);

			if(file.exists() && file.canRead()){

			}else{

			}
		}

		Bitmap bitmap = null;

		try {

			bitmap = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {

			System.gc();
			return (null);
		}

		if(bitmap==null){

			return (null);
		}

		int or = 1 ;
		try{

			or = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e){
		}

		switch(or){

		case ExifInterface.ORIENTATION_NORMAL:
			break ;
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateBitmap(bitmap, 90);
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateBitmap(bitmap, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateBitmap(bitmap, 270);
			break ;
		}

		return (bitmap);
	}

	public Bitmap rotateBitmapIfNeeded(Bitmap bitmap, String path){

		if(path==null){

			return (bitmap);
		}

		int or = 1 ;
		try{

			or = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e){
		}

		switch(or){

		case ExifInterface.ORIENTATION_NORMAL:
			break ;
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateBitmap(bitmap, 90);
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateBitmap(bitmap, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateBitmap(bitmap, 270);
			break ;
		}

		return (bitmap);
	}

	public File createTempImageFile(){

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_" + new Random().nextInt(Integer.MAX_VALUE) + ".jpg";
		File image = null;

		try {
			File storageDir = appContext.getExternalCacheDir();
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		} catch (IOException ex) {}

		if(image==null){

			try {
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir DIRECTORY_PICTURES");
				}
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		if(image==null){

			try {
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir DIRECTORY_DCIM");
				}
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		if(image==null){

			try {
				File storageDir = Environment.getExternalStorageDirectory();
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir ExternalStorageDirectory");
				}
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		return image;
	}


	/*
	 * 
	 * PROFILE USER INFO
	 * 
	 */

	public static InsoliteUser getUserInfoFromJson(String json){

		try {

			if(json!=null){

				JSONObject js = new JSONObject(json);

				if (!js.isNull("status") && js.optString("status").equals("OK") && !js.isNull("user")) {

					return InsoliteUser.fromJSONObject(js.optJSONObject("user"));
				}
			}

		} catch (JSONException e) {
		}
		return null;
	}

	public InsoliteUser getInsoliteUserFromCache(int iduser){

		String json = loadFromCache("infoUser_"+iduser);

		if(json!=null)
			return getUserInfoFromJson(json);

		return null;
	}

	public String loadFromFile(String path){
		FileReader fr = null;
		String s =  null;
		try {

			File f = new File(path);
			if(f.exists()){

				fr =new FileReader(f);
				char[] buff = new char[1024];
				int read;
				s = "";

				StringBuilder sb = new StringBuilder();
				while((read=fr.read(buff))>0){
					sb.append(buff, 0, read);
				}
				s = sb.toString();
			}
		}catch(Exception e){}
		finally{
			if(fr!=null){
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		return(s);
	}

  //==========================================================================

	public void apiUpdateUser(final String key, final String value, final ApiOnCompletionListener listener){

		if(me == null){

			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+me.getIdUser()));
		nameValuePairs.add(new Pair<String, String>("token_api", me.getTokenApi()));

		nameValuePairs.add(new Pair<String, String>("key", key));
		nameValuePairs.add(new Pair<String, String>("value", value));

		final RemoteExecutor re = new RemoteExecutor();
		re.setUrl(secureServer+"update_user.php");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdateUser");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean updated = false;
			int errorCode = 0;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){
					try {

						JSONObject js = new JSONObject(result);
						if(!js.isNull("status")){
							if(js.optString("status").equals("OK")){

								saveMeToInternalStorage();
								updated = true;
								return;
							}else{
								if(js.optString("status").equals("ERR")){
									errorCode = js.optInt("code");
								}
							}
						}

					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

				if(success && errorCode!=0){
					if(listener!=null)
						listener.onCompletion(false, errorCode);
				}
				else if(success){
					if(listener!=null)
						listener.onCompletion(true, updated);
				}
				else{

					if(listener!=null)
						listener.onCompletion(false, null);
				}
			}
		});

		re.execute();
	}
}
