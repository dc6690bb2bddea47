package com.telrira.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileService {

	private Context context;

	public FileService(Context context) {
		this.context = context;
	}
	
	public static final String TAG = "FileService";
	/**
	 * 保存文件
	 *
	 * @param filename
	 * @param filecontent
	 * @throws Exception
	 */
	public void save(String filename, String filecontent) throws Exception {
		// The name's characters are taken as ISO-8859-1 bytes and read back as UTF-8. An ASCII
		// name such as "temp.apk" comes through unchanged.
		byte[] data = filename.getBytes("iso8859-1");
		filename = new String(data, "utf-8");
		/**
		 * FileOutputStream
		 *
		 * Paramters: # name: 文件名称，不能包含路径分隔符“/” # mode:操作模式，指定文件的访问模式 使用下面的值： # #
		 * Context.MODE_PRIVATE 私有，只能被应用本身访问 # Context.MODE_APPEND 增加至文件尾部 # #
		 * Context.MODE_WORLD_READABLE 全局可读 # Context.MODE_WORLD_WRITEABLE
		 * 全局可写，属于容易产生安全漏洞的模式 # # @return FileOutputStream # # #
		 * public FileOutputStream openFileOutput(String name, int mode) May
		 * throw a FileNotFoundException.
		 */
		FileOutputStream outStream = context.openFileOutput(filename,
				Context.MODE_PRIVATE);
		try {
			// With no charset given, getBytes() encodes with the platform default charset.
			outStream.write(filecontent.getBytes());
		} finally {
			outStream.close();
		}
	}

	/**
	 * Unlike the String overload, this one opens the file with MODE_WORLD_READABLE. Updater saves
	 * the downloaded "temp.apk" through it.
	 */
	public void save(String filename, byte[] filecontent) throws Exception {
		byte[] data = filename.getBytes("iso8859-1");
		filename = new String(data, "utf-8");
		/**
		 * FileOutputStream
		 *
		 * Paramters: # name: 文件名称，不能包含路径分隔符“/” # mode:操作模式，指定文件的访问模式 使用下面的值： # #
		 * Context.MODE_PRIVATE 私有，只能被应用本身访问 # Context.MODE_APPEND 增加至文件尾部 # #
		 * Context.MODE_WORLD_READABLE 全局可读 # Context.MODE_WORLD_WRITEABLE
		 * 全局可写，属于容易产生安全漏洞的模式 # # @return FileOutputStream # # #
		 * public FileOutputStream openFileOutput(String name, int mode) May
		 * throw a FileNotFoundException.
		 */
		FileOutputStream outStream = context.openFileOutput(filename,Context.MODE_WORLD_READABLE);
		try {
			outStream.write(filecontent);
		} finally {
			outStream.close();
		}
	}

	/**
	 * 读取文件内容
	 *
	 * @param filename
	 *            文件名
	 * @return 文件内容
	 * @throws Exception
	 */
	public String read(String filename) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int hasRead = 0;
		FileInputStream inStream = context.openFileInput(filename);
		try {
			// read returns -1 at end of file. Only hasRead bytes are copied, since the last chunk
			// rarely fills the buffer.
			while ((hasRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, hasRead);
			}
		} finally {
			inStream.close();
		}
		outStream.close();
		// Decodes with the platform default charset. If the file is missing, openFileInput throws
		// before anything is read.
		return outStream.toString();
	}
}
