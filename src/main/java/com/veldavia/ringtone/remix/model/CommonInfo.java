/*
 * Holds the general settings the app reads from JSON or preferences, each with a default from its
 * field initializer. newCommonInfo sets only four of them from AppPrefs: server, storage,
 * notification server and the coordinator flag; ApiConfig's constructor then reads these through
 * the getters. getServer, getServerNtf and getStorage return ApiConfig's static defaults in place
 * of a null or empty value, and they read those defaults at call time, so a default assigned later
 * is still picked up.
 */
package com.veldavia.ringtone.remix.model;

import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.api.ApiConfig;

public class CommonInfo {

	private int awaitSend = 60;
	private int maxListen = 5;
	private long waitingShowInter = 0;
	private Long lastUpdate = 1457836462781L;
	private boolean activeServer = false;
	/**
	 * Defaults to true; for a coordinator, ApiConfig puts the country folder into the storage
	 * path.
	 */
	private boolean isCoordinator = true;
	private boolean isLogPlay = false;
	private boolean supportNative = false;
	private boolean supportInter = false;
	private boolean supportIronsrc = false;
	private boolean supportS3Default = false;
	private String serverNtf = "";
	private String typeAds = "random";
	private String server = "";
	private String countryCodeURL = "";
	private String storage = "";
	private String ifbCountries = "";
	private String supportOpenWeb = "";
	private String urlDefaultInfo = "";
	private String urlStorageFailed = "";
	private String delayCountries = "";
	private String checkServer = "";
	private String checkStorage = "";
	private String originStoragePattern = "";
	private String interUnitId = "";
	private String delayConfig = "";
	/**
	 * Preference fallbacks: "setting_storage" falls back to defaultStorage, "setting_domain_ntf"
	 * to defaultServerNtf, and "coordinator" to true; the server comes from appPrefs.getDomain.
	 */
	public static CommonInfo newCommonInfo(AppPrefs appPrefs)
	{
		return new CommonInfo()
				.setServer(appPrefs.getDomain())
				.setStorage(appPrefs.getString("setting_storage",ApiConfig.defaultStorage))
				.setServerNtf(appPrefs
						.getString("setting_domain_ntf", ApiConfig.defaultServerNtf))
				.setCoordinator(appPrefs.getBoolean("coordinator",true));
	}

	public int getAwaitSend() {
		return awaitSend;
	}

	public String getCheckServer() {
		return checkServer;
	}

	public String getCheckStorage() {
		return checkStorage;
	}

	public String getCountryCodeURL() {
		return countryCodeURL;
	}

	public String getDelayConfig()
	{
		return delayConfig;
	}

	public String getDelayCountries() {
		return delayCountries;
	}

	public String getIfbCountries() {
		return ifbCountries;
	}

	public String getInterUnitId() {
		return interUnitId;
	}

	public Long getLastUpdate() {
		return lastUpdate;
	}

	public int getMaxListen() {
		return maxListen;
	}

	public String getOriginStoragePattern() {
		return originStoragePattern;
	}


	public String getServer() {
		if(server == null || server.isEmpty()) {
			return ApiConfig.defaultServer;
		}
		return server;
	}

	public String getServerNtf() {
		if(serverNtf == null|| serverNtf.isEmpty()) {
			return ApiConfig.defaultServerNtf;
		}
		return serverNtf;
	}

	public String getStorage() {
		if(storage == null || storage.isEmpty()){
			return ApiConfig.defaultStorage;
		}
		return storage;
	}

	public String getSupportOpenWeb() {
		return supportOpenWeb;
	}

	public String getTypeAds() {
		return typeAds;
	}

	public String getUrlDefaultInfo() {
		return urlDefaultInfo;
	}

	public String getUrlStorageFailed() {
		return urlStorageFailed;
	}

	public long getWaitingShowInter() {
		return waitingShowInter;
	}


	public boolean isActiveServer() {
		return activeServer;
	}

	public boolean isCoordinator() {
		return isCoordinator;
	}

	public boolean isLogPlay() {
		return isLogPlay;
	}

	public boolean isSupportInter() {
		return supportInter;
	}

	public boolean isSupportIronsrc() {
		return supportIronsrc;
	}

	public boolean isSupportNative() {
		return supportNative;
	}

	public boolean isSupportS3Default() {
		return supportS3Default;
	}

	public CommonInfo setCoordinator(boolean isCoordinator) {
		this.isCoordinator = isCoordinator;
		return this;
	}

	public CommonInfo setServer(String server) {
		this.server = server;
		return this;
	}

	public CommonInfo setServerNtf(String serverNtf) {
		this.serverNtf = serverNtf;
		return this;
	}

	public CommonInfo setStorage(String storage) {
		this.storage = storage;
		return this;
	}
}
