package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

public class ItemDayCount extends APIObject {
	@SerializedName("timestamp") // this is unix time in seconds
	public long timestamp;

	@SerializedName("count")
	public int count;

	private Date mLocalDate = null;

	/**
	 * The result is cached after the first call, so a later change of default timezone is not
	 * picked up. getRawOffset leaves daylight saving out of the shift.
	 */
	public Date getDate() {
		if (mLocalDate != null) {
			return mLocalDate;
		} else {
			// the date from the server represents the start of the given day in UTC time
			// to convert it to an actual date,
			// we need to convert it to represent the start of the day in the user's timezone
			final long millisecondsPerSecond = 1000;
			mLocalDate = new Date(timestamp * millisecondsPerSecond - TimeZone.getDefault().getRawOffset());
			mLocalDate = DateTimeUtils.trimDate(mLocalDate);
			return mLocalDate;
		}
	}

	@Override
	protected String id() {
		return null;
	}
}
