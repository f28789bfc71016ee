/*
 * Parcelable holder for one calendar's name, id, color, drn and included flag, so it can be passed
 * in intents and bundles.
 */
package com.cyvivo.gwlite;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarObject implements Parcelable   {
	public String name;
	public String id;
	public String color;
	public String drn;
	public boolean included;

	public static final Parcelable.Creator<CalendarObject> CREATOR = new Parcelable.Creator<CalendarObject>() {
		public CalendarObject createFromParcel(Parcel in) {
			return new CalendarObject(in);
		}

		public CalendarObject[] newArray(int size) {
			return new CalendarObject[size];
		}
	};

	public CalendarObject() {
		// assume everything is null or false
	}

	/**
	 * Fields are read in the order writeToParcel writes them: name, id, drn, color, then the flag.
	 * Note that drn comes before color.
	 */
	CalendarObject(Parcel in) {
		// reading back the parcel needs to be the same order as writing
		GPLog.d("CalendarObject", "create calendar object from parcel");

		name = in.readString();
		id = in.readString();
		drn = in.readString();
		color = in.readString();
		// The flag travels as a one-element boolean array. readBooleanArray needs an array of the
		// same length as the one written.
		boolean[] temp = new boolean[1];
		in.readBooleanArray(temp);
		included = temp[0];

	}

	public void writeToParcel(Parcel out, int flags) {
		// write in the same order as reading from parcel
		out.writeString(name);
		out.writeString(id);
		out.writeString(drn);
		out.writeString(color);
		out.writeBooleanArray(new boolean[]{ included });
	}

	/**
	 * 0 means the contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

}
