/*
 * Gson model for a notification record: ids, target OS, app id, start and end times, description,
 * countries, name and creation time. getFlType gives the Type for deserializing one record, and
 * toString prints every field.
 */
package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Notify {

	public static Type getFlType()
	{
		return new TypeToken<Notify>(){}.getType();
	}
	/**
	 * The times are boxed Long values, so keys missing from the JSON stay null and toString prints
	 * them as "null".
	 */
	private String id;
	/**
	 * The field is named OS, so by default Gson matches the JSON key "OS" in capitals.
	 */
	private String OS;
	private String appId;
	private Long start;
	private Long end;
	private String description;
	private String countries;
	private String objectId;
	private String name;
	private Long createdDate;

	public String getAppId() {
		return appId;
	}


	public String getCountries() {
		return countries;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public String getDescription() {
		return description;
	}

	public Long getEnd() {
		return end;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOS() {
		return OS;
	}

	public String getObjectId() {
		return objectId;
	}

	public Long getStart() {
		return start;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}


	public void setCountries(String countries) {
		this.countries = countries;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOS(String OS) {
		this.OS = OS;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	@Override
	public String toString()
	{
		// The arguments follow the placeholder order, which differs from the field order; any null
		// prints as "null".
		return String.format("Notify [id = %s, appId = %s, start = %s, description = %s, "
						+ "objectId = %s, name = %s, OS = %s, countries = %s, createdDate = %s," +
						" end = %s]", id, appId, start, description, objectId, name, OS, countries,
				createdDate, end);
	}

}
