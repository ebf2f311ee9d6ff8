/*
 * Sends one file to a peer over TCP as a background IntentService. For the SEND_FILE action it
 * reads the content URI, host and port from the intent extras, connects a client socket, opens the
 * URI through the ContentResolver and hands both streams to copyStream. Each intent is handled on
 * the service's worker thread, and a finally block closes the socket whatever happens.
 */
package com.bridevan.paw;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileTransferService extends IntentService {


	public FileTransferService() {
		super("FileTransferService");
	}

	/**
     * This method does the actual file copying
     * 
     */
	public boolean copyStream (InputStream inputStream, OutputStream outputStream ) {

		
		// Copies in 1 KB chunks until read returns -1. Both streams are closed after a full
		// copy; an IOException also closes them and returns false.
		byte buf[] = new byte[1024];
        int len;
        try {
        	
            // read may fill less than the buffer, so only len bytes are written; a 2500-byte file
            // goes out as 1024, 1024 and 452 bytes.
            while ((len = inputStream.read(buf)) != -1) {
            	
                outputStream.write(buf, 0, len);

            }
            outputStream.close();
            inputStream.close();
            
            return true;
        } catch (IOException e) {

            Log.d("MSA_P2P", e.toString());
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return false;
        }
	}
	

	@Override
	protected void onHandleIntent (Intent intent) {
		
		
		Context context = getApplicationContext();
		
		if (intent.getAction ().equals ("com.bridevan.paw.SEND_FILE")) {
			
			
			String fileUri = intent.getExtras().getString("file_url");
			
			String host = intent.getExtras().getString("go_host");
			Socket socket = new Socket();
			int port = intent.getExtras().getInt("go_port");

			try {
				Log.d("MSA_P2P", "Opening client socket - ");
				// Binding to null picks an ephemeral local port and address before the connect.
				socket.bind(null);
				// Connect gives up after 5000 ms; a timeout or refusal throws an IOException that
				// the outer catch logs.
				socket.connect((new InetSocketAddress(host, port)), 5000);

				Log.d("MSA_P2P", "Client socket - " + socket.isConnected());
				OutputStream stream = socket.getOutputStream();
				ContentResolver cr = context.getContentResolver();
				InputStream inputStream = null;
				try {
					inputStream = cr.openInputStream(Uri.parse(fileUri));
				} catch (FileNotFoundException e) {
					Log.d("MSA_P2P", e.toString());
				}
				// If the URI could not be opened nothing is sent, but the finally block still
				// closes the socket.
				if (inputStream == null) {
					return;
				}
				copyStream(inputStream, stream);
				Log.d("MSA_P2P", "Client: Data written");
			} catch (IOException e) {
				Log.e("MSA_P2P", e.getMessage());
			} finally {
				// The socket is closed whether or not it connected.
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						// Give up
						e.printStackTrace();
					}
				}
			}

		}
	}
}
