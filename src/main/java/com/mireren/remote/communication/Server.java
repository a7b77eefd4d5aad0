/*
 * Listens for TCP connections on the host given to the constructor at Configs.PORT. A control
 * thread accepts connections and starts one ServerOne thread for each. Each ServerOne reads JSON
 * lines and passes the parsed events, together with that connection's output stream, to the
 * handler. A connection ends on CMD_STOP, a read error or twenty null reads in a row.
 * sendBroadcast sends UDP packets to the subnet's .255 address on port 8899, where
 * Client.ReceiveBroadcast listens. mStopBoolean and mClientList are shared by these threads, and
 * list changes happen under the Server monitor, which stop() also holds.
 */
package com.mireren.remote.communication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Server {
	private EventProceedInterface mEventProceedInterface = null;
	/**
	 * Set by stop(). Read by the accept loop and the broadcast loop.
	 */
	private Boolean mStopBoolean = false;
	private Thread mControlThread = null;
	private Thread mBroadCastThread = null;
	private InetAddress mInetAddress = null;
	/**
	 * Set to null by stop(), so a connection accepted after that is stopped at once instead of
	 * being added.
	 */
	private List<ServerOne> mClientList = null;
	private ServerSocket mServerSocket = null;
	
	private class ServerOne extends Thread
	{
		private Socket s;
		private BufferedReader mInputStream;
		private DataOutputStream mOutputStream;
		/**
		 * Opens both streams before calling start(), so run never sees them null. An IOException
		 * here reaches the accept loop, which closes the socket.
		 */
		public ServerOne(Socket socket) throws IOException 
		{
			Configs.myDebugLog(TAG, "Server create new thread !");
			s = socket;
			
			mInputStream = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			Configs.myDebugLog(TAG, "Server getInputStream finished !");
			mOutputStream = new DataOutputStream(s.getOutputStream());
			Configs.myDebugLog(TAG, "Server getOutputStream finished,start thread !");
			start();
		}
		
		/**
		 * Closing the socket is what unblocks readLine in run. run then leaves its loop through
		 * the IOException handler, and the interrupt alone would not do that.
		 */
		public void myStop()
		{
			try {
				this.interrupt();
				if (s != null) 
				{
					s.close();
				}
				if (mInputStream != null) 
				{
					mInputStream.close();
				}
				mInputStream = null;
				if (mOutputStream != null) 
				{
					mOutputStream.close();
				}
				mOutputStream = null;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		public void run()
		{
			Configs.myDebugLog(TAG, "Server in thread waiting the event!");
			WltScreenEvent event = null;
			int nCounter = 0;
			while(!Thread.currentThread().isInterrupted())
			{
				try {
					String strLine = mInputStream.readLine();
					{
						Configs.myDebugLog(TAG, "server read=" + strLine);
					}
					// after 20 consecutive empty reads the client is treated as gone
					if (strLine == null){
						sleep(50);
						nCounter++;
						if (nCounter == 20) 
						{
							break;
						}
						
					}else {
						nCounter = 0;
					}
					// When parsing yields null, including for a null line, the loop goes on
					// without calling the handler.
					event = WltScreenEvent.fromJsonString(strLine);
					{
						if (event == null) {
							Configs.myDebugLog(TAG, "WltScreenEvent is null !");
							continue;
						}
						if (event.getType() == WltScreenEvent.Type.CMD_STOP) //receive the command to stop service.
						{
							Configs.myDebugLog(TAG, "WltScreenEvent.Type.CMD_STOP!");
							break;
						}
					}
					// The handler gets this connection's output stream, so a reply goes only to
					// the client that sent the event.
					mEventProceedInterface.Proceed(event, mOutputStream);
				} catch (IOException e) {
					Configs.myDebugLog(TAG, "Server read erro!");
					break;
					
				}catch (InterruptedException e) {
					Configs.myDebugLog(TAG, "sleep err!");
				}
			}
			// Runs on every way out of the loop. Closing again after myStop already closed the
			// socket has no further effect.
			try {
				Configs.myDebugLog(TAG, "Server close the socket!");
				if (s != null) 
				{
					s.close();
				}
				if (mInputStream != null) 
				{
					mInputStream.close();
				}
				mInputStream = null;
				if (mOutputStream != null) 
				{
					mOutputStream.close();
				}
				mOutputStream = null;
			} catch (IOException e) {
				Configs.myDebugLog(TAG, "IOException ServerOne!");
			}
		}
	}
	
	/**
	 * Default handler: stamps a name and the date on the event and writes it back as JSON on the
	 * same connection. Write failures are logged, and it always returns 0.
	 */
	private class EventProceed implements EventProceedInterface{

		@Override
		public int Proceed(WltScreenEvent event, OutputStream os) {
			Configs.myDebugLog(TAG, "Server Proceed the event");
			event.setName("ServerProceed");
			
			event.toString();
			event.setDate();
			if (os != null) {
				try {
					String s = event.toJsonString();
					if (s != null) {
						os.write(s.getBytes());
						os.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Configs.myDebugLog(TAG, "Server writeObject failed");
				}
				
			}
			return 0;
		}
		
	};
	
	private String TAG = "ScreenControlServer";
	/**
	 * Returns before the socket is bound, because binding happens on the control thread. An
	 * unknown host still throws here, since it is resolved on the calling thread.
	 */
	public Server(EventProceedInterface eventProceedInterface,final String host) throws IOException {
		Configs.myDebugLog(TAG, "Server start!");
		mClientList = new ArrayList<Server.ServerOne>();
		// resolved here, so that sendBroadcast can use it as soon as the constructor returns
		mInetAddress = InetAddress.getByName(host);
		mControlThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mServerSocket = 
							new ServerSocket();
					// Lets a restarted server bind the port while earlier connections on it are
					// still closing.
					mServerSocket.setReuseAddress(true);
					mServerSocket.bind(new InetSocketAddress(mInetAddress, Configs.PORT));
					// The handler is set before the first accept, so no ServerOne can see it null.
					if (eventProceedInterface != null) {
						mEventProceedInterface = eventProceedInterface;
					}else {
						mEventProceedInterface = new EventProceed();
					}
					Configs.myDebugLog(TAG, "Server@" + mInetAddress.getHostAddress() + " start!");
					try {
						// accept blocks, so neither the flag nor an interrupt ends this loop by
						// itself. stop() closes the server socket, accept then throws, and the
						// finally block runs.
						while(!Thread.currentThread().isInterrupted() && !mStopBoolean)
						{
							Socket socket = mServerSocket.accept();
							try {
								ServerOne serverOne = new ServerOne(socket);
								
								Configs.myDebugLog(TAG, "Server:A client is comming !serverOne="+serverOne
										+";mClientList="+mClientList);
								// Same monitor as the synchronized stop(), so the list is never
								// changed while stop() is iterating over it.
								synchronized (Server.this) {
									if (mClientList != null) {
										mClientList.add(serverOne);
									}else {
										Configs.myDebugLog(TAG, "Server:mClientList is null");
										serverOne.myStop();
									}
								}
								
							} catch (IOException e) {
								socket.close();
								Configs.myDebugLog(TAG, "IOException e!");
							}
							
						}
					}finally {
						if (mServerSocket != null) {
							mServerSocket.close();
						}
						mServerSocket = null;
						Configs.myDebugLog(TAG, "Server finally stop!");
					}
				} catch (IOException e1) {
					Configs.myDebugLog(TAG, "IOException e1!");
				}
				
			}
		});
		mControlThread.start();
	}
	
	/**
	 * Only one broadcast thread runs at a time, and a call is ignored while the previous one is
	 * alive. Each packet waits period_ms first: with counts 3 and period_ms 1000, three packets go
	 * out at about 1, 2 and 3 seconds.
	 */
	public  void sendBroadcast(final String msg,final int counts,final int period_ms){
		if (mBroadCastThread != null && mBroadCastThread.isAlive()) {
			return;
		}
		Configs.myDebugLog(TAG, "sendBroadcast new thread");
		
		mBroadCastThread = new Thread(new Runnable() {
			int loop = counts;
			public void run() {
				
				if (mInetAddress == null) {
					return;
				}
				Configs.myDebugLog(TAG, "sendBroadcast run address=" + mInetAddress.getHostAddress());
                String[] str = mInetAddress.getHostAddress().split("\\.");
                Configs.myDebugLog(TAG, "sendBroadcast try size=" + str.length);
                if (str.length < 3) {
					return;
				}
				// send to the .255 broadcast address of the local subnet
				str[3]="255";  
				InetAddress theaddr;
				DatagramSocket datagramSocket = null;
				try {
					theaddr = InetAddress.getByName(str[0] + "." + str[1] + "." + str[2] + "." + str[3]);
					datagramSocket = new DatagramSocket();
					while(!mStopBoolean && !Thread.currentThread().isInterrupted())
					{
						// Post-decrement, so with counts 3 a packet is sent while loop reads 3, 2
						// and 1, and the fourth check ends the loop.
						if (loop-- <= 0) {
							break;
						}
						Thread.sleep(period_ms);  
						DatagramPacket datagramPacket = new DatagramPacket(msg.getBytes(), msg.getBytes().length, theaddr,
								8899);
						// Logs when the remaining count is 1, 11, 21 and so on.
						if (loop % 10 == 1)
						{
							Configs.myDebugLog(TAG, "sendBroadcast counts=" + loop);
						}
						try {
							datagramSocket.send(datagramPacket); 
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}

					}
					datagramSocket.close();
					return;
				} catch (InterruptedException e) {
					Configs.myDebugLog(TAG, "sendBroadcast InterruptedException");
				} catch (IOException e){
					e.printStackTrace();
				}finally {
					if(datagramSocket != null)
					{
						datagramSocket.close();
					}
				}
			
			}
		});
		if (mBroadCastThread != null) {
			mBroadCastThread.start();
		}

	}
	
	/**
	 * Stops every connection and waits for its thread, then clears the list so that late accepts
	 * are rejected. It then sets the stop flag, closes the listener to break accept, and
	 * interrupts the control and broadcast threads. An interrupt during a broadcast sleep ends
	 * that thread through its InterruptedException handler.
	 */
	public synchronized void stop() throws InterruptedException
	{
		Configs.myDebugLog(TAG, "Server stop!");
		
		for (int i = 0; i < mClientList.size(); i++) {
			Configs.myDebugLog(TAG, "Server stop! mClientList i=" + i);
			mClientList.get(i).myStop();
			try {
				mClientList.get(i).join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Configs.myDebugLog(TAG, "Server stop! mClientList i=" + i+" finished");
		}
		mClientList = null;
		mStopBoolean = true;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Configs.myDebugLog(TAG, "Server stop! mServerSocket.close() IOException");
			}
		}
		mServerSocket = null;
		
		if (mControlThread != null) {
			mControlThread.interrupt();
		}
		mControlThread = null;
		
		if (mBroadCastThread != null) {
			mBroadCastThread.interrupt();
		}
		mBroadCastThread = null;
	}

	
}
