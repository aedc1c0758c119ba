/*
 * Extracts every entry of a zip file into a directory and renames each extracted file to
 * teatime.sqlite in that directory.
 */
package com.obdarix.pos.teatime.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	static String TAG = ZipUtils.class.getSimpleName();

	/**
	 * 
	 * @param srcFile
	 *            源文件
	 * @param destPath
	 *            文件解压缩后存放目录
	 * @throws IOException
	 */
	public static void unzip(File srcFile, String destPath) throws IOException {
		// 目录
		File zipDir = new File(destPath);
		if (!zipDir.exists()) {
			zipDir.mkdirs();
		}
		// Canonical target prefix with a trailing separator, used below to reject entries that
		// resolve outside destPath.
		String zipDirPath = zipDir.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(srcFile);
		try {
		// 创建缓冲区，用于每次读取zip包中的某一项时候的缓冲
		byte[] bytes = new byte[1024 * 1024];

		// 获取zip包中的每一项，并将其转换为Enumeration类对象以便遍历
		Enumeration<?> zipEntries = zipFile.entries();

		ZipEntry entry = null;
		// 遍历每一项
		while (zipEntries.hasMoreElements()) {
			// 获取到zip每一项的实例
			entry = (ZipEntry) zipEntries.nextElement();
			// 将每一项转换为IO流
			InputStream in = zipFile.getInputStream(entry);
			// 目录全路径
			String dirstr = destPath + entry.getName();

			// The entry path is plain concatenation, so destPath must end with a separator;
			// otherwise "/data/x" plus "a" becomes "/data/xa", which the check below rejects. The
			// name's ISO-8859-1 bytes are then decoded again as GB2312.
			dirstr = new String(dirstr.getBytes("8859_1"), "GB2312"); // 防止中文目录，避免乱码
			Logger.logError(TAG, "upZipFile:" + dirstr);
			// 定义输出到本地的路径文件
			File file = new File(dirstr);
			// An entry such as "../a" resolves outside the target directory; both files are closed
			// and an IOException aborts the whole extraction, leaving earlier entries on disk.
			if (!file.getCanonicalPath().startsWith(zipDirPath)) {
				in.close();
				zipFile.close();
				throw new IOException("Entry is outside of the target dir: " + entry.getName());
			}
			// 判断路径是否存在，即目录是否存在，不存在则创建
			if (!file.exists()) {
				File fileParentDir = file.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				file.createNewFile();
			}
			// 创建输出流
			OutputStream out = new FileOutputStream(file);

			// 读取zip某一项的具体内容到输出流
			// 如果IO流中已经读取完毕，则read返回值为-1
			int len;
			try {
			while ((len = in.read(bytes)) > 0) {

				out.write(bytes, 0, len);
			}
			} finally {
				out.close();
			}
			// 将解压出的文件重命名为 teatime.sqlite
			File file1= new File(destPath,"teatime.sqlite");
			if(file.exists())
			{
				// Every entry in turn is renamed onto the same destPath/teatime.sqlite, so an
				// archive with a single entry ends up as exactly that file.
				file.renameTo(file1);
			}

			// 关闭流
			in.close();
			out.close();

		}
		} finally {
			zipFile.close();
		}
	}
}
