package com.cysato.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The help-desk article cache: each article's load response is kept as
 * cache dir / Cysato / appId / articleId / index.json, where the article and search views read it.
 */
class ArticleCacheUpdater {

	static String getFileContentsAsString(File file) throws IOException {
		return URLClient.fromInputStream(new FileInputStream(file));
	}

	static void updateArticleCache(Context context, String appId, String articleId, JSONObject response) {
		File folder = new File(new File(new File(context.getCacheDir(), "Cysato"), appId), articleId);
		folder.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, "index.json"));
			out.write(response.toString().getBytes("UTF-8"));
		} catch(IOException e) {
			// the article stays uncached
		} finally {
			if(out != null) try { out.close(); } catch(IOException e) { }
		}
	}
}
