/*
 * Runs the viewing side of a remote screen: it checks an address and resolution, opens a control
 * connection, pulls an RTSP stream, decodes it onto a SurfaceView and sends touches and back
 * presses to the sender. play only validates and posts the first message; a private handler thread
 * then runs setup as a chain in which each step posts the next: connect, start the frame source,
 * attach surface callbacks, report readiness, start decoding. The surface callbacks create and
 * stop the decoder and record the view's screen bounds, which the touch path uses to turn pixels
 * into fractions. setSurfaceView must come before play, and Destroy ends the chain and stops what
 * it built.
 */
package com.mireren.remote.controll.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mireren.remote.communication.Client;
import com.mireren.remote.communication.EventProceedInterface;
import com.mireren.remote.communication.WltScreenEvent;
import com.mireren.rtsp.frame.DecodeBuffer;
import com.mireren.rtsp.frame.RtspFrameJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 这个类处理了client端的通信、解码、显示等重要功能。
 * 注意：
 * 1、需要传入显示解码结果的{@link SurfaceView}；
 * 2、分辨率的宽和高都需要大于等于480。
 */

public class ControlCLient {
	private String TAG = "ControlCLient";

	/**
	 * When false, the touch and back-key methods still run and return as usual but send nothing.
	 */
	private boolean SEND_TOUCH_EVENT = true;    // just for debug
	private boolean SEND_KEY_EVENT = true;        // just for debug

	private RtspFrameJni mRtspFrameJni = null;
	private DecodeBuffer mDecodeFrameBuffer = null;		//只进行H264视频流的解码，不用于PCM音频流的解码

	private SurfaceView mSurfaceView = null;
	private Client mClient = null;
	private Context mContext = null;

	// scale
	private int mVideoWidth=0;
	private int mVideoHeight=0;

	/**
	 * Screen bounds of the SurfaceView, written by surfaceChanged. They stay zero until it runs,
	 * so before then any positive coordinate normalizes to -1 and the touch carries no position.
	 */
	private int mViewLeft = 0;
	private int mViewTop = 0;
	private int mViewBottom = 0;
	private int mViewRight = 0;
    private long mBackPressedTime=0;

	// interfaces
	private ControlCLientCallBack mControlClientCallBack = null;
	private ControlCLientHandler mControlCLientHandler = null;
	/**
	 * Kept so the next ADD_SURFACEVIEW_CALLBACK can remove it before adding a new one.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = null;
	// Constructures & public functions
	public ControlCLient(Context context, ControlCLientCallBack con) {

		// With a null context the handler thread is never created, and play later stops at its own
		// context check.
		mControlClientCallBack = con;
		if (context == null) {
			if (mControlClientCallBack != null)
				mControlClientCallBack.OnDebugMsgComing("Context is null");
			return;
		}
		mContext = context;
		mControlCLientHandler = new ControlCLientHandler(mControlClientCallBack);
	}

	public void setSurfaceView(SurfaceView surfaceView) {
		mSurfaceView = surfaceView;
	}

    /* 本函数会启动解码线程并开始显示解码结果
     * @param    videoaddress ：视频源的rtsp地址或ip地址
     * @param    width : 要显示的分辨率的宽
     * @param    height：要显示的分辨率的高
     *
     */
	public void play(String videoaddress, int width,
					 int height) {
		// The size is stored before any check, so a rejected call still overwrites the values the
		// decoder is later built with.
		mVideoWidth=width;
		mVideoHeight=height;
		System.out.println("mV--"+mVideoWidth+" mV:"+mVideoHeight);
		if (mContext == null) {
			if (mControlClientCallBack != null)
				mControlClientCallBack.OnDebugMsgComing("Context is null");
			return;
		}

		if (!isRTSPAddress(videoaddress) && !isIPAddress(videoaddress)) {
			if (mControlClientCallBack != null)
				mControlClientCallBack.OnDebugMsgComing("IP is wrong");
			return;
		}

		if (mSurfaceView == null) {
			if (mControlClientCallBack != null)
				mControlClientCallBack.OnDebugMsgComing("mSurfaceView is null");
			return;
		}

		if (mVideoWidth < 480 || mVideoHeight < 480) {
			if (mControlClientCallBack != null)
				mControlClientCallBack.OnDebugMsgComing("mVideoWidth or  mVideoHeight is wrong");
			return;
		}
		// Only queues the work: resolving, connecting and starting the stream happen on the
		// handler thread, so this returns before any of it is done.
		mControlCLientHandler.SendMsg(mControlCLientHandler.CONFIG_CONTROL, videoaddress);
		return;
	}

	/**
	 * Ends the setup chain, then stops the frame source, the decoder and the control connection.
	 */
	public boolean Destroy() {
		// Steps not yet run are dropped, and the one under way is waited for, so that what it
		// made is stopped below.
		Looper looper = mControlCLientHandler.mHandler.getLooper();
		looper.quit();
		try {
			looper.getThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Stops the broadcast listening started by AutoGetIp, then the frame source, the decoder
		// and the control connection, dropping each reference so that a later null check skips it.
		Client.StopReceiveBroadcast();
		if (mRtspFrameJni != null) {
			mRtspFrameJni.stop();
			mRtspFrameJni = null;
		}

		if (mDecodeFrameBuffer != null) {
			mDecodeFrameBuffer.stop();
			mDecodeFrameBuffer = null;

		}
		if (mClient != null) {
			mClient.Stop();
			mClient = null;
		}

		if (mSurfaceView != null) {
			mSurfaceView.setVisibility(View.GONE);
			mSurfaceView = null;
		}
		return true;
	}

	/* 监听PC端广播，获得PC的ip及分辨率值，当ip无法从穿透获得使用，可以用此方法
	 *
	 */
	public void AutoGetIp() {
		Log.d(TAG, "AutoGetIp " + " ReceiveBroadcastl");
		// A valid broadcast only reaches OnServerInfoComing; nothing here calls play.
		Client.ReceiveBroadcast(new ProceedBroadcast());
	}

	/**
	 * Stretches the view to fill its parent, and when the size changes, surfaceChanged recomputes
	 * the bounds that touch normalization uses. Returns true even with no view.
	 */
	public boolean OnFullScreen() {
		if (mSurfaceView != null) {
			ViewGroup.LayoutParams layoutP = mSurfaceView.getLayoutParams();
			layoutP.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutP.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mSurfaceView.setLayoutParams(layoutP);
		}
		return true;
	}

	/**
	 * 发送触摸事件到PC端
	 *
	 * @param ev : Client接受到的用户触摸事件
	 **/
	public boolean isDispatchedTouchEvent(MotionEvent ev) {
		Log.d(TAG, "dispatchTouchEvent " + ev);
		// Returns false only when no connection exists; multi-touch events are not sent but still
		// return true. A single pointer is normalized to fractions of the view, so x=540 in a view
		// from 0 to 1080 gives 0.5, and is sent as CMD_TOUCH with source ID 1. A point outside the
		// view gives -1, and the event goes out with no motion part.
		if (mClient == null)
			return false;
		WltScreenEvent.serializeableEvent serializeAbleMotionEvent = null;
		if (ev.getPointerCount() == 1) {
			Log.d(TAG, "dispatchTouchEvent x=" + NormalizeX(ev.getX()) + ";y=" + NormalizeY(ev.getY()));
			serializeAbleMotionEvent = new WltScreenEvent.serializeableEvent(ev.getDownTime(),
					ev.getEventTime(), ev.getAction(),
					NormalizeX(ev.getX()),
					NormalizeY(ev.getY()),
					ev.getMetaState());
			if (SEND_TOUCH_EVENT)
				mClient.Send(new WltScreenEvent(serializeAbleMotionEvent, WltScreenEvent.Type.CMD_TOUCH, 1));
		}
		return true;
	}

	// 认识PC端广播的IP和分辨率的回调类
	private class ProceedBroadcast implements Client.HandlerBroadCast {
		@Override
		public void doHandler(String broadcastMsg) {
			// The host must pass isIPAddress and both sizes must parse as integers, or nothing is
			// reported. The address is rebuilt as an rtsp URL on port 554 with path v0, and the
			// callback takes height before width.
			if (broadcastMsg.startsWith("MSG=")) {
				Log.d(TAG, "AutoGetIp " + "ipString");
				// 格式：MSG=ip###宽###高
				String ip = broadcastMsg.substring("MSG=".length());
				String[] ss = ip.split("###");
				if (ss.length >= 3 && isIPAddress(ss[0])) {
					int videoWidth;
					int videoHeight;
					try {
						videoWidth = Integer.parseInt(ss[1]);
						videoHeight = Integer.parseInt(ss[2]);
					} catch (NumberFormatException e) {
						Log.d(TAG, "AutoGetIp " + "invalid broadcast message");
						return;
					}
					ip = "rtsp://" + ss[0] + ":554/v0";
					if (mControlClientCallBack != null)
						mControlClientCallBack.OnServerInfoComing(ip, videoHeight, videoWidth);
					Log.d(TAG, "width=" + ss[1] + ";height" + ss[2]);
				}
			}
		}
	}

	// something about keyback
	public void SendBackPress() {
		// Unlike isBackPressedProceed, this sends every time it is called. Key events carry no
		// motion data and use the back key code as source ID.
		if (SEND_KEY_EVENT && mClient != null) {
			mClient.Send(new WltScreenEvent(null, WltScreenEvent.Type.CMD_KEY, KeyEvent.KEYCODE_BACK));
		}
	}

	// something about keyback
	public boolean isBackPressedProceed() {
		// A call less than 1000 ms after the last sent back key returns false without sending. For
		// example, with the last send at 5000, a call at 5600 gives false, while one at 6200 sends
		// and stores 6200. The time is stored even when SEND_KEY_EVENT suppresses the send.
		long nowtime=SystemClock.uptimeMillis();
		Log.d(TAG,"nowtime="+nowtime+"; backpresstime="+mBackPressedTime);
		if(mClient==null)
			return false;
		if(nowtime-mBackPressedTime<1000)
			return false;
		if (SEND_KEY_EVENT)
			mClient.Send(new WltScreenEvent(null, WltScreenEvent.Type.CMD_KEY, KeyEvent.KEYCODE_BACK));
		Log.d(TAG,"send keyback");
		mBackPressedTime=nowtime;
		return true;
	}

	// private functions
	private float NormalizeX(float ori) {
		if (ori < mViewLeft)
			return -1;
		if (ori > mViewRight)
			return -1;
		return (ori - mViewLeft) / (mViewRight - mViewLeft);
	}

	private float NormalizeY(float ori) {
		if (ori < mViewTop)
			return -1;
		if (ori > mViewBottom)
			return -1;
		return (ori - mViewTop) / (mViewBottom - mViewTop);
	}

	/**
	 * @param    debug_write_to_file :true 解码过程中需要调试码流
	 * @param        debug_file_path :当debug_write_to_file选中时，需要指定码流存放路径（ 必须拥有sd卡的读写权限！！ ）
	 */

	private void GetFrameAndDecode(final Boolean debug_write_to_file, final String debug_file_path, final Boolean loop) {
		// The thread only prepares a debug file. With debug_write_to_file true it creates the file
		// if needed (default /sdcard/h264), opens it truncated and closes it again; with false, as
		// START_DECODE passes, it does nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileOutputStream out = null;
				try {
					if (debug_write_to_file) {
						String filepath = ((debug_file_path != null) ? (debug_file_path) : ("/sdcard/h264"));
						{
							File f = new File(filepath);
							if (!f.exists())
								f.createNewFile();
							out = new FileOutputStream(f, false);
						}
					}
					if (out != null) {
						out.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	// interfaces
	public interface ControlCLientCallBack {
		// DEBUG信息
		public int OnDebugMsgComing(String exception);

		// 解码线程已经开始，指出 该解码的视频格式及分辨率
		public int OnDecoderPrepared(String callbackmsg, int code);

		// 和服务器建立连接之后，返回服务器信息
		public int OnServerInfoComing(String ip, int videoheight, int videowidth);

		// server端已关闭
		public int OnServerShutdown(String msg, int code);

		// ip不合法
		public int OnServerIpIsInvalid(String msg, int code);
	}

	/**
	 * Owns a HandlerThread whose Looper runs the setup messages one at a time in posting order.
	 * Each case posts the next step, so a step that fails ends the chain there, and Destroy quits
	 * this Looper to stop it.
	 */
	private class ControlCLientHandler {
		public static final int CONFIG_CONTROL = 1;
		public static final int CONFIG_SCREENCAST = 2;
		public static final int SHOW_DECODE_VIEW = 3;
		public static final int START_DECODE = 4;
		public static final int DISPATCH_KEY_EVENT = 5;
		public static final int DISPATCH_TOUCH_EVENT = 6;
		public static final int ADD_SURFACEVIEW_CALLBACK = 7;

		private ControlCLientCallBack mCLientCallBack;
		private Handler mHandler = null;

		public void SendMsg(int what, Object obj) {
			Message m = mHandler.obtainMessage(what, obj);
			mHandler.sendMessage(m);
		}

		public ControlCLientHandler(ControlCLientCallBack callback) {
			HandlerThread t = new HandlerThread("com.mireren.remote.control.ControlCLient");
			t.start();
			mCLientCallBack = callback;
			mHandler = new Handler(t.getLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message m) {

					switch (m.what) {
						case CONFIG_CONTROL:
							// determine the ip address
							String video_address = "";
							try {
								video_address = (String) m.obj;
								// getByName may do a network name lookup, which runs on the
								// handler thread here; for an rtsp address only the host before
								// the first colon is used.
								InetAddress address = InetAddress.getByName(getIpFromRtsp(video_address));

								Log.d(TAG, "Making client: bind address =" + address);

								if (mClient != null) {
									mClient.Stop();
								}
								mClient = new Client(address);
								if (mClient != null) {
									mClient.SetProceedEvent(new EventProceedInterface() {

										@Override
										public int Proceed(WltScreenEvent e, OutputStream out) {
											// Incoming events from the sender are only checked for
											// CMD_STOP, which is reported as a server shutdown;
											// all other events are ignored.
											if (e.getType() == WltScreenEvent.Type.CMD_STOP) {
												if (mCLientCallBack != null)
													mCLientCallBack.OnServerShutdown("server has shutdown ", 0);
											}
											return 0;
										}


									});
									mClient.Start();
								}
								SendMsg(CONFIG_SCREENCAST, video_address);
							} catch (UnknownHostException e) {
								e.printStackTrace();
								return false;
							} catch (IOException e) {
								e.printStackTrace();
								if (mCLientCallBack != null)
									mCLientCallBack.OnServerIpIsInvalid("Ip is invalid", 0);
								mClient = null;
								return false;
							}
							break;

						case CONFIG_SCREENCAST:
							String ip = (String) m.obj;
							{
								if (mRtspFrameJni != null) {
									mRtspFrameJni.stop();
								}
								mRtspFrameJni = new RtspFrameJni();
								if (ip.startsWith("rtsp://")) {
									mRtspFrameJni.init(1, ip);
								} else {
									ip = "rtsp://" + ip + ":554/v0";
									mRtspFrameJni.init(1, ip);
								}

								mRtspFrameJni.start();
								SendMsg(ADD_SURFACEVIEW_CALLBACK, null);
							}
							break;
						case SHOW_DECODE_VIEW:
							if (mCLientCallBack != null)
								mCLientCallBack.OnDecoderPrepared("prepare to show view", 0);
							SendMsg(START_DECODE, "");
							break;
						case START_DECODE:
							GetFrameAndDecode(false, null, false);
							break;
						case ADD_SURFACEVIEW_CALLBACK:
							// surfaceCreated builds the H264 (video/avc) decoder at the size given
							// to play, fed by the frame source started in CONFIG_SCREENCAST, and
							// surfaceDestroyed stops that decoder.
							if (mSurfaceView != null) {
								// one callback at a time, also when play is called again
								mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
								mSurfaceView.getHolder().addCallback(mSurfaceCallback = new SurfaceHolder.Callback() {
									@Override
									public void surfaceDestroyed(SurfaceHolder holder) {
										if (mDecodeFrameBuffer != null)
											mDecodeFrameBuffer.stop();
									}

									@Override
									public void surfaceCreated(SurfaceHolder holder) {
										System.out.println("mmmmmmmmmm:"+mVideoHeight+"  "+mVideoWidth);
										mDecodeFrameBuffer = new DecodeBuffer(
												holder.getSurface(),
												"video/avc",
												mVideoWidth,
												mVideoHeight,
												mRtspFrameJni);

										if (mDecodeFrameBuffer != null) {
											mDecodeFrameBuffer.start();
										}
									}

									@Override
									public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
										if (mSurfaceView == null) {
											Log.e(TAG, "mSurfaceView is null in surfaceChanged");
											return;
										}
										// Bounds are the view's screen position plus its current
										// size, so left 0, top 100 and height 600 give bottom 700.
										int[] local = new int[]{0, 0};
										mSurfaceView.getLocationOnScreen(local);
										mViewLeft = local[0];
										mViewTop = local[1];
										mViewBottom = mViewTop + mSurfaceView.getHeight();
										mViewRight = mViewLeft + mSurfaceView.getWidth();
										Log.d(TAG, " x=" + mViewLeft + " x=" + mViewRight
												+ " y=" + mViewTop + " y=" + mViewBottom);
									}
								});
							}
							SendMsg(SHOW_DECODE_VIEW, "");
							break;
						default:
							// nothing to do here
							break;
					}

					return false;
				}
			});
		}

	}

	private static String getIpFromRtsp(String video_url) {
		String ip = video_url;
		if (video_url.startsWith("rtsp://")) {
			String s = video_url.substring("rtsp://".length());
			String ss[] = s.split(":");
			if (ss.length > 0) {
				ip = ss[0];
			} else {
				ip = null;
			}
		}
		return ip;
	}

	/**
	 * A path with no port stays joined to the host piece and fails the IP test.
	 */
	private static boolean isRTSPAddress(String address) {
		if (address.startsWith("rtsp://")) {
			String s = address.substring("rtsp://".length());
			String ss[] = s.split(":");
			if (ss.length > 0 && isIPAddress(ss[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 这是查询网络连接状态的方法
	 * 需要添加权限：
	 * android.permission.ACCESS_NETWORK_STATE
	 * <p/>
	 *
	 * @return 有任一网络处于已连接状态时返回true
	 */
	public static boolean isConnectingToInternet(Context con) {
		if (con == null)
			return false;
		ConnectivityManager connectivity = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// True as soon as any network reports CONNECTED; a null context or service gives
				// false.
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否是符合ip地址的字符串
	 *
	 * @param address :要匹配的地址
	 * @return : true-符合ip地址的字符串 ， false-不符合ip地址
	 */
	private static boolean isIPAddress(String address) {
		if (address == null)
			return false;
		// Each octet is a one or two digit number, 100-199, 200-249 or 250-255, and matches()
		// requires the whole string to be four such octets. So 256, or a three-digit value with a
		// leading zero, is rejected.
		String n = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])"
				+ "\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])"
				+ "\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])"
				+ "\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
		Pattern p = Pattern.compile(n);
		Matcher m = p.matcher(address);
		return m.matches();
	}


}
