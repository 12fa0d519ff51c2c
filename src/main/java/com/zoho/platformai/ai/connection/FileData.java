/*
 * Holds an uploaded file together with its name, its size and the form field it belongs to; the
 * constructor takes a primitive size, so getFileSize never unboxes a null.
 */
package com.zoho.platformai.ai.connection;

import java.io.File;

public class FileData {
	private String fileName;
	private File file;
	private Long fileSize;
	private String fieldName;

	public FileData(String fileName, File file, long fileSize, String fieldName) {
		this.fileName = fileName;
		this.file = file;
		this.fileSize = fileSize;
		this.fieldName = fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFieldName() {
		return fieldName;
	}

}
