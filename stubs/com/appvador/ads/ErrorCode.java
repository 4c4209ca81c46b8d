package com.appvador.ads;

/**
 * Stand-in for the video ad service's failure reason, which cannot be had here.
 */
public enum ErrorCode {
}
