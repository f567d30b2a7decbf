/*
 * Copies one file stream into another through their channels, replacing the target's contents and
 * closing both channels even when a step fails.
 */
package ru.elrelix.app.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    // copies the whole file and closes both streams
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Truncating first leaves no old bytes past the copied length when the target was
            // larger; an empty source leaves the target empty.
            toChannel.truncate(0);
            long position = 0, size = fromChannel.size();
            while (position < size) {
                // transferTo may move fewer bytes than asked, so the loop repeats from the new
                // position until size is reached.
                position += fromChannel.transferTo(position, size - position, toChannel);
            }
        } finally {
            try {
                if (fromChannel != null) fromChannel.close();
            } finally {
                // The nested finally closes the target channel even if closing the source throws.
                if (toChannel != null) toChannel.close();
            }
        }
    }
}
