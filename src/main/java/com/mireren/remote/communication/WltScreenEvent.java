/*
 * Carries one remote-control event (touch, key, start, stop, data or idle) between the two ends of
 * a screen-sharing link, either by Java serialization or as one JSON line. MotionEvent cannot be
 * serialized, so touch data travels in the nested serializeableEvent as fractions of the sender's
 * view. getSerializedMotionEvent scales those fractions to the receiver's resolution and rebuilds
 * a MotionEvent. toJsonString and fromJsonString are a matched pair: the type travels as a numeric
 * code and comes back through fromIntToType, while name and date are not sent and are recreated on
 * arrival.
 */
package com.mireren.remote.communication;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WltScreenEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * {@link #mSerializeableEvent}是要传递的事件，{@link #mDate}是事件发生的时间，{@link #mType}是事件的类型
     *
     **/
    public enum Type {
        CMD_DATA,
        CMD_STOP,
        CMD_START,
        CMD_TOUCH,
        CMD_KEY,
        IDLE
    }

    /**
     * 由于{@link MotionEvent}发生序列化异常，不是java.io.Serializable而是android.os.Parcelable。
     * 这个类用来代替{@link MotionEvent}传递
     **/
    public static class serializeableEvent implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Filled from a MotionEvent; ControlCLient stores x and y here as fractions of its view,
         * or -1 when the touch fell outside it.
         */
        long mDownTime; // from MotionEvent
        long mEventTime;// from MotionEvent
        int mAction;    // from MotionEvent
        float mX;       // from MotionEvent
        float mY;       // from MotionEvent
        int mMetaState; // from MotionEvent

        public serializeableEvent(long downTime, long eventTime, int action, float x, float y, int meta) {
            mDownTime = downTime;
            mEventTime = eventTime;
            mAction = action;
            mX = x;
            mY = y;
            mMetaState = meta;
        }

    }

    /**
     * Only action, position and meta state are carried over: the new event's down time and event
     * time are both the current uptime, so mDownTime and mEventTime are ignored. A null input
     * gives null.
     */
    public static MotionEvent serializeableEvent2MotionEvent(serializeableEvent event) {
        if (event == null)
            return null;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, event.mAction, event.mX, event.mY, event.mMetaState);
    }

    private Date mDate = null; // 事件发送的时间
    private String mName = null; // 事件的名字
    private serializeableEvent mSerializeableEvent = null;
    private Type mType = Type.IDLE; // 事件的类型

    private int mSourceID = 0;

    public WltScreenEvent(serializeableEvent event, Type type, int sourceID) {
        mDate = new Date();
        mName = "WltScreenEvent";
        // A coordinate of exactly -1 marks a touch outside the sender's view, so the motion part
        // is dropped and the event keeps only its type and source; for example x=-1, y=0.3 leaves
        // mSerializeableEvent null.
        if (event == null || event.mX == -1 || event.mY == -1) {
            mSerializeableEvent = null;
        } else {
            mSerializeableEvent = event;
        }
        mSourceID = sourceID;
        mType = type;
    }

    /**
     * 得到按给定分辨率换算后的MotionEvent
     *
     * @param ClientWidth  : Client端手机或者平板的宽
     * @param ClientHeight : Client端手机或者平板的高度
     **/
    public MotionEvent getSerializedMotionEvent(int ClientWidth, int ClientHeight) {
        // Overwrites the stored fractions with pixel values before building the event, so x=0.5
        // with ClientWidth 1080 becomes 540. With no motion part the result is null.
        if (mSerializeableEvent != null) {
            mSerializeableEvent.mX = ClientWidth * mSerializeableEvent.mX;
            mSerializeableEvent.mY = ClientHeight * mSerializeableEvent.mY;
        }
        return serializeableEvent2MotionEvent(mSerializeableEvent);
    }

    public void setSourceID(int id) {
        mSourceID = id;
    }

    public int getSourceID() {
        return mSourceID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDate() {
        mDate = new Date();
    }

    public Date getDate() {
        return mDate;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Wire codes run from 10 to 14 for the five command types, and IDLE becomes 15; fromIntToType
     * is the inverse and maps 15 or any unknown code to IDLE.
     */
    public static int fromTypeToInt(Type type) {
        if (type == Type.CMD_TOUCH)
            return 10;
        if (type == Type.CMD_KEY)
            return 11;
        if (type == Type.CMD_START)
            return 12;
        if (type == Type.CMD_STOP)
            return 13;
        if (type == Type.CMD_DATA)
            return 14;
        return 15;
    }

    public static Type fromIntToType(int type) {
        if (type == 10)
            return Type.CMD_TOUCH;
        if (type == 11)
            return Type.CMD_KEY;
        if (type == 12)
            return Type.CMD_START;
        if (type == 13)
            return Type.CMD_STOP;
        if (type == 14)
            return Type.CMD_DATA;
        return Type.IDLE;
    }

    @Override
    public String toString() {
        StringBuffer serializableEventStr = new StringBuffer();
        // The text is built, and sent to the debug log, only when both date and motion part are
        // present; otherwise the empty string is returned.
        if (mDate != null && mSerializeableEvent != null) {
            serializableEventStr.append("Event name=").append(mName)
                    .append(";date=").append(mDate.getTime()).append(";sourceID=")
                    .append(mSourceID).append(";motion  event action=").append(mSerializeableEvent.mAction)
                    .append(";down time=").append(mSerializeableEvent.mDownTime)
                    .append(";x=").append(mSerializeableEvent.mX).append(";y=").append(mSerializeableEvent.mY);
            Configs.myDebugLog(serializableEventStr.toString());
        }
        return serializableEventStr.toString();
    }

    public String toJsonString() {
        // Substitutes an all-zero motion part so every field below can be written. This replaces
        // the field on the object itself, and because 0 is not -1 the receiver rebuilds it as a
        // real event at position zero.
        if (mSerializeableEvent == null) {
            mSerializeableEvent = new serializeableEvent(0, 0, 0, 0.0f, 0.0f, 0);
        }
        JSONObject value = new JSONObject();
        try {
            value.put("mAction", mSerializeableEvent.mAction);
            value.put("mDownTime", mSerializeableEvent.mDownTime);
            value.put("mEventTime", mSerializeableEvent.mEventTime);
            value.put("mMetaState", mSerializeableEvent.mMetaState);
            value.put("mX", mSerializeableEvent.mX);
            value.put("mY", mSerializeableEvent.mY);
            value.put("mSourceID", mSourceID);
            // The type code is written as a quoted string, such as "10" for CMD_TOUCH;
            // fromJsonString reads it back with getInt, which in org.json also accepts numeric
            // strings.
            value.put("mType", "" + fromTypeToInt(mType));
        } catch (JSONException e) {
            Configs.myErrLog("toJsonString failed ");
            return null;
        }
        return value + "\n";
    }

    public static WltScreenEvent fromJsonString(String jsonstring) {
        if (jsonstring == null)
            return null;
        try {
            JSONObject json = new JSONObject(jsonstring);
            // A missing key or unreadable value throws JSONException, which is logged and turns
            // into a null result; the coordinates are read as doubles and narrowed to float.
            int mAction = json.getInt("mAction");
            long mDownTime = json.getLong("mDownTime");
            long mEventTime = json.getLong("mEventTime");
            int mMetaState = json.getInt("mMetaState");
            double mX = json.getDouble("mX");
            double mY = json.getDouble("mY");
            int mSourceID = json.getInt("mSourceID");
            Type type = fromIntToType(json.getInt("mType"));
            serializeableEvent serializedEvent = new serializeableEvent(mDownTime, mEventTime, mAction, (float) mX, (float) mY, mMetaState);
            // Building through the constructor reapplies the -1 rule and stamps a fresh date and
            // the default name, since neither travels in the JSON.
            return new WltScreenEvent(serializedEvent, type, mSourceID);
        } catch (JSONException e) {
            Configs.myErrLog("fromJsonString failed");
        }

        return null;
    }
}
