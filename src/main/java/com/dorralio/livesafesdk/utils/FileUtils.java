/*
 * Maps between URLs, file extensions and MIME types through Android's MimeTypeMap, and checks a
 * byte count against a 100 MB limit.
 */
package com.dorralio.livesafesdk.utils;

import android.webkit.MimeTypeMap;

public class FileUtils {

    public static String getMimeType(String url) {
        String type = null;
        // The extension is taken from the URL string alone, not from the file's contents.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // Fallback for extensions the platform map does not resolve
            if (type == null) {
                switch (extension) {
                    case "mp4":
                        type = "video/mp4";
                        break;
                    case "jpg":
                        type = "image/jpeg";
                        break;
                    case "aac":
                        type = "audio/aac";
                        break;
                }
            }
        }

        return type;
    }

    public static String getFileExtFromMimeType(String mimeType) {
        String extension = null;

        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        return extension;
    }

    public static boolean checkFileSizeExceedsMax(long sizeInBytes) {
        // Both divisions truncate, so the limit is crossed only at 101 full MiB: 105,000,000 bytes
        // gives 102,539 KB, then 100 MB, which is not above 100, so the method returns false.
        long sizeInKb = sizeInBytes / 1024;
        long sizeInMb = sizeInKb / 1024;

        return sizeInMb > 100L;
    }
}
