package com.dorralio.livesafesdk.tip

import android.support.v4.content.FileProvider

/**
 * Adds nothing to FileProvider; all file and URI handling is inherited unchanged.
 */
class MediaContentProvider: FileProvider()
