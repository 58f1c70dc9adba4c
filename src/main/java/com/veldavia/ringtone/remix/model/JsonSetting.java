/*
 * Gson target for a settings document that pairs one CommonInfo with a list of Settings, with
 * getType supplying the Type used to deserialize it.
 */
package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting 
{
	public static Type getType()
	{
		return new TypeToken<JsonSetting>(){}.getType();
	}
	
	private CommonInfo  commonInfo;
	/**
	 * By default Gson matches field names, so this reads the JSON key "ServerInfo" with a capital
	 * S.
	 */
	private List<Settings> ServerInfo;
	
	public CommonInfo getCommonInfo()
	{
		return commonInfo;
	}
	
	public List<Settings> getServerInfo()
	{
		return ServerInfo;
	}
	
	public void setCommonInfo(CommonInfo info)
	{
		this.commonInfo = info;
	}
	
	public void setServerInfo(List<Settings> jsonServerInfo)
	{
		this.ServerInfo = jsonServerInfo;
	}
}
