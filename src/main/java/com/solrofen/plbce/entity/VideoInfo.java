package com.solrofen.plbce.entity;

/**
 * 上传队列中的视频
 */
public class VideoInfo {

	/**
	 * These statics are shared by every VideoInfo. userId is -1 until something assigns it.
	 */
	public static int userId = -1;
	public static int slice_filesize = 0;

	/**
	 * isUpLoading is a public flag that any holder of the object can change.
	 */
	public boolean isUpLoading = false;

	private int _id;
	private String title;
	private String bookmark;
	private long dateTaken;
	private int duration;
	private int indexSize;
	private int size;
	private String thumbPath;
	private String url;
	private String uploadUrl;
	private int status = 0;
	/**
	 * uuid reads "default" until setUuid is called; status starts at 0.
	 */
	private String uuid = "default";
	private int videoWidth;
	private int videoHeight;
	/**
	 * The array is stored and returned by reference, so changes made through getFileMark or after
	 * setFileMark alter this object.
	 */
	private int[] fileMark;
	private String album;
	private String artist;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getIndexSize() {
		return indexSize;
	}

	public void setIndexSize(int indexSize) {
		this.indexSize = indexSize;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int[] getFileMark() {
		return fileMark;
	}

	public void setFileMark(int[] fileMark) {
		this.fileMark = fileMark;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}
}
