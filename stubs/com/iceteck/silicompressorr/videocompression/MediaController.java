// Stand-in for SiliCompressor's com.iceteck.silicompressorr.videocompression.MediaController.
// Nothing that can be had here transcodes video, so "converting" copies the file unchanged into
// the destination directory; cachedFile is the copy last made.
package com.iceteck.silicompressorr.videocompression;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MediaController {
    public static File cachedFile;

    private static MediaController instance;

    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /** Returns false when the copy fails. */
    public boolean convertVideo(String sourcePath, File destDir) {
        File source = new File(sourcePath);
        String name = source.getName();
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".mp4";
        destDir.mkdirs();
        File out = new File(destDir, "VIDEO_" + System.currentTimeMillis() + extension);
        try {
            Files.copy(source.toPath(), out.toPath());
        } catch (IOException e) {
            return false;
        }
        cachedFile = out;
        return true;
    }
}
