package ph.com.calmebex.updater;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

public class Utilities {
	private static final String TAG = "Utilities";
	
	/**
	 * Check if the sd card is present
	 * Return false if not present otherwise true
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Check available space of the phone's sd card
	 * @return bytes available
	 */
	public static double checkSdSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();
		double kiloAvailable = sdAvailSize / 1024;
		return sdAvailSize;
	}
	
	/**
	 * Check available space of the phone memory
	 * @return bytes available
	 */
	public static double checkPhoneSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		double phoneAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();
		double kiloAvailable = phoneAvailSize / 1024;
                
                return phoneAvailSize;
	}
	
	/**
	 * Check if a specified file exists in the path
	 * @return true if the file exists otherwise false
	 */
	public static boolean checkFileExists(String filename) {
		File f = new File(filename);
		return f.exists();
	}
	
	/**
	 * Check file size of a specified file
	 * @return the file size in bytes (e.g. 2966424)
	 */
	public static long checkFileSize(String filename) {
		File f = new File(filename);
		return f.length();
	}
	
	public static double convertServerFileSize(double filesize) {
		//convert the filesize to megabyte
		filesize = filesize/(1024*1024);
		int precision = 100; //2 decimal places
		return Math.floor(filesize * precision + 0.5) / precision;
	}
	
	/**
	 * Check if the sdcard memory is available to store the download files
	 * @return true if there is enough space in the sdcard, otherwise false
	 */
	public static boolean isSDCardMemoryAvailable(List<UpdateObject> downloadList) {
		double totalDownloadSize = 0;
		double sd_space = 0;
		
		for (UpdateObject downloadFile : downloadList) {
			totalDownloadSize += downloadFile.filesize;
		}
		sd_space = Utilities.checkSdSpace();
		final double tolerance = 1024 * 512;
		sd_space = sd_space - tolerance;
		return (sd_space < totalDownloadSize) ? false : true;
	}
	
	/**
	 * Check if the phone memory is available to store the download files
	 * @param downloadList the files to download
	 * @return true if there is enough space in the phone memory, otherwise false
	 */
	public static boolean isPhoneMemoryAvailable(List<UpdateObject> downloadList) {
		double totalDownloadSize = 0;
		double phone_space = 0;
		
		for (UpdateObject downloadFile : downloadList) {
			totalDownloadSize += downloadFile.filesize;
		}
		phone_space = Utilities.checkPhoneSpace();
		final double tolerance = 1024 * 512;
		phone_space = phone_space - tolerance;
		
		Log.d(TAG, "phone space: " + Utilities.checkPhoneSpace());
		Log.d(TAG, "download size: " + totalDownloadSize);		
		
		return (phone_space < totalDownloadSize) ? false : true;
		
	}	
	
	public static boolean isCheckSumEqual(String filename, String servermd5) {
		boolean result = false;
		try {
	        InputStream fis = new FileInputStream(filename);
	        byte[] buffer = new byte[1024];
	        MessageDigest md = MessageDigest.getInstance("MD5");
 	        int numRead;
	        do {
	            numRead = fis.read(buffer);
	            if (numRead > 0) {
	                md.update(buffer, 0, numRead);
	            }
	        } while (numRead != -1);
	        fis.close();
	        byte[] b = md.digest();
	        String md5Hash = "";
	        for (int i = 0; i < b.length; i++) {
	        	md5Hash += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	        }
	        result = (md5Hash.equals(servermd5)) ? true : false;
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}
	
}
