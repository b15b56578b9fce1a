/*
 * Describes a voice pack on disk by id, name and directory. listSoundFiles returns the regular
 * files in the "sounds" subfolder, sorted with SortComparator mode 4. loadMap reads map.properties
 * in the directory and saveMap writes it. Stream errors are rethrown unchecked through sneakyThrow
 * after the stream is closed.
 */
package app.reader;

import app.util.UtilsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class VoicePack {
	public final String id;
	public final String packName;
	public final java.io.File directory;

	public VoicePack(String id, String name, java.io.File file) {
		Intrinsics.checkNotNullParameter(id, "id");
		Intrinsics.checkNotNullParameter(name, "name");
		this.id = id;
		this.packName = name;
		this.directory = file;
	}

	public final List listSoundFiles() {
		List list;
		java.io.File file = new java.io.File(this.directory, "sounds");
		// listFiles returns null when "sounds" is missing or not a directory; that case ends as an
		// empty list.
		File[] listFiles = file.listFiles();
		if (listFiles != null) {
			ArrayList arrayList = new ArrayList();
			for (File soundFile : listFiles) {
				// Subdirectories and other non-regular entries are skipped.
				if (soundFile.isFile()) {
					arrayList.add(soundFile);
				}
			}
			list = CollectionsKt.sortedWith(arrayList, new SortComparator(4));
		} else {
			list = null;
		}
		return list != null ? list : CollectionsKt.emptyList();
	}

	public final Properties loadMap() {
		try {
			Properties properties = new Properties();
			File file = new File(this.directory, "map.properties");
			// A missing map file, or a directory in its place, gives an empty Properties instead
			// of an error.
			if (!file.isFile()) {
				file = null;
			}
			if (file != null) {
				FileInputStream input = new FileInputStream(file);
				try {
					properties.load(input);
				} catch (Throwable error) {
					try {
						// Rethrows the load error; finally closes the stream with that error, so a
						// failure on close does not hide it.
						throw error;
					} finally {
						UtilsKt.closeFinally(input, error);
					}
				}
				UtilsKt.closeFinally(input, null);
			}
			return properties;
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	public final void saveMap(Properties properties) {
		try {
			// Opening the stream truncates any existing map.properties before store writes the new
			// entries.
			FileOutputStream output = new FileOutputStream(new File(this.directory, "map.properties"));
			try {
				// A null comment means only the header timestamp line precedes the entries.
				properties.store(output, null);
			} catch (Throwable error) {
				try {
					throw error;
				} finally {
					UtilsKt.closeFinally(output, error);
				}
			}
			UtilsKt.closeFinally(output, null);
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
