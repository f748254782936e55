/*
 * Stores and loads files in an app-private "offline" directory, resolved once into the shared
 * static cacheDirectory, with each file kept as folderName plus the last segment of the given
 * name. getBitmap serves an image from that cache, and when the file is missing or too small it
 * calls downloadBitmap. downloadBitmap fetches base64 content through the TaskListener-based
 * getFile, saveFile decodes and writes it, and getBitmap then runs again with retry off, so each
 * request downloads at most once. Alongside are password-based AES file encryption and helpers for
 * text and bitmaps kept through Context.openFileOutput.
 */
package cz.jaldenix.bulbtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cz.jaldenix.bulblisteners.DataReadyListener;
import cz.jaldenix.bulblisteners.TaskListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

public class FileUtils {
	/**
	 * Shared by every path helper and filled by cacheDir on first use. Because it is public and
	 * only set while null, a value assigned from outside is never replaced.
	 */
	public static File cacheDirectory;


	/**
	 * Prepended to the password before hashing in both encryptfile and decrypt, so both derive the
	 * same key; changing it makes existing encrypted files undecryptable.
	 */
	private static final String salt = "qr6g";


	/**
	 * The key is SHA-1 of salt plus password, cut to 16 bytes. The input is streamed through a
	 * CipherOutputStream into filename_out, which is overwritten.
	 */
	public static void encryptfile(String filename_in, String pass, String filename_out) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		FileInputStream fis = new FileInputStream(filename_in);
		FileOutputStream fos = new FileOutputStream(filename_out);

		byte[] rawPass = (salt+pass).getBytes("UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		rawPass = sha.digest(rawPass);

		// SHA-1 yields 20 bytes; keeping the first 16 gives a 128-bit AES key.
		rawPass = Arrays.copyOf(rawPass, 16); //Creating acceptable array size, "AES"

		SecretKeySpec skeySpec = new SecretKeySpec(rawPass, "AES");

		// The bare "AES" transformation leaves mode and padding to the provider's default, so
		// decrypt must request the same string.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
		int b;
		byte[] d = new byte[8];
		// read may return fewer than 8 bytes, so only the b bytes actually read are written.
		while((b = fis.read(d)) != -1) {
			cos.write(d, 0, b);
		}
		
		cos.flush();
		// Closing the cipher stream emits the final padded block; without it the last bytes of the
		// output would be missing.
		cos.close();
		fis.close();
		fos.close();
	}
	
	/**
	 * Mirror of encryptfile: the key derivation and the "AES" transformation must match it exactly
	 * or the output is garbage or a padding error.
	 */
	public static void decrypt(String filename_in, String pass, String filename_out) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		FileInputStream fis = new FileInputStream(filename_in);
		FileOutputStream fos = new FileOutputStream(filename_out);
		
		byte[] rawPass = (salt+pass).getBytes("UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		rawPass = sha.digest(rawPass);

		rawPass = Arrays.copyOf(rawPass, 16); //Creating acceptable array size, "AES"

		SecretKeySpec skeySpec = new SecretKeySpec(rawPass, "AES");

		
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		
		CipherInputStream cis = new CipherInputStream(fis, cipher);
		
		int b;
		byte[] d = new byte[8];
		// The CipherInputStream decrypts as it reads and strips the padding when the input ends.
		while((b = cis.read(d)) != -1) {
			fos.write(d, 0, b);
		}
		
		fos.flush();
		fos.close();
		cis.close();
		fis.close();
	}
	
	/**
	 * Entry point: retry is true, so a cache miss allows exactly one download attempt.
	 */
	public static void getBitmap(Activity parentActivity, String folderName, String fileName,
			DataReadyListener dataReadyListener) {
		getBitmap(parentActivity, folderName, fileName,
				dataReadyListener, true);
	}

	/**
	 * The result always arrives through dataItemReady(null, bitmap). It is called synchronously on
	 * a cache hit and later, after a download, otherwise; with retry false a miss delivers null.
	 */
	private static void getBitmap(Activity parentActivity, String folderName, String fileName,
			DataReadyListener dataReadyListener, boolean retry) {
		cacheDir(parentActivity);
		// For example folderName "img" and fileName "a/b/c.png" resolve to img/c.png inside the
		// offline directory.
		File f = new File(cacheDirectory, folderName + System.getProperty("file.separator") + getFileName(fileName));

		android.util.Log.v("getBitmap", f.getAbsolutePath());

		// Files of 128 bytes or less count as absent, so an empty file left by a failed save
		// triggers a download instead of a decode.
		if (f.getPath()!=null && f.exists() && f.isFile() && f.length() > 128) {
			android.util.Log.v("getBitmap", "file.exists()");
			// BitmapFactory.decodeFile returns null for undecodable data, and that null is passed
			// on unchanged.
			dataReadyListener.dataItemReady(null, BitmapFactory.decodeFile(f.getPath()));
		} else {
			if (retry) {
				android.util.Log.v("getBitmap", "donwloading");

				// onlyDownload false makes downloadBitmap call getBitmap again with retry false
				// after saving.
				downloadBitmap(parentActivity, folderName, fileName, dataReadyListener, false);
			} else {
				android.util.Log.v("getBitmap", "returning null");
				dataReadyListener.dataItemReady(null, null);
			}

		}
	}

	/**
	 * Same cache lookup and size threshold as getBitmap, but it never downloads and returns the
	 * bitmap directly, or null.
	 */
	public static Bitmap getBitmapNoNetwork(Activity parentActivity, String folderName, String fileName) {
		cacheDir(parentActivity);
		File f = new File(cacheDirectory, folderName + System.getProperty("file.separator") + getFileName(fileName));

		android.util.Log.v("getBitmapNoNetwork", f.getAbsolutePath());

		if (f.getPath()!=null && f.exists() && f.isFile() && f.length() > 128) {
			android.util.Log.v("getBitmapNoNetwork", "file.exists()");
			return BitmapFactory.decodeFile(f.getPath());
		}
		return null;
	}

	/**
	 * Resolves the same cache path, creates the parent folders, then decodes base64Content and
	 * writes the bytes. Failures are only printed, never thrown.
	 */
	public static void saveFile(Activity parentActivity, String folderName, String fileName, String base64Content) {
		cacheDir(parentActivity);
		File f = new File(cacheDirectory, folderName + System.getProperty("file.separator") + getFileName(fileName));

		android.util.Log.v("getBitmap", f.getAbsolutePath());

		try {
			if (f.getParent() != null) {
				File parent = new File(f.getParent());
				// A plain file sitting where the folder should be would make mkdirs fail, so it is
				// deleted first.
				if (parent.exists() && parent.isFile()) {
					parent.delete();
				}
				parent.mkdirs();
			}

			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			// The output stream is already open and has truncated the file, so invalid base64
			// (IllegalArgumentException) leaves an empty file, which getBitmap's size check treats
			// as missing.
			byte[] data = Base64.decode(base64Content, Base64.DEFAULT);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the fixed map file in the "map" folder, or null when it is not present and readable.
	 */
	public static File getMapFile(Activity parentActivity) {
		return getFile(parentActivity, "map", "PlzenMobile.mbtiles");
	}
	/**
	 * Unlike getBitmap there is no minimum size; any existing, readable regular file is returned.
	 */
	public static File getFile(Activity parentActivity, String folderName, String fileName) {
		cacheDir(parentActivity);
		File f = new File(cacheDirectory, folderName + System.getProperty("file.separator") + getFileName(fileName));
		android.util.Log.v("getBitmap", f.getAbsolutePath());
		if (f.exists() && f.isFile() && f.canRead()) {
			return f;
		}
		return null;
	}
	
	/**
	 * With onlyDownload true the file is saved and the listener gets dataItemReady(null, null) as
	 * a completion signal. Otherwise the saved file is decoded through getBitmap.
	 */
	public static void downloadBitmap(final Activity parentActivity, final String folderName, final String fileName,
			final DataReadyListener dataReadyListener, final boolean onlyDownload) {
		android.util.Log.v("getBitmap", "downloadBitmap");
		// Only fileReady is used here; the other callbacks are left empty.
		getFile(parentActivity, new DataReadyListener() {

			@Override
			public void fileReady(Runnable task, String base64, String suffix) {
				// A null payload means nothing was received, and the caller gets a null item.
				if (base64 != null) {
					android.util.Log.v("file downloaded", fileName);

					saveFile(parentActivity, folderName, fileName, base64);

					if (!onlyDownload) {
						// retry false stops a saved file that still fails the size check from
						// starting another download.
						getBitmap(parentActivity, folderName, fileName, dataReadyListener, false);
					}
					else {
						if(dataReadyListener!=null) {
							dataReadyListener.dataItemReady(null, null);
						}
					}
				}
				else {
					if(dataReadyListener!=null) {
						dataReadyListener.dataItemReady(null, null);
					}
				}
			}



			@Override
			public void dataItemReady(Runnable task, Object item) {
				
			}

			@Override
			public void dataListReady(Runnable task, List<?> items) {
				
			}
			
		}, fileName);
	}

	/**
	 * Adapts a TaskListener result to DataReadyListener.fileReady, passing resultString as the
	 * base64 payload and message as the suffix. It requests base64 with no login.
	 */
	private static void getFile(Activity parentActivity, final DataReadyListener dataReadyListener, String fileName) {
		android.util.Log.v("getBitmap", "getFile");
		getFile(parentActivity, new TaskListener() {

			@Override
			public void threadComplete(Runnable runningTask, int taskId, int parserId, String resultString,
					String message, Object taskTag) {
				android.util.Log.v("getBitmap", "threadComplete");

				dataReadyListener.fileReady(runningTask, resultString, message);
			}

			@Override
			public void taskMessage(Runnable runningTask, String message) {
				
			}
			
		}, fileName, null, false, true);
	}

	/**
	 * Builds the same cache path as the other helpers without checking that the file exists.
	 */
	public static File getFilePath(Activity parentActivity, String folderName, String fileName) {
		cacheDir(parentActivity);
		return new File(cacheDirectory, folderName + System.getProperty("file.separator") + getFileName(fileName));
	}

	/**
	 * Only the first caller's activity matters; later calls reuse the stored directory. getDir
	 * creates the private "offline" directory if needed.
	 */
	private static void cacheDir(Activity parentActivity) {
		if (cacheDirectory == null)
			cacheDirectory = parentActivity.getApplication().getDir("offline", Context.MODE_PRIVATE);
	}

	/**
	 * Flag 0 is Base64.DEFAULT; returns null when the bytes are not a decodable image.
	 */
	public static Bitmap decodeToBitmap(String decodedByte) {
		byte[] decodedBytes = Base64.decode(decodedByte, 0);
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}
	
	/**
	 * "a/b/c.png" gives "c.png"; with no slash, lastIndexOf returns -1, so the whole string is
	 * returned.
	 */
	public static String getFileName(String s) {
		return s.substring(s.lastIndexOf("/") + 1);
	}
	
	/**
	 * "a/b/c.png" is cut to "a/b" and then yields "b"; an input without any slash makes
	 * substring(0, -1) throw.
	 */
	public static String getParentFolderName(String s) {
		return getFileName(s.substring(0, s.lastIndexOf("/")));
	}

	/**
	 * Overwrites filename in the app's private files directory using the default charset; failures
	 * are only logged.
	 */
	public static void writeToFile(Context context, String filename, String data) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			android.util.Log.e("Exception", "File write failed: " + e.toString());
		} 
	}
	
	/**
	 * Lines are joined without separators, so "a\nb" reads back as "ab". A missing or unreadable
	 * file yields an empty string.
	 */
	public static String readFromFile(Context context, String filename) {

		String ret = "";
		try {
			InputStream inputStream = context.openFileInput(filename);
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			android.util.Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			android.util.Log.e("login activity", "Can not read file: " + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Slashes and backslashes become '-' because openFileOutput accepts only plain names, so
	 * "img/a.png" is stored as "img-a.png". Returns false on any exception.
	 */
	public static Boolean SaveBitmapToFile(Context context, String filename, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename.replace("\\", "-").replace("/", "-"), Context.MODE_PRIVATE);
			// PNG is a lossless format, the quality value is ignored
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			android.util.Log.e("imagesaveerror", e.toString());
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e1) {
					android.util.Log.e("imagesaveerrorIN", e1.toString());
				}
			}
			return false;
		}
	}

	/**
	 * Applies the same name replacement as SaveBitmapToFile so both resolve to the same file.
	 * Returns null when the file is missing or undecodable.
	 */
	public static Bitmap getImageFromFile(Context context, String filename) {
		
		try {		
			FileInputStream fis = context.openFileInput(filename.replace("\\", "-").replace("/", "-"));
			if (fis == null) {
				return null;
			} else {
				return BitmapFactory.decodeStream(fis);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	 
	 /**
	  * No name replacement is applied, so the name must be passed as it is stored.
	  */
	 public static Boolean isFileExist(Context context, String filepath) {
		File file = context.getFileStreamPath(filepath);
	 	if (file.exists()) {
	 		return true;
	 	}
	 	return false;
	 }
	 
	/**
	 * Builds request parameters with relativepath and, if requested, base64=true. It then
	 * registers taskListener on a new BackgroundTask and executes it; results arrive through
	 * threadComplete.
	 */
	public static void getFile(Activity parentActivity, final TaskListener taskListener, String relativPath, String cleanURL,
			boolean doLogin, boolean getBase64) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("relativepath", relativPath));

		if (getBase64) {
			nameValuePairs.add(new BasicNameValuePair("base64", "true"));
		}


		BackgroundTask backgroundTask = new BackgroundTask(parentActivity){

			@Override
			public void run() {
			}
			
		};

		backgroundTask.addTaskListener(taskListener);

		backgroundTask.execute();
	}
}
