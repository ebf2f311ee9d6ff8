/*
 * Keeps an ordered list of server ip/port pairs, filled either from an encoded string or from one
 * ip and port given directly. ParseServerInfo hex-decodes and key-XORs the string through
 * DecodeEncText, splits it into "_"-separated "ip:port" entries and appends them to the shared
 * list. RelocateLastGoodIp moves a known-good server to index 0, so anyone walking the list from
 * the start tries it first. EncText reverses DecodeEncText when both use the same key.
 */
package com.bridevan.paw;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class PawServerInfo {
    public class PawServer
    {
        public String	m_szIp	= "";
        public int m_iPort	= 0;
    }
    /**
     * XOR key used by EncText and by ParseServerInfo's decode; text only round-trips when both
     * sides use the same key.
     */
    private static final String ENCODE_KEY2 = "YOUR_ENCODE_KEY";
    private final Charset US_ASCII = Charset.forName("US-ASCII");

    public ArrayList<PawServer> alServerList = new ArrayList<>();

    public void ParseServerInfo(String szServerInfo)
    {
        // "0" means no servers and leaves the list untouched; results are appended, so repeated
        // calls pile up entries unless ClearServerList runs first.
        if( !szServerInfo.equals("0") )
        {
            String szServerInfo_Decoded = DecodeEncText(szServerInfo, ENCODE_KEY2);
            String	szServer[] = szServerInfo_Decoded.split("_");
			
			for( int iIdx = 0; iIdx < szServer.length; iIdx++ )
			{
				// Each entry must be "ip:port"; a missing or non-numeric port throws from the
				// array access or from parseInt.
				String[] pTemp = szServer[iIdx].split(":");

				// add info to list
                PawServer oServer = new PawServer();
                oServer.m_szIp		= new String(pTemp[0]);
                oServer.m_iPort	= Integer.parseInt(pTemp[1]);
                alServerList.add(oServer);
			}
        }
    }

    public void SetServerInfoDirect(String szIp, String szPort)
    {
        PawServer oServer = new PawServer();
        oServer.m_szIp		= new String(szIp);
        oServer.m_iPort	= Integer.parseInt(szPort);

        alServerList.clear();
        alServerList.add(oServer);
    }

    /**
     * Returns the server's former index, or -1 when no entry has that ip or an exception occurs;
     * only the first match moves. Example: [A,B,C] with C good becomes [C,A,B] and returns 2,
     * while a match already at index 0 returns 0 and nothing moves.
     */
    public int RelocateLastGoodIp(String szLastGoodIp)
    {
        try
        {
            for(int i = 0; i < alServerList.size(); i++)
            {
                String m_szIp		= alServerList.get(i).m_szIp;
                int m_iPort	        = alServerList.get(i).m_iPort;

                if(m_szIp.equals(szLastGoodIp))
                {
                    if(i > 0)
                    {
                        alServerList.remove(i);
                        PawServer oServer = new PawServer();
                        oServer.m_szIp		= new String(m_szIp);
                        oServer.m_iPort	= m_iPort;
                        alServerList.add(0, oServer);
                    }
                    return i;
                }
            }
        }
        catch (Exception e) {
            return -1;
        }
        return -1;
    }

    public void ClearServerList()
    {
        alServerList.clear();
    }

    public int ServerInfoCount()
    {
        return alServerList.size();
    }

    /**
     * Reads two hex digits per byte, ignoring an odd trailing digit, then XORs each byte with the
     * key walked backwards and cycled: with a 3-char key, bytes 1 to 6 use key positions
     * 3,2,1,3,2,1. The bytes become a String in the platform default charset.
     */
    public String DecodeEncText(String szEncString, String szSubKey)
    {
        byte[]	bEncText	= new byte[szEncString.length()/2];
        int	iEncTxtIdx	= 0;

        for( iEncTxtIdx = 0; iEncTxtIdx < bEncText.length; ++iEncTxtIdx ) {
            bEncText[iEncTxtIdx] = (byte)(Integer.parseInt(szEncString.substring(iEncTxtIdx * 2, iEncTxtIdx * 2 + 2),16) & 0xFF);
        }

        int iKeyIdx = 0;
        for( iEncTxtIdx = 1; iEncTxtIdx <= szEncString.length()/2; ++iEncTxtIdx )
        {
            // Because iKeyIdx starts at 0, the first decrement drops below 1 and the first byte
            // pairs with the key's last character.
            if( --iKeyIdx < 1 )
            {
                iKeyIdx = szSubKey.length();
            }

            int iEntTxtIdxTemp = bEncText[iEncTxtIdx-1] & 0xFF;
            int iEntTxtIdxTemp2 = szSubKey.charAt(iKeyIdx - 1);

            bEncText[iEncTxtIdx - 1] = (byte)(iEntTxtIdxTemp ^ iEntTxtIdxTemp2);
        }

        String szDecodedString = new String(bEncText);

        return szDecodedString;
    }

    /**
     * Mirrors DecodeEncText with the same reverse, cycling key walk, taking the plain text as
     * US-ASCII bytes and writing each result byte as hex.
     */
    public String EncText(String szPlainText)
    {
        String szEncText = "";

        byte[] bEncText = szPlainText.getBytes(US_ASCII);

        int	iEncTxtIdx	= 0;
        int iKeyIdx = 0;

        for( iEncTxtIdx = 1; iEncTxtIdx <= szPlainText.length(); ++iEncTxtIdx )
        {
            if( --iKeyIdx < 1 )
            {
                iKeyIdx = (ENCODE_KEY2).length();
            }
            int iPlainTextIdx = bEncText[iEncTxtIdx-1] & 0xFF;
            int iKeyIdxInfo = ENCODE_KEY2.charAt(iKeyIdx - 1);
            int iEncTxtIdxAll = iPlainTextIdx ^ iKeyIdxInfo;
            bEncText[iEncTxtIdx - 1] = (byte)iEncTxtIdxAll;
        }

        for( iEncTxtIdx = 0; iEncTxtIdx < bEncText.length; ++iEncTxtIdx )
        {
            // two hex digits per byte
            String szTemp = Integer.toString(bEncText[iEncTxtIdx], 16);
            // Single hex digits are padded to two, e.g. 0x0a gives "a" and then "0a".
            szTemp = leftPad(szTemp, 2,'0');
            szEncText += szTemp;
        }

        return szEncText;
    }
    private static String leftPad(String input, int length, char padding) {
        if (input.length() >= length) {
            return input;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length - input.length()) {
            sb.append(padding);
        }
        sb.append(input);
        return sb.toString();
    }
}
