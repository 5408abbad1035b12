/*
 * Loads a file of id-keyed sections and returns one section as a byte copy or a UTF-8 string.
 * readString decodes what readBytes returns. readBytes asks readSections for the whole
 * id-to-buffer map, picks one id and copies that buffer's live bytes out. readSections opens the
 * file read-only, lets SectionParser load and parse the channel, and closes both handles before
 * returning. Each call reopens and re-parses the whole file, and a missing file, a parse error or
 * an absent id all come back as null.
 */
package com.d.a.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

/**
 * Reads id-keyed sections from a file.
 */
public final class MappedFileReader {
    private MappedFileReader() {
    }

    /**
     * Reads string chunk from given file.
     */
    public static String readString(File file, int sectionId) {
        byte[] data = readBytes(file, sectionId);
        if (data == null) {
            return null;
        }
        try {
            // Java platforms must support UTF-8, so the catch below is not expected to run.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads binary chunk from given file.
     */
    public static byte[] readBytes(File file, int sectionId) {
        Map<Integer, ByteBuffer> map = readSections(file);
        if (map == null) {
            return null;
        }

        // The section id is autoboxed to an Integer key, and an id not in the map gives null.
        ByteBuffer byteBuffer = map.get(sectionId);
        if (byteBuffer == null) {
            return null;
        }

        return toByteArray(byteBuffer);
    }

    /**
     * Converts a byte buffer to byte array.
     */
    private static byte[] toByteArray(ByteBuffer byteBuffer) {
        byte[] array = byteBuffer.array();
        int offset = byteBuffer.arrayOffset();
        // Copies only the bytes between position and limit, shifted by the backing array offset:
        // with offset 4, position 2 and limit 10 it copies array indices 6 to 13, which is eight
        // bytes.
        return Arrays.copyOfRange(
                array, offset + byteBuffer.position(),
                offset + byteBuffer.limit()
        );
    }

    /**
     * Reads the sections map from the file; returns null when it cannot be read or parsed.
     */
    private static Map<Integer, ByteBuffer> readSections(File file) {
        RandomAccessFile rand = null;
        FileChannel channel = null;
        try {
            rand = new RandomAccessFile(file, "r");
            channel = rand.getChannel();

            // Only the buffer half of the loaded pair is used here; the Long half is ignored.
            Pair2<ByteBuffer, Long> tuple = SectionParser.load(channel);
            ByteBuffer mapped = tuple.getFirst();
            return SectionParser.parse(mapped);
        } catch (IOException | SectionParseException e) {
            return null;
        } finally {
            // The channel is closed before its file. Close failures are dropped, so they cannot
            // replace the result already being returned.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                }
            }
            if (rand != null) {
                try {
                    rand.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
