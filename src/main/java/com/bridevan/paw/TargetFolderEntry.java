package com.bridevan.paw;

public class TargetFolderEntry 
{
	public int index;
	public String serialized;
	public String code;
	public AppSettings.ConnectBy connectionMode;	
	public String stationId;
	public String stationIp;
	public String stationHost;
	public String displayName;
	public String rawDetail;
	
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
		connectionMode = AppSettings.ConnectBy.BY_STATION_IP;
		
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
			String[] split = serialized.split("");
			index = Integer.valueOf(split[0]);
			code = split[1];
			connectionMode = AppSettings.ConnectBy.fromValue(Integer.valueOf(split[2]));
			if (connectionMode == AppSettings.ConnectBy.BY_STATION_ID)
			{
				stationId = split[3];
				rawDetail = split[4];
				displayName = AppSettings.decodeText(rawDetail, "");
			}
			else
			if (connectionMode == AppSettings.ConnectBy.BY_STATION_IP)
			{
				stationIp = split[3];
				stationHost = split[4];
				rawDetail = split[5];
				displayName = AppSettings.decodeText(rawDetail, "");
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public String serialize()
	{
		if (code.equals(""))
			code = "" + String.valueOf(index + 1);
		
		if (connectionMode == AppSettings.ConnectBy.BY_STATION_ID)
			serialized = index + "" + code + "" + connectionMode.getValue() + "" + stationId + "" + AppSettings.encodeText(displayName, "", 0);
		else
		if (connectionMode == AppSettings.ConnectBy.BY_STATION_IP)
			serialized = index + "" + code + "" + connectionMode.getValue() + "" + stationIp + "" + stationHost + "" + AppSettings.encodeText(displayName, "", 0);
		else
			serialized = index + "" + code + "" + connectionMode.getValue();
		
		return serialized;
	}
}
