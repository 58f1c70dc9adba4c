/*
 * Generic response wrapper with a message, a status and a list of items of type T. getType maps a
 * known item class to a fully parameterized Gson Type, because T is erased at runtime; an
 * unrecognized class gets a wildcard element type. getData never returns null: a missing list
 * becomes a new empty list that is not stored, so adding to it changes nothing.
 */
package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectJson<T>
{
	public static Type getType(Class<?> clazz)
	{
		Type type;
		if(clazz == Ringtone.class)
			type = new TypeToken<ObjectJson<Ringtone>>(){}.getType();
		else if(clazz== Settings.class)
			type = new TypeToken<ObjectJson<Settings>>(){}.getType();
		else if(clazz ==  Notify.class)
			type = new TypeToken<ObjectJson<Notify>>(){}.getType();
		else if(clazz == ModelMoreApp.class)
			type = new TypeToken<ObjectJson<ModelMoreApp>>(){}.getType();
		else if(clazz == JsonSetting.class)
			type = new TypeToken<ObjectJson<JsonSetting>>(){}.getType();
		else type = new TypeToken<ObjectJson<?>>(){}.getType();

		return type;
	}

	private String message;
	private String status;
	private List<T> data;
	
	public List<T> getData()
	{
		if(data == null) {
			return new ArrayList<T>();
		}
		return data;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public void setData(List<T> data)
	{
		this.data = data;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
}
