/*
 * Serves an already-opened Shoutcast-style stream to a local player through a server socket that
 * init binds to the local host address on a free port; init must run before start, and getPort
 * gives the port to hand to the player. The thread that start launches accepts a connection,
 * parses its request line, and sends the stored response headers with the icy-metaint line
 * removed. It then copies audio bytes, cutting out each in-band metadata block and any leading ID3
 * tag. Stream titles found in the metadata go to MediaStreamer through setSong, and player
 * progress polled from the IStreamStatus callback drives the buffering and playing status updates.
 * A HEAD request makes the proxy rebind and serve the next connection, while a write failure with
 * the callback not iterating keeps the stream and socket open so the player can reconnect.
 */
package com.sylaza.media;

import android.util.Log;

import com.sylaza.interfaces.IMediaPlayerObserver.TMediaPlayerStatus;
import com.sylaza.interfaces.IStreamStatus;
import com.sylaza.utility.Use;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;

public class ShoutcastProxy implements Runnable 
{
	/**
	 * Upstream audio stream; whichever of stop, processRequest or readStationStream ends the
	 * session closes and nulls it.
	 */
	private InputStream mStream;
	/**
	 * Header text written to each player connection; processRequest strips its icy-metaint line in
	 * place, so later connections get the already stripped text.
	 */
	private String mHeader;
	private Thread thread; 
	/**
	 * Threshold between the two metadata read branches, and the cap getMetaData puts on a title
	 * that has no closing quote.
	 */
	private static final int METAINFO_LENGTH = 256;
	private ServerSocket socket; 
	/**
	 * 0 until init binds, which asks for any free port; the HEAD path rebinds to the same number.
	 */
	private int port = 0; 
	private IStreamStatus mCallBack;
	/**
	 * Last remaining value polled from the callback; mCount counts consecutive polls that returned
	 * that same value.
	 */
	private int mPlayerMonitor;
	private int mCount = 0;
    /**
     * True while the bytes of a detected ID3 tag are read but not forwarded; mIDtagSize is that
     * tag's total length, including its 10-byte header.
     */
    private boolean mhandleEmptyPackets = false;
    private int mIDtagSize = 0;
    
    /**
     * Millisecond delays that setSong uses for titles after the first one, chosen by the matching
     * BITRATE_ value; a zero delay posts the title at once.
     */
    private final int DELAY_128 						= 16000;
    private final int DELAY_96 							= 24000;
    private final int DELAY_64 							= 28000;
    private final int DELAY_56							= 0;
    private final int DELAY_48 							= 47000;
    private final int DELAY_32 							= 56000;
    private final int DELAY_24							= 86000;
    private final int DELAY_22							= 0;
    private final int DELAY_20							= 75000;
    private final int DELAY_18 							= 104000;
    private final int DELAY_16							= 110000;
    private final int DELAY_12 							= 0;
    
    private final int BITRATE_128 						= 128;
    private final int BITRATE_96 						= 96;
    private final int BITRATE_64 						= 64;
    private final int BITRATE_56						= 56;
    private final int BITRATE_48 						= 48;
    private final int BITRATE_32 						= 32;
    private final int BITRATE_24						= 24;
    private final int BITRATE_22						= 22;
    private final int BITRATE_20						= 20;
    private final int BITRATE_18 						= 18;
    private final int BITRATE_16						= 16;
    private final int BITRATE_12 						= 12;
    
	/**
	 * Set by stop and read by the streaming thread and by setSong's threads, hence volatile.
	 */
	private volatile boolean mstationSwitched = false;
	/**
	 * True when the latest request was HEAD, which makes processRequest wait for a second
	 * connection.
	 */
	private boolean mIsMOO3 = false;
	/**
	 * Set when a write to the player fails while the callback is not iterating; while it is set
	 * and the proxy is running, the stream and server socket stay open so run can accept a
	 * reconnection.
	 */
	private boolean mIsUMEC = false;
	private volatile boolean isRunning = true;
	private boolean mSyncLost = false;

	/**
	 * Metadata interval, the number of audio bytes between metadata blocks; 0 means there are no
	 * blocks and the bytes are copied unchanged.
	 */
	private int m_StreamLength = 0;
	private int m_Brate = 0;
	
	/**
	 * Counts down the audio bytes left before the next metadata length byte.
	 */
	private int iCounter = 0; // To keep track of bytes read from stream

	private int CHUNK_SIZE = 2000;
	private String songName = null;
	/**
	 * False until the first title is posted; only later titles are delayed, and stop clears it
	 * again.
	 */
	boolean first = false;
	int mdelay = 0;
	
	public ShoutcastProxy(IStreamStatus pCallBack) 
    {
		mCallBack = pCallBack;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Stores the stream parameters, starts iCounter at a full interval and binds the server
	 * socket. A bind failure is only logged and leaves socket null, which run reports as stopped.
	 */
	public void init(InputStream pStream, String pHeader,int pBitrate, int pMetainfoLength) 
	{
		try 
		{
			this.mStream = pStream;
			mHeader = pHeader;
			m_Brate = pBitrate;
			// icy-metaint value
			m_StreamLength = pMetainfoLength;
			iCounter = m_StreamLength;
			/*
			 * int port,int backlog,InetAddress bindAddr
			 * 
			 * port: The port number or 0 to use any free port. 
			 * backlog: The maximum length of the queue or 0 for a system default value.
			 * bindAddr: The local InetAddress to bind to. 
			 */
			socket = new ServerSocket( port, 0, InetAddress.getLocalHost());
			// Kept so that getPort can report the port and the HEAD path can rebind to it.
			port = socket.getLocalPort();

		} catch (UnknownHostException e) {
			Log.e( getClass().getName(), "Problem initializing server", e);
		} catch (IOException e) {
			Log.e( getClass().getName(), "Problem initializing server", e);
		}

	}
	public void start() 
	{
		 thread = new Thread(this); 
		 thread.start();
	}
	
	/**
	 * Must follow start, since it interrupts and joins the thread. If a reconnection is pending
	 * and the callback has stopped iterating, the stream, socket and player are released at once.
	 */
	public void stop() 
	{
		MediaStreamer.setUmecStatus(true);
		if(!mCallBack.stillIterating() && mIsUMEC){
			try{
					if (mStream != null) 
					{
						try{
							mStream.close(); 
							mStream = null;
						}catch(Exception e){}
					}
					try{
						if (socket != null) 
						{
							socket.close();
						}
						socket = null;
					}catch(Exception e){}		
					mCallBack.releaseplayer();
			}catch(Exception e){
			}
		}
		// Clearing both flags ends the copy loop and the accept loop, and it stops song threads
		// that are still waiting from posting a title.
		isRunning = false;
		mstationSwitched = true;
		first = false;
		// An interrupt does not end a blocked accept; closing the server socket does.
		try{
			if (socket != null)
			{
				socket.close();
			}
		}catch(Exception e){}
		thread.interrupt();
		try
		{
			// Returns after five seconds at most, even if the thread is still blocked in a read.
			thread.join(5*1000); // wait for the thread to terminate
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() 
	{		
		// Without a server socket (init failed) there is nothing to accept: the stream is reported
		// stopped, as for a request that can't be read.
		if (socket == null)
		{
			mCallBack.getStreamStatus(TMediaPlayerStatus.EStopped);
			isRunning = false;
		}
        // Each pass serves one player connection; after a reconnectable failure the server socket
        // is left open and the next pass accepts the new connection.
        while (isRunning) 
        { 	
            try 
            {
            	Use.logger("Server " ,"Waiting..");
    			// When stop closes the socket, this throws an IOException that is logged, and the
    			// loop then sees isRunning false.
    			Socket client = socket.accept();
    			if (client != null) 
    			{
					Use.logger("Server " ,"Connected..");
					MediaStreamer.updateStatus(TMediaPlayerStatus.EBuffering);
					if(mIsUMEC)
					{
						Use.logger("Server " ,"Exists Device Issue..");
						MediaStreamer.setUmecStatus(false);
					}
					HttpRequest request = readRequest(client);
					processRequest(request, client);                                     
    			}
            } 
            catch( SocketTimeoutException e ) 
            {
    				
    		} 
            catch (IOException e) 
    		{
                Use.logger( getClass().getName(), 
                		"Problem connecting to client " + e.getMessage());
    		} 

        }
	}

	public boolean isUMEC() {
		return mIsUMEC;
	}
	
	/**
	 * Reads only the request line and returns null if it can't be read or lacks a method and a
	 * URI; a closed connection gives a null line, which makes the tokenizer throw. Methods other
	 * than HEAD and GET leave mIsMOO3 as it was.
	 */
	private HttpRequest readRequest(Socket client) 
	{
		HttpRequest request = null;
		InputStream is ;									//Read data sent by client
		String firstLine;				//Save first line of client request
		
		BufferedReader reader;

		try 
		{
			is = client.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			firstLine = reader.readLine();
			
		} 
		catch (IOException e) 
		{
			Log.e( getClass().getName(), "While parsing request", e);
			return request;
		}

		StringTokenizer st;
		try 
		{
			st = new StringTokenizer(firstLine);
			String httpMethod = st.nextToken();
			// A HEAD request means the client will connect again for the stream
			if (httpMethod.toLowerCase().equals("head")) 
			{
				mIsMOO3 = true;
				Use.logger(getClass().getName(),firstLine);
			} 
			else if (httpMethod.toLowerCase().equals("get")) 
			{
				mIsMOO3 = false;	
				Use.logger(getClass().getName(),firstLine);
			}
			else
			{
				Use.logger(getClass().getName() + " : something else",firstLine);
			}
						
			String uri = st.nextToken();
			Log.e(getClass().getName(), uri);
			// Drops the first character, so "GET /stream HTTP/1.1" yields the URI "stream".
			String realUri = uri.substring(1);
            Log.d(getClass().getName(), realUri );
			request = new BasicHttpRequest( httpMethod, realUri );
	
		}
		catch (Exception e) 
		{
			Use.logger(getClass().getName() + " While parsing request",e.getMessage());
			request = null;
		}
		return request;
	}

	/**
	 * The finally block runs on every path, early returns included. Unless a reconnection is
	 * pending while the proxy is running, it closes the stream and the server socket and releases
	 * the player.
	 */
	private void processRequest(HttpRequest request, Socket client)throws IllegalStateException, IOException 
	{
		try 
		{
			if (request == null) 
			{
				mCallBack.getStreamStatus(TMediaPlayerStatus.EStopped);
				isRunning = false;
				return;
			} 
			else 
			{	
				// Remove the icy-metaint line from the response headers
				try
				{
					// For example, a header line "icy-metaint:16000\r\n" is removed whole, because
					// the body sent on has its metadata blocks cut out. Where no such line exists,
					// as on connections after the first strip, indexOf returns -1, substring
					// throws and the headers go out unchanged.
					String mhead = mHeader.substring(mHeader.indexOf("icy-metaint"), 
											mHeader.indexOf("\r\n",mHeader.indexOf("icy-metaint")));
					mhead += "\r\n";
					mHeader=mHeader.replace(mhead, "");
				}catch (Exception e) 
				{
					try{
						Use.logger("While Processing Headers",e.getMessage());
					}catch (Exception ee){
						Log.e("", ee.getMessage(), ee);
						return;
					}
				}
			}
			byte[] buffer = mHeader.toString().getBytes();

            if (isRunning && !mstationSwitched) 
            {
            	client.getOutputStream().write(buffer, 0, buffer.length);
        		client.getOutputStream().flush();
            	
                if( mIsMOO3 )
                {
                	// The client sent HEAD: reopen the server socket and wait for the actual request
        			Use.logger("Device Specific ","Request format is different");

        			// The first connection is closed and a new socket is bound on the same port;
        			// the next accepted connection gets the same headers and then the audio.
        			socket.close();
        			socket = new ServerSocket( port, 0, InetAddress.getLocalHost());
        			client.close();
        			// client now refers to the second connection, so that is the one the finally
        			// block closes.
        			client = socket.accept();
        			if(client != null)
        			{
        				if (readRequest(client) == null) {
        					mCallBack.getStreamStatus(TMediaPlayerStatus.EStopped);
        					isRunning = false;
        					return ;								// if not successful exit
        					
        				}
        			}
        			else
        			{
        				mCallBack.getStreamStatus(TMediaPlayerStatus.EStopped);
        				isRunning = false;
        				return;
        			}
        			client.getOutputStream().write(buffer, 0, buffer.length);
            		client.getOutputStream().flush();
        			Use.logger("Device Specific ","Wrote Headers");
                }
        		if( isRunning && !mstationSwitched )
           		{
        			readStationStream(mStream, client);
           		}
               
        		Use.logger("Writing headers","Wrote Headers");
        	} 

	     } 
		 catch (Exception e) 
		 {
				Log.e("", e.getMessage(), e);
		 } 
		 finally 
		 {
		     // A pending reconnection keeps the stream open so that the next connection resumes at
		     // the same position.
		     if ( (mStream != null) && (!mIsUMEC || !isRunning) ) 
		     {
		    	 	mStream.close();
		    	 	mStream = null;
		     }
		   //Kill the client connection
			try
			{
				// A failure at any step skips the remaining ones; the connection is being
				// discarded either way.
				client.shutdownOutput();
				client.shutdownInput();
				client.getOutputStream().close();
				client.getInputStream().close();
				client.close();
			}
			catch ( Exception e )
			{
				//We don't care for the client here
			}
			
			//Kill the server
			if ( !mIsUMEC || !isRunning )
			{
				socket.close();
				isRunning = false;
				mCallBack.releaseplayer();
			}
		    Use.logger("Shutting Down","Off");
         }
     }

	/**
	 * Each pass does a single read: a chunk of audio, the rest of an interval, or a metadata
	 * block. The loop ends at end of stream, on a failure, or on stop.
	 */
	void readStationStream(InputStream m_InputStream, Socket mediaPayerSocket) 
	{
		byte[] mChunk = new byte[CHUNK_SIZE]; // Buffer
		int cur_read = -1;
		boolean lPlstatus = false;
		Use.logger("Start ","Streaming..");
		do
		{	
			try
			{	
				if ( mCallBack.stillIterating() )
				{
					if( !lPlstatus )
					{
						if( mCallBack.isMediaPlaying() )
						{
							lPlstatus = true;
							if (isRunning && !mstationSwitched) 
			            	{
			            		MediaStreamer.updateStatus(TMediaPlayerStatus.Eplaying);
			            	}
						}
					}
	
					// Starting from a different earlier value, six polls in a row returning 500
					// bring mCount to 5 on the sixth, and buffering is reported; the next
					// different value reports playing again and resets the count.
					if (mCallBack.returnReamining() > 0) 
					{
						int val = mCallBack.returnReamining();// MediaPlayer data
						if (mPlayerMonitor == val) 
						{	
							++mCount;
						} 
						else 
						{
							if (mCount != 0 && isRunning && !mstationSwitched) 
							{
								MediaStreamer.updateStatus(TMediaPlayerStatus.Eplaying);
							}
							mCount = 0;
						}
						mPlayerMonitor = val;
						if ((mCount > 4) && isRunning && !mstationSwitched) 
						{
							MediaStreamer.updateStatus(TMediaPlayerStatus.EBuffering);
						}
					}
				}//if
				
				// Suppression ends at the start of the first pass in which more than the tag size
				// of the current interval has been read. With a 16000-byte interval, a 4010-byte
				// tag found in the first chunk, and full reads, the first three chunks are dropped
				// and the fourth is written.
				if ( (mIDtagSize != 0) && ( (m_StreamLength-iCounter)>mIDtagSize))
				{
					mhandleEmptyPackets = false;
					mIDtagSize = 0;
				}
				if (!mSyncLost && m_StreamLength != 0) 
				{
					// With a 16000-byte interval and full reads, eight 2000-byte chunks bring
					// iCounter to 0, and the next pass reads the metadata length byte.
					if (iCounter >= CHUNK_SIZE ) 
					{
						// Read enough for a chunk
						cur_read = m_InputStream.read(mChunk, 0, CHUNK_SIZE);
						if (!checkCurrentRead(cur_read)) 
						{
							break; // end of stream
						} 
						else 
						{
							iCounter -= cur_read;
							if (!mhandleEmptyPackets && (new String(mChunk, 0, 3)).equals("ID3")) 
							{
							    mhandleEmptyPackets = true;
				                // The size is taken from bytes 6 to 9, seven bits each as in an
				                // ID3v2 header; a tag is detected only in this full-chunk branch.
				                mIDtagSize = ((mChunk[6] << 21) | (mChunk[7]<<14)|(mChunk[8]<<7)|(mChunk[9]));
				                mIDtagSize += 10;
				            }
							if (!mhandleEmptyPackets) {
								mediaPayerSocket.getOutputStream().write(mChunk, 0, cur_read);
							}
						}
					}
	
					else if (iCounter > 0) 
					{
						// If chunksize carries over bndry, read the remaining bytes
						cur_read = m_InputStream.read(mChunk, 0, iCounter);
						if (!checkCurrentRead(cur_read)) 
						{
							break;					// end of stream
						} 
						else 
						{
							iCounter -= cur_read;
							if (!mhandleEmptyPackets) {
								mediaPayerSocket.getOutputStream().write(mChunk, 0, cur_read);
							}
						}
					} 
					else if (iCounter == 0) 
					{
						// Reset before reading so that the following passes count a new interval.
						iCounter = m_StreamLength;//reset counter and skip meta data
						int p = m_InputStream.read();
						if (!checkCurrentRead(p)) 
						{
							break;								// end of stream
						} 
						else 
						{
							// Skip/Read meta data
							int metaDataLength = p * 16;
							
							if ( metaDataLength > METAINFO_LENGTH )
							{
								byte[] metaDataBuffer = new byte[metaDataLength];
								// A read may return part of the block; read until all of it is in
								cur_read = 0;
								// cur_read starts at 0 so the first test passes; the loop stops
								// once the block is full or a read returns -1.
								for (int got = 0; got < metaDataLength && checkCurrentRead(cur_read); got += cur_read)
								{
									cur_read = m_InputStream.read(metaDataBuffer, got, metaDataLength - got);
								}
								if (!checkCurrentRead(cur_read)) 
								{
									break; // end of stream
								}
								getMetaData(metaDataBuffer);
							} 
							else if ( metaDataLength != 0 ) 
							{
								// Read null padded MetaData
								byte[] metaDataBuffer = new byte[metaDataLength];
								// A read may return part of the block; read until all of it is in
								cur_read = 0;
								// Same full read as above, for blocks of at most METAINFO_LENGTH
								// bytes.
								for (int got = 0; got < metaDataLength && checkCurrentRead(cur_read); got += cur_read)
								{
									cur_read = m_InputStream.read(metaDataBuffer, got, metaDataLength - got);
								}
								if (!checkCurrentRead(cur_read)) 
								{
									break; // end of stream
								}							
								getMetaData(metaDataBuffer);				
							}
						}
					}					
				} 
				else 
				{		
					// ICY 200 OK Stream. Simply copy whatever comes in
					cur_read = m_InputStream.read(mChunk);
					if (!checkCurrentRead(cur_read)) 
					{
						break;					// end of stream
					} 
					else 
					{
						if (cur_read > 0) 
						{
							mediaPayerSocket.getOutputStream().write(mChunk, 0, cur_read);
						}
					}
				}
			}
			// Writing to the socket fails when the client (mediaplayer)
			// has stopped playing and disconnected.

			catch (Exception e) 
			{
				// The first failure while the callback is not iterating marks a reconnection and
				// leaves the stream open. Any other failure, including a second one while mIsUMEC
				// is still set, reports stopped and ends the session.
				MediaStreamer.setUmecStatus(true);
				Use.logger("OOps ", e.getMessage());
				if( !mCallBack.stillIterating() && !mIsUMEC)
				{
					Use.logger("OOps device Issue Specific", e.getMessage());
					mIsUMEC = true;
					break;
				}
				Use.logger("OOps device Issue",e.getMessage() + " " + "Stopping");
				mCallBack.getStreamStatus(TMediaPlayerStatus.EStopped);
				Use.logger("OOps device Issue",e.getMessage() + " " + "Stopped");
				mIsUMEC = false;
				break;
			}
		} while (isRunning && !mstationSwitched);
		// Unless a reconnection is pending while running, the stream is closed and isRunning is
		// cleared, which ends run's loop.
		MediaStreamer.setUmecStatus(true);
		if ((mStream != null) && (!mIsUMEC || !isRunning)) 
		{
			try{
				mStream.close();
			}catch(Exception e){
				Use.logger("While Closing Stream",e.getMessage());
			}
			mIsUMEC =false;
			isRunning = false;
			mStream = null;
	    }
	}


	/**
	 * Takes the text after "StreamTitle='" (13 characters) up to the first "';" in the block, so
	 * "StreamTitle='Artist - Song';" gives "Artist - Song". With no closing quote, the title runs
	 * to the end of the block, capped at METAINFO_LENGTH characters; a block with no title is
	 * ignored.
	 */
	private void getMetaData(byte[] p_metaData) 
	{
		try
		{
			String metaData = new String(p_metaData);
			
			int streamTitleIndex = metaData.indexOf("StreamTitle='");
			if(streamTitleIndex != -1)
			{
				
				int comma = metaData.indexOf("';");
				if(comma != -1)
				{
					songName = metaData.substring(streamTitleIndex + 13, comma);
				}
				else
				{
					songName = metaData.substring(streamTitleIndex + 13, Math.min(METAINFO_LENGTH, metaData.length()));
				}
				setSong(songName);
			}
		}catch (Exception e) {
	    	Log.e(getClass().getName(), "in getMetaData()" + e.toString());
		}
	}
	/**
	 * Posts the title from a new thread, so the stream thread is never held up by the delay. The
	 * first title after start or stop posts at once and sets first; later titles wait by bitrate,
	 * so 128 waits 16000 ms and unlisted bitrates wait 0. A station switch during the wait drops
	 * the title.
	 */
	public void setSong(final String song) 
	{
		int ldelay = 0;
		if(first)
		{
			switch (m_Brate) {
			case BITRATE_128:
				ldelay = DELAY_128;
				break;
			case BITRATE_96:
				ldelay = DELAY_96;
				break;
			case BITRATE_64:
				ldelay = DELAY_64;
				break;
			case BITRATE_56:
				ldelay = DELAY_56;
				break;
			case BITRATE_48:
				ldelay = DELAY_48;
				break;
			case BITRATE_32:
				ldelay = DELAY_32;
				break;
			case BITRATE_24:
				ldelay = DELAY_24;
				break;
			case BITRATE_22:
				ldelay = DELAY_22;
				break;
			case BITRATE_20:
				ldelay = DELAY_20;
				break;
			case BITRATE_18:
				ldelay = DELAY_18;
				break;
			case BITRATE_16:
				ldelay = DELAY_16;
				break;
			case BITRATE_12:
				ldelay = DELAY_12;
				break;
			default:
				ldelay = 0;
				break;
			}
		}
		
		final int delay = ldelay;
		new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					if(first)
					{
						Thread.sleep(delay);
					}
					first = true;
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				if (!mstationSwitched) {
					MediaStreamer.setSongName(song);
				}
			}
		}.start();
	}
	
    /**
     * Only -1 marks end of stream; a read that returns 0 bytes still counts as success.
     */
    private boolean checkCurrentRead(int p_currentRead)
    {
		return ( p_currentRead!= -1 )? true : false  ;
	}
}
