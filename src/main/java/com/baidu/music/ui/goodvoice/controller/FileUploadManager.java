package com.baidu.music.ui.goodvoice.controller;

import com.baidu.music.common.utils.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uploads files to the server as multipart form data.
 */
public class FileUploadManager {
	public static final String TAG = "FileUploadManager";

	/** The form field that carries the file. */
	private static final String FIELD_FILE = "file";
	private static final int TIMEOUT_MS = 30 * 1000;

	/**
	 * Posts the file at filePath to url and returns the server's answer. Throws when the file is
	 * missing, the connection fails or the server does not answer 200, so that the caller keeps
	 * the file for a later try.
	 */
	public static String uploadFile(String url, String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new FileNotFoundException(filePath);
		}
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
		try {
			HttpPost post = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(FIELD_FILE, new FileBody(file));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
			LogUtil.d(TAG, "uploadFile " + filePath + ", status=" + status);
			if (status != HttpStatus.SC_OK) {
				throw new IOException("upload failed, HTTP " + status);
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
