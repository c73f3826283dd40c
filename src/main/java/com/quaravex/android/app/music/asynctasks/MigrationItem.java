/*
 * Pairs a track's article id with the file path to migrate; MigrateMusicFilesTask takes these as
 * its parameters.
 */
package com.quaravex.android.app.music.asynctasks;

public class MigrationItem {
	private long articleId;
	private String filePath;
	
	public MigrationItem(long articleId, String filePath) {
		this.articleId = articleId;
		this.filePath = filePath;
	}
	
	public long getArticleId() {
		return articleId;
	}
	
	public String getFilePath() {
		return filePath;
	}
}
