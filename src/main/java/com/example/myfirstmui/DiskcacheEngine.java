/*
 * Resolves one writable app root at startup and creates a fixed set of subfolders under it. The
 * root is chosen in order: external storage, then the download cache directory, then the data
 * directory. The paths are kept in static fields and read through getters. start() must run before
 * the getters or recordLog(), because every path stays null until then. recordLog() appends text
 * to a file for the current day inside the log folder.
 */
package com.example.myfirstmui;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiskcacheEngine
{
	/**
	 * Static and shared by the whole process; each path is derived from appDir in start(), so all
	 * of them are null before the first call.
	 */
	private static String appDir;// app路径
	private static String voicePath;// 声音文件路径
	private static String imagePath;// 图片
	private static String filePath;// 文件
	private static String iconPath;// 图标
	private static String downLoadPath;
	private static String newsPicCacheDir;
	private static String logDir;
	/**
	 * Init cache directory
	 */
	public static void start()
	{

		// External storage is used when it is mounted and writable; otherwise the cache or data
		// directory below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite())
		{
			// external磁盘空间
			appDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/bangbangda/iwork";
		}
		else
		{
			// In this branch appDir is the cache directory itself, with no app subfolder, so the
			// subfolders below are created directly inside it.
			if (Environment.getDownloadCacheDirectory().canWrite())
			{
				// 内部cache空间
				appDir = Environment.getDownloadCacheDirectory()
						.getAbsolutePath();
			}
			else
				// 内部data空间
				appDir = Environment.getDataDirectory().getAbsolutePath()
						+ "/bangbangda/data/iwork";
		}

		voicePath = appDir + "/Voice";
		imagePath = appDir + "/Image";
		filePath = appDir + "/File";
		// Only iconPath and downLoadPath end with a slash, so callers that join a file name onto a
		// path must handle both forms.
		iconPath = appDir + "/Icon/";
		downLoadPath = appDir + "/DOWNLOAD/";
		newsPicCacheDir = appDir + "/news";
		logDir = appDir + "/log";
		createDir(voicePath);
		createDir(imagePath);
		createDir(filePath);
		createDir(iconPath);
		createDir(downLoadPath);
		createDir(newsPicCacheDir);
		createDir(logDir);
	}


	/**
	 * Create file dir
	 * 
	 * @param dir
	 */
	public static void createDir(String dir)
	{
		try
		{
			// mkdirs() also creates missing parent folders; its boolean result is ignored, so a
			// folder that cannot be created fails silently.
			File dirFile = new File(dir);
			if (!dirFile.exists())
			{
				dirFile.mkdirs();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * @return the appDir
	 */
	public static String getAppDir()
	{
		return appDir;
	}

	/**
	 * @return the voicePath
	 */
	public static String getVoicePath()
	{
		return voicePath;
	}


	/**
	 * @return the imagePath
	 */
	public static String getImagePath()
	{
		return imagePath;
	}

	/**
	 * @return the filePath
	 */
	public static String getFilePath()
	{
		return filePath;
	}

	/**
	 * @return the iconPath
	 */
	public static String getIconPath()
	{
		return iconPath;
	}

	/**
	 * @return the DownLoadPath
	 */
	public static String getDownLoadPath()
	{
		return downLoadPath;
	}
	/**
	 * @return the newsPicCacheDir
	 */
	public static String getNewsPicCacheDir()
	{
		return newsPicCacheDir;
	}
	/**
	 * @return the logDir
	 */
	public static String getLogDir()
	{
		return logDir;
	}

	public static void recordLog(String content)
	{
		// Null or empty content returns at once without creating a file.
		if (TextUtils.isEmpty(content)) return;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// getLogDir() is null until start() has run, and new File((String) null) throws a
		// NullPointerException.
		File fileDir = new File(getLogDir());
		if (!fileDir.exists())
		{
			fileDir.mkdirs();
		}
		// Gives one file per calendar day, named log_ followed by the day in year-month-day form
		// and .txt, so calls on the same day share a file.
		File file = new File(fileDir, "log_" + dateFormat.format(new Date()) + ".txt");
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		FileOutputStream fos = null;
		try
		{
			// Append mode adds each call to the end of the day's file; no separator is written, so
			// content must carry its own line breaks.
			fos = new FileOutputStream(file, true);
			fos.write(content.getBytes("utf-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
}
