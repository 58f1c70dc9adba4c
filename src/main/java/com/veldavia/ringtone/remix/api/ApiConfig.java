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

/**
 * Singleton holding the API server, notification server and storage roots, plus the
 * language/country tag that every URL built here is formatted with. The static formats start
 * empty, and String.format on an empty format returns an empty string, so an unset format yields
 * just the server prefix.
 */
public class ApiConfig implements Serializable
{

	private static volatile ApiConfig instance;
	public static String formatT = "";
	public static String formatS = "";
	public static String formatU = "";
	public static String formatV = "";
	private Context appContext;
	String langCountry = "en_OT";
	public static String languageFormat = "";
	public static String contentFormat = "";
	public static String requestFormat = "";
	public static String nhacFormat = "";
	public static String searchFormat = "";
	public static String settingsFormat = "";
	public static String defaultServer = "";
	public static String defaultServerNtf = "";
	public static String defaultStorage = "";
	public static String defaultDomain = "";
	public static String defaultStorageSetting = "";
	public static String defaultRegion = "";
	public static String defaultCountry = "";
	public static String ringtoneListFormat = "";
	public static String ringtoneDetailFormat = "";
	public static String storageNameFormat = "";
	public static String suggestionFormat = "";
	public static String suggestionListFormat = "";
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
	private String storageMode = "";
	private List<String> storageFilters = new ArrayList<>();


	/**
	 * langCountry is lang + "_" + country, so "en" and "US" give "en_US". A null lang or country
	 * is concatenated as the text "null". "/ringstorage/" is appended only if the storage root
	 * lacks it; a coordinator gets the country first, so "root/" and "US" give
	 * "root/US/ringstorage/".
	 */
	private ApiConfig(CommonInfo commonInfo, String lang, String country)
	{
		server = commonInfo.getServer();
		serverNtf = commonInfo.getServerNtf();
		langCountry = lang+"_"+country;
		String storageTem ;
		storageTem = commonInfo.getStorage();
		// Append the storage folder (per country for coordinators) unless the path already has it
		if(storageTem.indexOf("/ringstorage/") < 0) {
			if(commonInfo.isCoordinator()) {
				storageTem = storageTem + country + "/ringstorage/";
			} else{
				storageTem = storageTem + "/ringstorage/";
			}
		}
		storage = storageTem;
		appContext = MainApplication.getInstance();
	}

	/**
	 * Builds the instance lazily from saved prefs and the device locale on first use.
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
	
	/**
	 * Replaces the shared instance unconditionally. Requests read server and langCountry through
	 * getInstance inside getUrl, so a later create also changes the URLs of requests made before
	 * it.
	 */
	public static ApiConfig create(CommonInfo commonInfo,String lang,String Country)
	{
		instance = new ApiConfig(commonInfo,lang,Country);
		return instance;
	}

	/**
	 * The language comes from the device locale but the country from saved prefs, so the two can
	 * disagree.
	 */
	private static void initInstance() 
	{
		AppPrefs appPrefs = AppPrefs.getInstance();
		CommonInfo commonInfo = CommonInfo.newCommonInfo(appPrefs);
		String lang = Locale.getDefault().getLanguage();
		String country = appPrefs.getCountry();
		create(commonInfo,lang, country);
	}
	
	public UrlSource newDetailRequest(String id) 
	{
		return new ServerUrlRequest(this,searchFormat,id);
	}

	public RequestFactory newListFactory()
	{
		return new RequestFactory();
	}

	public ModelRequestCall newModelRequest(ModelRequest params) {
		return new ModelRequestCall(params);
	}

	/**
	 * Falls back to the application instance if no context is held; any exception there leaves
	 * null, which is returned.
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

	public UrlSource newContentRequest(String param) {
		return new ContentRequest(param);
	}



	public class ContentRequest extends UrlSource
	{
		private String param = "";
		public ContentRequest(String param)
		{
			this.param = param;
		}

		@Override
		public String getUrl() {
			ApiConfig local = ApiConfig.getInstance();
			// contentFormat must take its arguments in this order: param, langCountry, device key,
			// then the value from getContext.
			return  local.server + String.format(ApiConfig.contentFormat,param, local.langCountry, MainApplication.deviceKey,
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
			// The ModelRequest getters return URI-encoded text, so spaces and reserved characters
			// in user input arrive encoded.
			return  local.getServer() + String.format(ApiConfig.requestFormat,params.getRequestType(),params.getTitle(),params.getSigler(),
					params.getEmail(),local.langCountry,MainApplication.deviceKey,
					RequestToken.create(getContext()));
		}
	}

	private abstract class BaseFactory<K extends UrlSource>
	{
		
	}

	public class RequestFactory extends BaseFactory<StorageRequest>
	{
		public StorageRequest newRequest(String name)
		{
			StorageRequest request = new StorageRequest();
			request = request.withName(name);
			return request;
		}

		public StorageRequest newRequestForPath(String path)
		{
			StorageRequest request = new StorageRequest(path);
			return request;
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
			// A non-empty path wins and is appended to the storage root chosen for that path.
			// Otherwise a non-empty name builds a server URL. With neither, null is returned and
			// callers must handle it.
			if(path != null && ! path.isEmpty()) {
				return getStorage(path) + path;
			} else if(nameArg!= null && ! nameArg.isEmpty()){
				ApiConfig local = ApiConfig.getInstance();
				return local.getServer() + String.format(ApiConfig.storageNameFormat,nameArg, local.langCountry, MainApplication.deviceKey,
						RequestToken.create(getContext()));
			} else{
				return null;
			}
		}
	}

	UrlSource newRingtoneRequest()
	{
		return new TemplateRequest(ringtoneDetailFormat);
	}

	UrlSource newSuggestionRequest()
	{
		return new TemplateRequest((suggestionFormat));
	}

	public UrlSource newNhacRequest() {
		return new TemplateRequest(nhacFormat);
	}
	UrlSource newSuggestionListRequest()
	{
		return new TemplateRequest((suggestionListFormat));
	}
	
	private class LanguageRequest extends UrlSource
	{
		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Unlike the other requests, this URL gets no server prefix, so languageFormat alone
			// must hold the full address.
			String languageUrl = String.format(ApiConfig.languageFormat, instance.langCountry,
					RequestToken.create(getContext()));
			return languageUrl;
		}
	}

	class TemplateRequest extends UrlSource
	{
		String format;
		
		TemplateRequest(String format)
		{
			this.format = format;
		}
		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Template formats take langCountry, device key and the context value, in that order.
			String languageUrl = instance.getServer() + String.format(format, instance.langCountry,MainApplication.deviceKey,
					RequestToken.create(getContext()));
			return languageUrl;
		}
	}
	
	public String getStorageDefault()
	{
		return getStorage("");
	}

	// Picks the alternate or origin storage when configured for the path, else the normal storage
	public String getStorage(String path)
	{
		// storageMode records which branch picked the root; it is set before each return.
		storageMode = "ByOrigin";
		// Paths containing "nhacchuongvn" use altStorage when it is set and skip the origin check;
		// if altStorage is empty they fall through.
		if(path.contains("nhacchuongvn")){
			if(!TextUtils.isEmpty(altStorage) )
			{
				return altStorage;
			}
		}
		// originStorage is used only when it is set and the path matches a filter; an empty filter
		// matches every path.
		if(!TextUtils.isEmpty(originStorage) && matchesFilter(path)) {
			return originStorage;
		}

		storageMode = "ByNormal";

		// An empty storage is refilled from the "setting_storage" pref and kept in the field, so
		// later pref changes are not read again.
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
	
	public ApiConfig setServer(String param)
	{
		server = param;
		return this;
	}

	public ApiConfig setAltStorage(String storage)
	{
		this.altStorage = storage;
		return this;
	}

	/**
	 * Filters are comma-separated substrings: "a,b" matches any path containing "a" or "b". Spaces
	 * are kept, so "a, b" yields " b". An empty filter leaves the old list in place, but
	 * matchesFilter ignores the list while storageFilter is empty.
	 */
	public void setStorageFilter(String filter) {
		this.storageFilter = filter;
		if(!TextUtils.isEmpty(filter))
			storageFilters = Arrays.asList(filter.split(","));
	}

	SettingsBuilder newSettingsBuilder() {
		return new SettingsBuilder();
	}

	class SettingsBuilder
	{
		SettingRequest entry = null;

		SettingsBuilder() {
			entry = new SettingRequest();
		}

		public SettingsBuilder withSort(String sort) {
			entry.setSort(sort);
			return this;
		}
		SettingsBuilder withPage(String page) {
			entry.setPage(page);
			return this;
		}

		public SettingsBuilder withCategory(String category){
			entry.setCategory(category);
			return this;
		}

		SettingsBuilder withOrder(String order) {
			entry.setOrder(order);
			return this;
		}

		public SettingRequest build() {
			return entry;
		}
	}
	class SettingRequest extends UrlSource{

		private String sort;
		private String page;
		/**
		 * Stays "none" unless withOrder is called.
		 */
		private String order = "none";
		private String category;

		private SettingRequest() {

		}

		@Override
		public String getUrl()
		{
			ApiConfig instance = ApiConfig.getInstance();
			// Settings URLs go to serverNtf, not server. Arguments are langCountry, sort,
			// category, order, page, device key and the context value. An unset sort or category
			// prints as "null".
			String url = instance.serverNtf + String.format(ApiConfig.settingsFormat,instance.langCountry,sort,category,order,page, MainApplication.deviceKey,RequestToken.create(getContext()));
			return url;
		}

		public void setSort(String param) {
			sort = param;
		}

		public void setPage(String param) {
			// An empty page becomes "0"; a null page throws NullPointerException.
			page = param.isEmpty() ? "0" : param;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public void setOrder(String order) {
			this.order = order;
		}
	}

	public ApiConfig setLangCountry(String lang)
	{
		langCountry = lang;
		return this;
	}
	
	public ApiConfig setOriginStorage(String storage)
	{
		originStorage = storage;
		return this;
	}
	

	public String getLanguageUrl()
	{
		LanguageRequest s = new LanguageRequest();
		return s.getUrl();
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
		public RingtoneRequest newRingtoneList(String param)
		{
			return new RingtoneRequest(param);
		}
		
	}
	
	class RingtoneRequest extends UrlSource
	{	
		private int page = 1;
		private String text = "";
		private RingtoneRequest(String t){
			text = t;
		}
		RingtoneRequest setPage(int p)
		{
			page = p;
			return this;
		}
		@Override
		public String getUrl()
		{
			String apiPth = "ringtones"; 
			// 20 items per page
			int nextPage = (page - 1) * 20;
			
			ApiConfig instance = ApiConfig.getInstance();
			String req = instance.getServer() + String.format(ApiConfig.ringtoneListFormat,apiPth,text,instance.langCountry,
					String.valueOf(nextPage),String.valueOf(20), MainApplication.deviceKey,RequestToken.create(getContext()));
			return req;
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
		private SuggestionRequest(String k)
		{
			keyword = k;
		}
		public SuggestionRequest setPage(int p)
		{
			page = p;
			return this;
		}
		@Override
		public String getUrl() 
		{
			String apiPth = "suggestion";
			int nextPage = 0;
			
			ApiConfig instance = ApiConfig.getInstance();
			// Reuses ringtoneListFormat under the path "suggestion" with an offset of always 0.
			// page goes where the ringtone list passes its count, so page 5 asks for 5 items.
			String req = instance.getServer() + String.format(ApiConfig.ringtoneListFormat, apiPth, keyword, instance.langCountry, 
					String.valueOf(nextPage),String.valueOf(page), MainApplication.deviceKey,RequestToken.create(getContext()));
			return req;
		}
		
	}

	// An empty filter matches every path
	private boolean matchesFilter(String path) {
		if(TextUtils.isEmpty(this.storageFilter))
			return true;
		for(String i:storageFilters) {
			if(path.contains(i))
				return true;
		}
		return false;
	}


	/**
	 * If serialization throws, falls back to hand-built text with server, storage, langCountry and
	 * device key.
	 */
	@Override
	public String toString() {
		try {
			Gson son = new Gson();
			java.lang.reflect.Type type = new ApiServiceHolder(this).getType();
			return son.toJson(this,type);
		}
		catch (Exception exc){
			return "{\n domain:"+ server+",\n storage: "+ storage +",\n langCountry: "+ langCountry
										+",\n ANDROID_ID: "+ MainApplication.deviceKey +"\n}";
		}
	}
}
