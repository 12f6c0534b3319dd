package com.WelreTia.Utils;

import android.content.Context;

import com.WelreTia.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Журнал соединения: текст дописывается в файл connection.log в папке приложения.
 */
public class Tools {
	private final static String LOG_FILE_NAME = "connection.log";

	/** Файл журнала; null, пока приложение не запущено (нет контекста). */
	private static File logFile() {
		Context context = MainActivity.main_context;
		if (context == null)
			return null;
		return new File(context.getFilesDir(), LOG_FILE_NAME);
	}

	/**
	 * synchronized, so writes from several threads do not interleave. Text is appended in the
	 * platform's default charset. Nothing is written before MainActivity.main_context is set, or
	 * for null text, and I/O errors are printed and dropped.
	 */
	public static synchronized void writeConnectionLog(String text) {
		File file = logFile();
		if (file == null || text == null)
			return;
		try {
			Writer writer = new FileWriter(file, true);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Путь к файлу журнала, "" пока его нет. */
	public static String getLogFile() {
		// Returns "" rather than null.
		File file = logFile();
		if (file == null || !file.exists())
			return "";
		return file.getAbsolutePath();
	}
}
