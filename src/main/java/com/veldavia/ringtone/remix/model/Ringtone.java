/*
 * Holds one ringtone that Gson reads and writes, with a remote url, a local file path, or both. It
 * has fluent setters, and a cached hash of the url. equals treats two ringtones as the same when
 * their hash, their id or their url matches. getUrl falls back to the file path, so a downloaded
 * ringtone with no url still has a key. checkDownloadFile drops a local path whose file is gone
 * and marks the ringtone online again.
 */
package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import com.veldavia.ringtone.remix.AppUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {

	private String id;
	private String name = "";
	private String title = "";
	private boolean online = true;
	private String url = "";
	private String file = "";
	private int hash=0;
	private Integer index = 0;
	
	private boolean isFavorite =false;
	private Ringtone() {
	}

	public static Type getListType() {
		return new TypeToken<List<Ringtone>>() {
		}.getType();
	}

	public static Type getType() {
		return new TypeToken<Ringtone>() {
		}.getType();
	}

	private static Ringtone newRingtone() {
		return new Ringtone();
	}

	public static Ringtone newRingtone(String name) {
		return newRingtone().name(name);
	}

	public static Ringtone newRingtone(String id,String name, String uri) {
		Ringtone ringtone=newRingtone().id(id).url(uri).name(name);
		ringtone.online=true;
		return ringtone;
	}

	/**
	 * Returns false for a blank path. A set path whose file no longer exists is cleared and the
	 * ringtone goes back to online, so callers treat it as remote again.
	 */
	public boolean checkDownloadFile() {
		if (AppUtils.isBlank(file))
			return false;
		File f = new File(file);
		if (!f.exists()) {
			file = "";
			isOnline(true);
			return false;
		}
		return true;
	}

	public Ringtone clone() {
		// setFile runs after isOnline, so a clone with a non-empty file is always offline. This
		// holds whatever the source's flag was.
		Ringtone clone= newRingtone(id,name, url).isOnline(online).setFile(file);
		clone.hash=getHash();
		return clone;
	}

	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;
		if (obj instanceof Ringtone) {

			Ringtone r=(Ringtone) obj;
			if (getHash() == r.getHash()) return true;
			if (id() != null && id().equals(r.id())) return true;
			// For example, two ringtones with different ids but the same url match at the hash
			// check. getHash reads url(), which may substitute the file path.
			if (url.equals(r.url)) return true;
		}
		return false;
	}

	public Ringtone favorite(boolean isFavorite){
		this.isFavorite=isFavorite;
		return this;
	}

	public boolean favorite(){
		return isFavorite;
	}

	public String getFile() {
		return file;
	}

	public int getHash() {
		// A hash of 0 means it has not been computed yet. A url whose hashCode is 0 is recomputed
		// on every call.
		if (hash == 0) hash= url().hashCode();
		return hash;
	}

	public Integer getIndex() {
		return index;
	}

	public String getUrl() {
		// This overwrites the url field itself, so after the first call an empty url holds the
		// file path for good.
		if (url ==null ||  url.isEmpty()) url= file;
		return url;
	}

	public int hashCode() {
		// equals matches on any one of hash, id or url, so only one shared code keeps equal
		// ringtones at equal codes.
		return 0;
	}

	public Ringtone id(String id) {
		this.id = id;
		return this;
	}

	public String id() {
		return id;
	}
	public Ringtone isOnline(boolean value) {
		online = value;
		return this;
	}

	public Boolean isOnline() {
		return online;
	}

	public boolean isRingtone() {
		// A ringtone counts only when it has a url or a file path. It is false only when both are
		// null or empty.
		if (url == null || url.isEmpty())
			if (file == null || file.isEmpty())
				return false;
		return true;
	}

	public Ringtone name(String name) {
		this.name = name;
		return this;
	}
	public String name() {
		if (name == null || name.isEmpty())
			return title;
		return name;
	}

	public Ringtone setFile(String filename) {
		this.file = filename;
		// A null or empty filename leaves online unchanged rather than setting it back to true.
		if (filename != null && !filename.isEmpty())
			online = false;
		return this;
	}
	public Ringtone setIndex(Integer index) {
		this.index = index;
		return this;
	}

	public String toString() {
		// Fills the hash field first so the JSON output carries it.
		getHash();
		return new Gson().toJson(this, getType());
	}

	public Ringtone url(String uri) {
		url = uri;
		return this;
	}
	public String url() {
		return getUrl();
	}
}
