package com.bridevan.paw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadImageUrlThread extends Thread
{
    Uri oUri = null;
    File oFolderCSQ = null;
    Context oContextMain = null;
    DownloadImageUrlThread(Context oContextMain, Uri oUri)
    {
        this.oContextMain=oContextMain;
        this.oUri = oUri;
        oFolderCSQ = this.oContextMain.getDir("", Context.MODE_PRIVATE);
    }

    @Override
    public void run()
    {
        Boolean bCSQFileExists = false;
        FileWriter fileWriterCSQ=null;
        InputStream inputStream = null;
        OutputStream out = null;
        try
        {
            File filename = new File(oUri.getPath());
            final String szImageFileName = filename.getName();
            final File fileTgt = new File(oFolderCSQ, szImageFileName);
            if (!fileTgt.exists())
            {
                inputStream = oContextMain.getContentResolver().openInputStream(oUri);
                Bitmap oBmpImage = BitmapFactory.decodeStream(inputStream);
                if (oBmpImage == null)
                    return;
                fileTgt.createNewFile();
                out = new FileOutputStream(fileTgt);
                oBmpImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }

            File[] files = oFolderCSQ.listFiles();
            bCSQFileExists=false;
            if (files != null)
            {
                for (int iLoop=0;iLoop<files.length;iLoop++)
                {
                    if (files[iLoop].getName().equals(szImageFileName + ".txt"))
                    {
                        bCSQFileExists = true;
                        break;
                    }
                }

                if (!bCSQFileExists)
                {
                    final File fileCSQTgt = new File(oFolderCSQ, szImageFileName +".txt");
                    fileWriterCSQ = new FileWriter(fileCSQTgt, true);
                    fileWriterCSQ.append(fileTgt.getCanonicalPath() + "\n");
                    fileWriterCSQ.flush();
                    Log.v("", "New CSQ file: " + szImageFileName + ".txt");
                }
                else
                {
                    Log.v("", "CSQ file created already: " + szImageFileName + ".txt");
                }
            }

        }
        catch ( IOException ex )
        {
        }
        finally
        {
            if (inputStream!= null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }

            if (fileWriterCSQ != null)
            {
                try
                {
                    fileWriterCSQ.close();
                }
                catch (IOException e)
                {
                }
            }

        }
    }
}
