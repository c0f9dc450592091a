package com.valrorel.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valrorel.downloaderlib.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageFile {

	private final String	path;
	/**
	 * Null or empty means this object stands for the path itself rather than an entry inside it.
	 */
	private String			childName;

	public StorageFile	(String path, String childName) {

		this.path = path;
		this.childName = childName;
	}

	public boolean exists() {
		DocumentFile documentFile = getDocumentFile();
		return documentFile!=null ? documentFile.exists() : false;

	}

	public long length() {

		long length = 0;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {

			length = documentFile.length();
		}
		return length;
	}

	private Context getAppContext() {

		return MyApplication.getAppContext();

	}

	/**
	 * On a content tree the provider gets a MIME type from the extension and the name without it;
	 * for "video.mp4" that is "video/mp4" and "video". When the extension maps to no type, the
	 * whole name goes with a null type. Returns true only if the new document has a URI.
	 */
	public boolean createFile() {
		String mimeType = getMimeType();
		DocumentFile docFile = null;
		if (isContentUri()) {
			Uri uri = Uri.parse(path);
			docFile = DocumentFile
					.fromTreeUri(getAppContext(), uri);
		}
		else {
			// A plain folder would add the type's own extension ("photo.jpeg" gives "photo.jpg"),
			// so the full name goes with no type.
			mimeType = null;
			docFile = DocumentFile.fromFile(new File(path));

		}

		if(docFile != null) {
			String fileName = mimeType==null ? childName : stripExtension(childName);
			DocumentFile newFile = docFile.createFile(mimeType, fileName);
			return newFile != null && newFile.getUri()!=null;
		}

		return false;
	}

	/**
	 * Creates the file if it does not exist yet.
	 */
	public boolean createIfMissing() {

		// Returns false both when the file was already there and when creation failed.
		if(!exists()){
			return createFile();
		}

		return false;

	}

	public boolean canRead() {
		DocumentFile documentFile = getDocumentFile();
		return documentFile != null ?  documentFile.canRead() :  false;
	}

	public boolean rename(String name) {
		DocumentFile documentFile = getDocumentFile();
		return documentFile != null && documentFile.renameTo(name);
	}

	/**
	 * For a content tree, findFile returns null when no child has that name, which makes the other
	 * methods report a missing file. For a plain path, fromFile wraps the File whether or not it
	 * exists, so exists() is what tells whether it is there.
	 */
	private DocumentFile getDocumentFile() {

		if (isContentUri()) {

			DocumentFile documentDir = DocumentFile.fromTreeUri(getAppContext(), Uri.parse(path));
			if (documentDir != null) {
				if (!TextUtils.isEmpty(childName)) {
					return documentDir.findFile(childName);
				}
				else {
					return documentDir;
				}

			}
			else return null;
		}
		else if(TextUtils.isEmpty(childName))
			return DocumentFile.fromFile(new File(path));
		else
			return DocumentFile.fromFile(new File(path, childName));
	}

	private boolean isContentUri() {
		return !TextUtils.isEmpty(path) && path.startsWith("content://");
	}



	/**
	 * "a.tar.gz" gives "gz", while "name." and a name with no dot give "".
	 */
	private String getExtension() {

		if (!TextUtils.isEmpty(childName)) {
			int extIndex = childName.lastIndexOf(".");
			if (extIndex!=-1 && extIndex<childName.length()-1) {
				return childName.substring(extIndex +1);

			}

		}
		return "";

	}

	/**
	 * The index must be above 0, so a name such as ".nomedia" is kept whole; "clip.mp4" becomes
	 * "clip".
	 */
	private String stripExtension(String fileName) {

		String name = fileName;
		int extEndIndex = fileName.lastIndexOf(".");
		if (extEndIndex >0) {
			name = fileName.substring(0, extEndIndex);
		}
		return name;
	}

	/**
	 * Null when the extension is empty or unknown, and createFile relies on that null to keep the
	 * full name.
	 */
	public String getMimeType() {
		String extension = getExtension();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Both file and content documents open through the ContentResolver using the document's URI.
	 */
	public InputStream openInputStream() throws FileNotFoundException {

		InputStream inputStream = null;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {

			ContentResolver contentResolver = getAppContext().getContentResolver();
			inputStream = contentResolver.openInputStream(documentFile.getUri());
		}
		else throw new FileNotFoundException();

		return inputStream;
	}

	/**
	 * With append the bytes go after those already in the file; without it the file starts empty.
	 */
	public OutputStream openOutputStream(boolean append) throws FileNotFoundException {

		OutputStream outputStream = null;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {
			ContentResolver contentResolver = getAppContext().getContentResolver();
			outputStream = contentResolver.openOutputStream(documentFile.getUri(), append ? "wa" : "w");
		}
		else throw new FileNotFoundException();

		return outputStream;
	}

	public boolean delete() {
		DocumentFile documentFile = getDocumentFile();
		return documentFile != null && documentFile.delete();
	}

	public String getName() {
		String name = null;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {

			name = documentFile.getName();
		}

		return name;
	}

	/**
	 * Unlike exists(), an unresolved target throws rather than returning false.
	 */
	public boolean isDirectory() throws FileNotFoundException {
		boolean isDirectory = false;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {

			isDirectory = documentFile.isDirectory();
		}
		else throw new FileNotFoundException();
		return isDirectory;
	}

	public Uri getUri() {
		Uri uri = null;
		DocumentFile documentFile = getDocumentFile();
		if (documentFile!=null) {
			uri = documentFile.getUri();
		}

		return uri;
	}


}
