/*
 * Turns a process-wide configuration of server, notification server, storage and locale into
 * request URLs. getInstance lazily builds the shared object from preferences and the default
 * locale, and create replaces it outright. Each factory or request class fills one static format
 * string with String.format and puts a base in front of it: the server, the notification server
 * for notifications, a storage root for storage paths, or nothing for the origin-storage URL. Most
 * getUrl calls read ApiConfig.getInstance() at call time rather than the object that made the
 * request, so a later create changes the URLs of requests already built.
 */
package com.veldavia.ringtone.remix.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.e.RequestToken;
import com.google.gson.Gson;

import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.model.ModelRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiConfig implements Serializable
{

	/**
	 * Volatile so that the double-checked read in getInstance sees a fully built object.
	 */
	private static volatile ApiConfig instance;
	/**
	 * These formats and defaults start empty; until they are assigned, String.format returns ""
	 * and a URL is just its base.
	 */
	public static String formatT = "";
	public static String formatS = "";
	public static String formatU = "";
	public static String formatV = "";
	private Context appContext;
	String langCountry = "en_OT";
	public static String originStorageFormat = "";
	public static String feedbackFormat = "";
	public static String requestFormat = "";
	public static String moreAppsFormat = "";
	public static String adClickFormat = "";
	public static String notifiesFormat = "";
	public static String defaultServer = "";
	public static String defaultServerNtf = "";
	public static String defaultStorage = "";
	public static String defaultDomain = "";
	public static String defaultStorageSetting = "";
	public static String primaryStorage = "";
	public static String secondaryStorage = "";
	public static String ringtoneListFormat = "";
	public static String keywordsFormat = "";
	public static String downloadFormat = "";
	public static String topDownloadsFormat = "";
	public static String topNewFormat = "";
	public static String countryUrl = "";
	public static String configUrl = "";
	public static String backupConfigUrl = "";
	public static String defaultConfigUrl = "";
	private String server;
	private String serverNtf;
	private String storage  ;
	private String originStorage = "";
	private String altStorage = "";
	private String storageFilter = "";
	/**
	 * Written by getStorage: "ByNormal" only when the normal storage is returned, and "ByOrigin"
	 * for both the alternate and the origin branches.
	 */
	private String storageMode = "";
	/**
	 * Comma-split copy of storageFilter that matchesFilter walks; it is replaced only when a
	 * non-empty filter is set.
	 */
	private List<String> storageFilters = new ArrayList<>();


	private ApiConfig(CommonInfo commonInfo, String lang, String country)
	{
		server = commonInfo.getServer();
		serverNtf = commonInfo.getServerNtf();
		// For example, lang "en" with country "US" gives "en_US", and a null country gives
		// "en_null".
		langCountry = lang+"_"+country;
		String storageRoot = commonInfo.getStorage();
		// Append the storage folder (per country for coordinators) unless the path already has it
		if(storageRoot.indexOf("/ringstorage/") < 0) {
			// Example: root "cdn/" with country "US" becomes "cdn/US/ringstorage/" for a
			// coordinator, and root "cdn" becomes "cdn/ringstorage/" for a non-coordinator.
			if(commonInfo.isCoordinator()) {
				storageRoot = storageRoot + country + "/ringstorage/";
			} else{
				storageRoot = storageRoot + "/ringstorage/";
			}
		}
		storage = storageRoot;
		// May be null at this point; getContext repeats the lookup later.
		appContext = MainApplication.getInstance();
	}

	/**
	 * Builds the instance from preferences only when none exists yet; create skips the lock and
	 * replaces whatever is there.
	 */
	public static ApiConfig getInstance()
	{
		if (instance == null)
		{
			synchronized (ApiConfig.class)
			{
				if (instance == null)
					initInstance();
			}
		}
		return instance;
	}
	
	public static ApiConfig create(CommonInfo commonInfo,String lang,String country)
	{
		instance = new ApiConfig(commonInfo,lang,country);
		return instance;
	}

	/**
	 * CommonInfo.newCommonInfo takes server, notification server, storage and the coordinator flag
	 * from AppPrefs; the language comes from the default Locale and the country from AppPrefs.
	 */
	private static void initInstance() 
	{
		AppPrefs appPrefs = AppPrefs.getInstance();
		CommonInfo commonInfo = CommonInfo.newCommonInfo(appPrefs);
		String lang = Locale.getDefault().getLanguage();
		String country = appPrefs.getCountry();
		create(commonInfo,lang, country);
	}
	
	public UrlSource newAdClickRequest(String id) 
	{
		// The URL comes from ServerUrlRequest, built from adClickFormat and the id.
		return new ServerUrlRequest(this,adClickFormat,id);
	}

	public RequestFactory newListFactory()
	{
		return new RequestFactory();
	}

	public ModelRequestCall newModelRequest(ModelRequest params) {
		return new ModelRequestCall(params);
	}

	/**
	 * Repeats the MainApplication lookup for as long as the cached context is null; an exception
	 * leaves it null.
	 */
	public Context getContext()
	{
		try{
			if(appContext  == null)
				appContext = MainApplication.getInstance();
		}
		catch (Exception ex)
		{
			appContext = null;
		}

		return appContext;
	}

	public UrlSource newFeedbackRequest(String content) {
		return new FeedbackRequest(content);
	}



	public class FeedbackRequest extends UrlSource
	{
		private String content = "";
		/**
		 * The content goes into the URL unchanged, unlike ModelRequest values, which their getters
		 * encode.
		 */
		public FeedbackRequest(String content)
		{
			this.content = content;
		}

		@Override
		public String getUrl() {
			ApiConfig local = ApiConfig.getInstance();
			// feedbackFormat must take its arguments in this order: content, langCountry, device key,
			// then the token.
			return  local.server + String.format(ApiConfig.feedbackFormat,content, local.langCountry, MainApplication.deviceKey,
					RequestToken.create(getContext()));
		}
	}

	public class ModelRequestCall extends UrlSource
	{
		private ModelRequest params;
		public ModelRequestCall(ModelRequest params)
		{
			this.params = params;
		}

		@Override
		public String getUrl() {
			ApiConfig local = ApiConfig.getInstance();
			// Argument order is request type, title, sigler, email, langCountry, device key, then
			// token; the first four arrive Uri-encoded from ModelRequest.
			return  local.getServer() + String.format(ApiConfig.requestFormat,params.getRequestType(),params.getTitle(),params.getSigler(),
					params.getEmail(),local.langCountry,MainApplication.deviceKey,
					RequestToken.create(getContext()));
		}
	}

	/**
	 * Empty; the type parameter only names the kind of request a factory hands out.
	 */
	private abstract class BaseFactory<K extends UrlSource>
	{
		
	}

	public class RequestFactory extends BaseFactory<StorageRequest>
	{
		public StorageRequest newRequest(String name)
		{
			// Creates a request with a null path, so getUrl takes the name branch.
			return new StorageRequest().withName(name);
		}

		public StorageRequest newRequestForPath(String path)
		{
			return new StorageRequest(path);
		}
	}
	
	public class StorageRequest extends UrlSource
	{
		private String path = "";
		private String nameArg = null;

		StorageRequest()
		{
			this.path = null;
		}

		StorageRequest(String path)
		{
			this.path = path;
		}
		
		StorageRequest withName(String nameArg)
		{
			this.nameArg = nameArg;
			return this;
		}
		
		
		@Override
		public String getUrl() 
		{
			// A non-empty path wins over the name and uses this ApiConfig's getStorage rather than
			// the shared instance; for example, storage "cdn/ringstorage/" and path "a/b.mp3" give
			// "cdn/ringstorage/a/b.mp3". Otherwise a non-empty name gives server +
			// downloadFormat(name, langCountry, device key, token), and with neither the result is
			// null.
			if(path != null && ! path.isEmpty()) {
				return getStorage(path) + path;
			} else if(nameArg!= null && ! nameArg.isEmpty()){
				ApiConfig local = ApiConfig.getInstance();
				return local.getServer() + String.format(ApiConfig.downloadFormat,nameArg, local.langCountry, MainApplication.deviceKey,
						RequestToken.create(getContext()));
			} else{
				return null;
			}
		}
	}

	UrlSource newKeywordsRequest()
	{
		return new TemplateRequest(keywordsFormat);
	}

	UrlSource newTopDownloadsRequest()
	{
		return new TemplateRequest((topDownloadsFormat));
	}

	public UrlSource newMoreAppsRequest() {
		return new TemplateRequest(moreAppsFormat);
	}
	UrlSource newTopNewRequest()
	{
		return new TemplateRequest((topNewFormat));
	}
	
	private class OriginStorageRequest extends UrlSource
	{
		/**
		 * Arguments are langCountry, then the token.
		 */
		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Unlike the other requests, this URL gets no server prefix, so originStorageFormat alone
			// must hold the full address.
			return String.format(ApiConfig.originStorageFormat, instance.langCountry,
					RequestToken.create(getContext()));
		}
	}

	class TemplateRequest extends UrlSource
	{
		/**
		 * Captured at creation, so a later change to the static format does not affect this
		 * request.
		 */
		String format;
		
		TemplateRequest(String format)
		{
			this.format = format;
		}
		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Template formats take langCountry, device key and the token, in that order.
			return instance.getServer() + String.format(format, instance.langCountry,MainApplication.deviceKey,
					RequestToken.create(getContext()));
		}
	}
	
	public String getStorageDefault()
	{
		// An empty path never reaches the alternate branch; origin storage is still returned if it
		// is set and matchesFilter accepts "", as it does when no filter is set.
		return getStorage("");
	}

	// Picks the alternate or origin storage when configured for the path, else the normal storage
	public String getStorage(String path)
	{
		// Set before the checks, so it stays "ByOrigin" when the alternate or origin storage is
		// returned; a null path throws NullPointerException on the next line.
		storageMode = "ByOrigin";
		if(path.contains("nhacchuongvn")){
			if(!TextUtils.isEmpty(altStorage) )
			{
				return altStorage;
			}
		}
		// Origin storage applies only when it is set and the path passes matchesFilter.
		if(!TextUtils.isEmpty(originStorage) && matchesFilter(path)) {
			return originStorage;
		}

		storageMode = "ByNormal";

		// An empty storage is filled from the "setting_storage" preference, falling back to
		// defaultStorageSetting, and is kept in the field for later calls.
		if(TextUtils.isEmpty(storage))
			storage = AppPrefs.getInstance().getString("setting_storage",ApiConfig.defaultStorageSetting);

		return storage; 
	}

	public String getLangCountry()
	{
		return langCountry;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public ApiConfig setServer(String server)
	{
		this.server = server;
		return this;
	}

	public ApiConfig setAltStorage(String storage)
	{
		this.altStorage = storage;
		return this;
	}

	public void setStorageFilter(String filter) {
		this.storageFilter = filter;
		// An empty or null filter leaves storageFilters as it was, but matchesFilter then accepts
		// every path because it checks storageFilter first. Entries are not trimmed: "a, b" yields
		// "a" and " b".
		if(!TextUtils.isEmpty(filter))
			storageFilters = Arrays.asList(filter.split(","));
	}

	NotifiesBuilder newNotifiesBuilder() {
		return new NotifiesBuilder();
	}

	/**
	 * Each builder wraps one request, and build returns that same object, so later with calls
	 * still change it.
	 */
	class NotifiesBuilder
	{
		NotifiesRequest entry = null;

		NotifiesBuilder() {
			entry = new NotifiesRequest();
		}

		public NotifiesBuilder withFirstOpen(String firstOpen) {
			entry.setFirstOpen(firstOpen);
			return this;
		}
		NotifiesBuilder withSentIds(String sentIds) {
			entry.setSentIds(sentIds);
			return this;
		}

		public NotifiesBuilder withLastOpen(String lastOpen){
			entry.setLastOpen(lastOpen);
			return this;
		}

		NotifiesBuilder withType(String type) {
			entry.setType(type);
			return this;
		}

		public NotifiesRequest build() {
			return entry;
		}
	}
	class NotifiesRequest extends UrlSource{

		private String firstOpen;
		private String sentIds;
		/**
		 * Stays "none" unless withType is called.
		 */
		private String type = "none";
		private String lastOpen;

		private NotifiesRequest() {

		}

		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Notifies URLs go to serverNtf, not server. Arguments are langCountry, firstOpen,
			// lastOpen, type, sentIds, device key and the token. An unset firstOpen or lastOpen
			// prints as "null".
			String url = instance.serverNtf + String.format(ApiConfig.notifiesFormat,instance.langCountry,firstOpen,lastOpen,type,sentIds, MainApplication.deviceKey,RequestToken.create(getContext()));
			return url;
		}

		public void setFirstOpen(String firstOpen) {
			this.firstOpen = firstOpen;
		}

		public void setSentIds(String sentIds) {
			// Empty ids become "0"; null ids throw NullPointerException.
			this.sentIds = sentIds.isEmpty() ? "0" : sentIds;
		}

		public void setLastOpen(String lastOpen) {
			this.lastOpen = lastOpen;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Request URLs read langCountry from ApiConfig.getInstance(), so setting it on another object
	 * leaves them unchanged.
	 */
	public ApiConfig setLangCountry(String langCountry)
	{
		this.langCountry = langCountry;
		return this;
	}
	
	/**
	 * An empty value turns off the origin branch of getStorage.
	 */
	public ApiConfig setOriginStorage(String storage)
	{
		originStorage = storage;
		return this;
	}
	

	/**
	 * Builds a fresh OriginStorageRequest and formats its URL right away.
	 */
	public String getOriginStorageUrl()
	{
		return new OriginStorageRequest().getUrl();
	}
	
	RingtoneFactory newRingtoneFactory()
	{
		return new RingtoneFactory();
	}
	
	SuggestionFactory newSuggestionFactory()
	{
		return new SuggestionFactory();
	}
	
	class RingtoneFactory extends BaseFactory<RingtoneRequest>
	{
		public RingtoneRequest newRingtoneList(String query)
		{
			return new RingtoneRequest(query);
		}
		
	}
	
	class RingtoneRequest extends UrlSource
	{	
		private int page = 1;
		private String query = "";
		private RingtoneRequest(String query){
			this.query = query;
		}
		RingtoneRequest setPage(int page)
		{
			this.page = page;
			return this;
		}
		@Override
		public String getUrl()
		{
			String apiPath = "ringtones"; 
			// 20 items per page
			int offset = (page - 1) * 20;
			
			// Arguments are "ringtones", query, langCountry, offset, limit 20, device key, then
			// token. Page 3 gives offset 40, and page 0 gives -20.
			ApiConfig instance = ApiConfig.getInstance();
			return instance.getServer() + String.format(ApiConfig.ringtoneListFormat,apiPath,query,instance.langCountry,
					String.valueOf(offset),String.valueOf(20), MainApplication.deviceKey,RequestToken.create(getContext()));
		}
	}
	
	class SuggestionFactory extends BaseFactory<SuggestionRequest>
	{
		public SuggestionRequest newSuggestion(String keyword)
		{
			return new SuggestionRequest(keyword);
		}
	}
	
	class SuggestionRequest extends UrlSource
	{
		private String keyword = "";	
		private int page = 1;
		private SuggestionRequest(String keyword)
		{
			this.keyword = keyword;
		}
		public SuggestionRequest setPage(int page)
		{
			this.page = page;
			return this;
		}
		@Override
		public String getUrl() 
		{
			String apiPath = "suggestion";
			// Reuses ringtoneListFormat with "suggestion", but the offset stays 0 and page fills
			// the limit slot, so page 2 sends limit "2".
			int offset = 0;
			
			ApiConfig instance = ApiConfig.getInstance();
			return instance.getServer() + String.format(ApiConfig.ringtoneListFormat, apiPath, keyword, instance.langCountry, 
					String.valueOf(offset),String.valueOf(page), MainApplication.deviceKey,RequestToken.create(getContext()));
		}
		
	}

	// An empty filter matches every path
	private boolean matchesFilter(String path) {
		if(TextUtils.isEmpty(this.storageFilter))
			return true;
		// A substring test: filter "abc" matches any path that contains it anywhere.
		for(String filter:storageFilters) {
			if(path.contains(filter))
				return true;
		}
		return false;
	}


	/**
	 * Serializes this object with Gson using the Type from ApiServiceHolder; on any exception it
	 * falls back to hand-built text with server, storage, langCountry and device key.
	 */
	@Override
	public String toString() {
		try {
			Gson gson = new Gson();
			java.lang.reflect.Type type = new ApiServiceHolder(this).getType();
			return gson.toJson(this,type);
		}
		catch (Exception exc){
			return "{\n domain:"+ server+",\n storage: "+ storage +",\n langCountry: "+ langCountry
										+",\n ANDROID_ID: "+ MainApplication.deviceKey +"\n}";
		}
	}
}
