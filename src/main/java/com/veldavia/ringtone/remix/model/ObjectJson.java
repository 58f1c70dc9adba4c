package com.veldavia.ringtone.remix.model;

import b.b.c.c.a_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Response envelope holding a message, a status and a list of T.
 */
public class ObjectJson<T>
{
	/**
	 * Returns the typed envelope only for the five listed classes. Any other class gets the
	 * wildcard type, so its items are not read as that class.
	 */
	public static Type getType(Class<?> clazz)
	{
		Type type;
		if(clazz == Ringtone.class)
			type = new a_2<ObjectJson<Ringtone>>(){}.getType();
		else if(clazz== Settings.class)
			type = new a_2<ObjectJson<Settings>>(){}.getType();
		else if(clazz ==  Notify.class)
			type = new a_2<ObjectJson<Notify>>(){}.getType();
		else if(clazz == ModelMoreApp.class)
			type = new a_2<ObjectJson<ModelMoreApp>>(){}.getType();
		else if(clazz == JsonSetting.class)
			type = new a_2<ObjectJson<JsonSetting>>(){}.getType();
		else type = new a_2<ObjectJson<?>>(){}.getType();

		return type;
	}

	private String message;
	private String status;
	private List<T> data;
	
	public List<T> getData()
	{
		// Never returns null. A missing list yields a new empty list that is not stored, so
		// anything added to it is lost.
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
