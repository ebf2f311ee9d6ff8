/*
 * Stores one target folder record and converts it to and from a single string whose fields are
 * joined by the \037 character. The constructor parses any non-empty string it is given. serialize
 * rebuilds the string from the current fields, and the layout it writes depends on connectionMode.
 */
package com.bridevan.paw;

public class TargetFolderEntry 
{
	public int index;
	public String serialized;
	public String code;
	public Settings.EStationConnectionMethod connectionMode;	
	public String stationId;
	public String stationIp;
	public String stationHost;
	public String displayName;
	public String rawDetail;
	
	/**
	 * Every field is reset first, so a missing or short string leaves defaults in place. code
	 * defaults to the one-based index, so idx 0 gives "1"; an index parsed from the string
	 * replaces idx.
	 */
	public TargetFolderEntry(int idx, String txt)
	{
		index = -1;
		serialized = "";
		code = "";
		stationId = "";
		stationIp = "";
		stationHost = "";
		displayName = "";
		rawDetail = "";
		connectionMode = Settings.EStationConnectionMethod.BY_STATION_IP;
		
		index = idx;
		code = "" + String.valueOf(index + 1);
		if (!txt.isEmpty())
		{
			serialized = txt;
			parseSerialized();
		}
	}
	
	private void parseSerialized()
	{
		try
		{
			// Field order is index, code and connection mode. Station-ID mode then has the ID and
			// the encoded name (5 fields); station-IP mode has the IP, host and encoded name (6
			// fields). A short or malformed string ends in the empty catch and keeps whatever was
			// parsed before the failure.
			String[] split = serialized.split("\037");
			index = Integer.valueOf(split[0]);
			code = split[1];
			connectionMode = Settings.EStationConnectionMethod.fromInt(Integer.valueOf(split[2]));
			if (connectionMode == Settings.EStationConnectionMethod.BY_STATION_ID)
			{
				stationId = split[3];
				rawDetail = split[4];
				displayName = Settings.DecodeEncText(rawDetail, "");
			}
			else
			if (connectionMode == Settings.EStationConnectionMethod.BY_STATION_IP)
			{
				stationIp = split[3];
				stationHost = split[4];
				rawDetail = split[5];
				displayName = Settings.DecodeEncText(rawDetail, "");
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public String serialize()
	{
		// Uses the same one-based default as the constructor. Any mode other than the two station
		// modes writes only the first three fields.
		if (code.equals(""))
			code = "" + String.valueOf(index + 1);
		
		if (connectionMode == Settings.EStationConnectionMethod.BY_STATION_ID)
			serialized = index + "\037" + code + "\037" + connectionMode.getCode() + "\037" + stationId + "\037" + Settings.EncodeText(displayName, "", 0);
		else
		if (connectionMode == Settings.EStationConnectionMethod.BY_STATION_IP)
			serialized = index + "\037" + code + "\037" + connectionMode.getCode() + "\037" + stationIp + "\037" + stationHost + "\037" + Settings.EncodeText(displayName, "", 0);
		else
			serialized = index + "\037" + code + "\037" + connectionMode.getCode();
		
		return serialized;
	}
}
