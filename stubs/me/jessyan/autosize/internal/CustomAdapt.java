package me.jessyan.autosize.internal;

/**
 * Stand-in for the screen-adaptation library's interface (not served): an activity that
 * implements it names the size, in dp, its layouts are designed for.
 */
public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
