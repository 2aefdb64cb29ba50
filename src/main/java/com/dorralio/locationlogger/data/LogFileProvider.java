package com.dorralio.locationlogger.data;

import android.support.v4.content.FileProvider;

/**
 * This class can be used to share files.
 */
public class LogFileProvider extends FileProvider {
}
