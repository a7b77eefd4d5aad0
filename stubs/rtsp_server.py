#!/usr/bin/python3
"""Stand-in for the remote machine's screen stream (a peer for runs and tests, not app code).

Serves an H.264 test picture (1280x720) at rtsp://127.0.0.1:PORT/v0 with GStreamer's RTSP server.
Usage: /usr/bin/python3 stubs/rtsp_server.py [PORT]   (PORT defaults to 554, the app's port)
"""
import sys

import gi

gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address('127.0.0.1')
server.set_service(sys.argv[1] if len(sys.argv) > 1 else '554')
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch('( videotestsrc is-live=true ! video/x-raw,width=1280,height=720,framerate=15/1 '
                   '! x264enc tune=zerolatency speed-preset=ultrafast key-int-max=15 '
                   '! rtph264pay name=pay0 pt=96 config-interval=1 )')
factory.set_shared(True)
server.get_mount_points().add_factory('/v0', factory)
if server.attach(None) == 0:
    sys.exit('cannot listen on port ' + server.get_service())
print('rtsp://127.0.0.1:%s/v0' % server.get_service(), flush=True)
GLib.MainLoop().run()
