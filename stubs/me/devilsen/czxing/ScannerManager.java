package me.devilsen.czxing;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the code-scanner library (not served): the scanner settings of one activity.
 */
public class ScannerManager {
    private final ScanOption scanOption = new ScanOption();

    /**
     * The activity is dropped; the library keeps it so that start() can open its scan screen.
     */
    ScannerManager(Activity activity) {
    }

    public ScannerManager setBorderSize(int borderSize) {
        scanOption.borderSize = borderSize;
        return this;
    }

    /**
     * The look of the scan box, handed to the scan screen in its intent.
     */
    public static class ScanOption implements Parcelable {
        /**
         * Only borderSize has a setter here, unlike in the library, so the colours stay 0.
         */
        private int cornerColor;
        private int borderColor;
        private int borderSize;
        private List<Integer> scanLineColors = new ArrayList<>();

        public ScanOption() {
        }

        protected ScanOption(Parcel in) {
            cornerColor = in.readInt();
            borderColor = in.readInt();
            borderSize = in.readInt();
            in.readList(scanLineColors, Integer.class.getClassLoader());
        }

        public int getCornerColor() {
            return cornerColor;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public List<Integer> getScanLineColors() {
            return scanLineColors;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(cornerColor);
            dest.writeInt(borderColor);
            dest.writeInt(borderSize);
            dest.writeList(scanLineColors);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ScanOption> CREATOR = new Creator<ScanOption>() {
            @Override
            public ScanOption createFromParcel(Parcel in) {
                return new ScanOption(in);
            }

            @Override
            public ScanOption[] newArray(int size) {
                return new ScanOption[size];
            }
        };
    }
}
