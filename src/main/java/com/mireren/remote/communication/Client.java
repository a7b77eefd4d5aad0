/*
 * Connects to a server over TCP at Configs.PORT and runs two threads on that socket. A sender
 * thread drains a bounded queue and writes each event as JSON text. The Client thread itself reads
 * lines, parses them into events and passes each one to an EventProceedInterface. Construct the
 * client first, which opens the socket, then optionally call SetProceedEvent, then call Start
 * once, and finish with Stop. Separately, static methods run at most one UDP listener on port 8899
 * and hand the text of each received packet to a callback.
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
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Client extends Thread{
	
	private Socket mSocket;
	/**
	 * Capacity 50, so Send blocks in put while 50 events are waiting for the sender thread.
	 */
	private BlockingQueue<WltScreenEvent> mBlockingQueueEvent = new LinkedBlockingQueue<WltScreenEvent>(50);
	private EventProceedInterface mEventProceedInterface;
	private Thread mSendEventThread = null;
	private DataOutputStream mOutputStream;
	private BufferedReader mInputStream;
	/**
	 * Static, so one broadcast listener is shared by every Client in the process.
	 */
	public static Thread mBroadcastThread = null;
	private static DatagramSocket mBroadcastSocket = null;
	
	public interface HandlerBroadCast{
		void doHandler(String msg);
	}
	
	
	/**
	 * Only interrupting would leave the thread blocked in receive. Closing the socket makes
	 * receive throw, and the set interrupt flag then ends the loop.
	 */
	public static void StopReceiveBroadcast() {
		if (mBroadcastThread != null) {
			mBroadcastThread.interrupt();
			if (mBroadcastSocket != null) mBroadcastSocket.close();
			// waits until the listener has closed its socket, so that 8899 is free again
			try {
				mBroadcastThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBroadcastThread = null;
		}
	}
	
	public static void ReceiveBroadcast(HandlerBroadCast  hBroadCast){
		// A second call is ignored while a listener thread reference is held, even if that thread
		// has already ended.
		if (mBroadcastThread != null) {
			return;
		}
		mBroadcastThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] message = new byte[1024];
				DatagramSocket datagramSocket = null;
				try {
					Configs.myDebugLog("ReceiveBroadcast new DatagramSocket");
					// Kept in the static field as well, so that StopReceiveBroadcast can close it
					// from another thread.
					datagramSocket = mBroadcastSocket = new DatagramSocket(8899);
					DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
					while(!Thread.currentThread().isInterrupted())
					{
						//读取广播包
						try {
							Configs.myDebugLog("ReceiveBroadcast receive");
							datagramSocket.receive(datagramPacket);
							Configs.myDebugLog("ReceiveBroadcast get package");
							String strMsg  = new String(datagramPacket.getData(),
									0, datagramPacket.getLength(), "UTF-8");
							System.out.println("address : " + datagramPacket.getAddress() + ", " +
									"port : " + datagramPacket.getPort() + ", content : " + strMsg);
							// Payloads of five characters or fewer are dropped without reaching
							// the handler.
							if (strMsg.length() > 5) {
								hBroadCast.doHandler(strMsg);
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (SocketException socketException) {
					socketException.printStackTrace();
				} finally {
					if (datagramSocket != null) {
						datagramSocket.close();
					}
				}
			}
		});
		mBroadcastThread.start();
	}
	
	/**
	 * Call only once per Client: the second start() on this thread would throw
	 * IllegalThreadStateException.
	 */
	public void Start(){
		if (mSendEventThread == null) {
			mSendEventThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while(!Thread.currentThread().isInterrupted())
					{
						if (mBlockingQueueEvent != null) {
							try {
								// Blocks until Send queues something. Interrupting it leads to the
								// break in the InterruptedException handler.
								WltScreenEvent event = mBlockingQueueEvent.take();
								// The output stream is created lazily on the first event, normally
								// the CMD_START queued by Start.
								if (mOutputStream == null && mSocket != null) {
									try {
										mOutputStream = new DataOutputStream(mSocket.getOutputStream());
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// With no socket left, nothing can be written, so the sender
								// thread ends.
								if (mOutputStream == null) {
									break;
								}
								String strEvent = event.toJsonString();
								// Events that give no JSON text are skipped, not sent.
								if (strEvent == null) {
									continue;
								}
								mOutputStream.write(strEvent.getBytes());
								mOutputStream.flush();
								if (event.getType() == WltScreenEvent.Type.CMD_STOP) {
									break;
								}
								
							} catch (IOException e) {
								// Dropping the socket reference makes later Send calls return
								// without queueing, and the loop then waits in take for an event
								// that never comes.
								e.printStackTrace();
								mOutputStream = null;
								mInputStream = null;
								mSocket = null;
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
							
							
						}
							
						
					}
					
				}
			});
		}
		mSendEventThread.start();
		start();
		// Queued after both threads have started, so it is the first event the server receives.
		Send(new WltScreenEvent(null, WltScreenEvent.Type.CMD_START, 0));
		
		
	}
	
	public void Stop(){
		Send(new WltScreenEvent(null, WltScreenEvent.Type.CMD_STOP, 0));
		// the sender ends once it has written CMD_STOP, before the socket is closed
		try {
			mSendEventThread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Still needed if the one-second wait ran out while the sender was blocked in take.
		mSendEventThread.interrupt();
		mSendEventThread = null;
		mEventProceedInterface = null;
		mOutputStream = null;
		mInputStream = null;
		try {
			if (mSocket != null) 
			{
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Connects at once and throws if the server cannot be reached. No thread runs until Start.
	 */
	public Client(InetAddress address) throws IOException {
		Configs.myDebugLog("Making client: ");
		mSocket = new Socket(address, Configs.PORT);
		
	}
	
	/**
	 * Returns -1 and keeps the current handler when given null. Set the handler before Start,
	 * because run installs the default when none is set.
	 */
	public int SetProceedEvent(EventProceedInterface eventProceedInterface){
		if (eventProceedInterface == null) {
			return -1;
		}
		mEventProceedInterface = eventProceedInterface;
		return 0;
	}
	
	/**
	 * Returns 1 both when the event is queued and when it is silently dropped because the queue or
	 * socket is gone. Returns -1 only if interrupted while waiting for queue space.
	 */
	public int Send(WltScreenEvent event){
		Configs.myDebugLog("client send evetnt");
		if (mBlockingQueueEvent != null && mSocket != null) {
			try {
				mBlockingQueueEvent.put(event);
				return 1;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
			
		}
		return 1;
	}
	
	/**
	 * Default handler: it only renames and logs the event and writes nothing back.
	 */
	private class ProceedEvent implements EventProceedInterface{
		
		@Override
		public int Proceed(WltScreenEvent event, OutputStream os) {
			if (event == null) {
				return -1;
			}
			Configs.myDebugLog("Client processed the event");
			event.setName("ClientProceed");
			event.toString();
			return 0;
		}
		
	}
	
	@Override
	public void run()
	{
		Configs.myDebugLog("client start event");
		if (mSocket == null) {
			// A null queue makes every later Send a no-op. The handler is told IDLE so it learns
			// that there is no connection.
			mBlockingQueueEvent = null;
			Configs.myDebugLog("client null");
			if (mEventProceedInterface != null) {
				mEventProceedInterface.Proceed(new WltScreenEvent(null,WltScreenEvent.Type.IDLE,0), null);
			}
			return;
		}
		
		
		if (mEventProceedInterface == null) {
			mEventProceedInterface = new ProceedEvent();
		}
		int nCounter = 0;
		try {
			if(mInputStream == null) {
				mInputStream = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
			}

			while(!Thread.currentThread().isInterrupted())
			{
				// readLine returns null at end of stream. Twenty such reads with 50 ms sleeps give
				// about one second before the handler receives CMD_STOP.
				String strLine = mInputStream.readLine();
				Configs.myDebugLog("client read=" + strLine);
				// after 20 consecutive empty reads the connection is treated as stopped
				if (strLine == null){
					sleep(50);
					nCounter++;
					if (nCounter == 20) 
					{
						mEventProceedInterface.Proceed(new WltScreenEvent(null,WltScreenEvent.Type.CMD_STOP,0), null);
						break;
					}
					
				}else {
					nCounter = 0;
				}
				
				{
					// Null lines also reach this point, but the handler is called only when
					// parsing yields an event. mOutputStream is created by the sender thread, so
					// it can still be null here.
					WltScreenEvent event = WltScreenEvent.fromJsonString(strLine);
					if (mEventProceedInterface != null && event != null) {
						mEventProceedInterface.Proceed(event, mOutputStream);
					}

						
				}
			}
			
			
		} catch (IOException e) {
			Configs.myErrLog("Client run failed");
		} catch (InterruptedException e) {
			Configs.myErrLog("sleep erro");
		} finally {
			// Clearing the queue and the socket makes later Send calls no-ops once the read loop
			// has ended.
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				mSocket = null;
				mOutputStream = null;
				mInputStream = null;
				mBlockingQueueEvent = null;
			} catch (IOException e2) {
				Configs.myErrLog("Client close failed " + e2);
			}
		}
	}

}
