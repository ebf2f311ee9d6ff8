package com.bridevan.paw;

public class ConnProfile
{
    public String szProfileName ;
    public int iId = -1;
    public String szConnProfileString;
    public Settings.EStationConnectionMethod eStationConnectMethod;
    public String szStationId;
    public String szStationIp;
    public String szPort;
    public String szPwd ;
    public String szEncPwd ;
    public ConnProfile (int iId, String szConnProfileString)
    {
        this.szConnProfileString = "";
        szProfileName = "";
        eStationConnectMethod = Settings.EStationConnectionMethod.BY_STATION_ID;
        szStationId = "";
        szStationIp = "";
        szPort = "";
        szPwd = "";
        szEncPwd = "";

        this.iId = iId;
        szProfileName = this.iId + 1 + "";

        if (!szConnProfileString.isEmpty())
        {
            this.szConnProfileString = szConnProfileString;
            // Parse the profile raw data
            ParseProfile();
        }
    }

    public String BuildProfileString ()
    {
        if (szProfileName.equals(""))
        {
            szProfileName = iId + 1 + "";
        }

        if (eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
        {
            szConnProfileString = iId + "\037" + szProfileName + "\037" + eStationConnectMethod.getCode() + "\037" +
                                  szStationId + "\037" + Settings.EncodeText(szPwd, "", 0);
        }
        else if (eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
        {
            szConnProfileString = iId + "\037" + szProfileName + "\037" + eStationConnectMethod.getCode() + "\037" +
                                  szStationIp + "\037" + szPort + "\037" + Settings.EncodeText(szPwd, "", 0);
        }
        else
        {
            szConnProfileString = iId + "\037" + szProfileName + "\037" + eStationConnectMethod.getCode();
        }

        return szConnProfileString;
    }

    /* Profile id, profile name, connection method,
        station id (or station IP and port), encoded password.
    */
    private void ParseProfile ()
    {
        try
        {
            String szaItem[] = szConnProfileString.split ("\037");

            iId = Integer.valueOf (szaItem[0]);
            szProfileName = szaItem[1];
            eStationConnectMethod = Settings.EStationConnectionMethod.fromInt (Integer.valueOf (szaItem[2]));

            if (eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
            {
                szStationId = szaItem[3];
                szEncPwd = szaItem[4];
                szPwd = Settings.DecodeEncText(szEncPwd, "");
            }
            else if (eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
            {
                szStationIp = szaItem[3];
                szPort = szaItem[4];
                szEncPwd = szaItem[5];
                szPwd = Settings.DecodeEncText(szEncPwd, "");
            }
        }
        catch(Exception ex)
        {

        }
    }
}
