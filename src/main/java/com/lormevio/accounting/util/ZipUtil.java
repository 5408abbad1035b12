/*
 * Writes files and directory trees into a zip archive, and extracts either all entries or
 * name-matched entries from one. Archiving flattens directories, so each file becomes an entry
 * named by its own file name. Extraction copies each entry with a 1 MB buffer and passes its name
 * through resolveEntryFile, which refuses names whose path lands outside the destination
 * directory.
 */
package com.lormevio.accounting.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 对zip文件进行打包和解压操作
 *
 */
@SuppressWarnings("unchecked")
public class ZipUtil {

    /**
     * Used for the buffered stream wrappers and for each copy buffer; every file copied allocates
     * one buffer of this size.
     */
    private static final int BUFFER_SIZE = 1024*1024; // 1M Byte

    /**
     * 批量压缩文件
     *
     * @param files
     *            : 待压缩的文件
     * @param zipFilePath
     *            : 压缩后的文件路径
     */
    public static void zip(Collection<File> files, File zipFilePath) throws IOException {
        zip(files, zipFilePath, null);
    }
    /**
     * 批量压缩文件
     *
     * @param files
     *            : 待压缩的文件
     * @param zipFilePath
     *            : 压缩后的文件路径
     * @param comment
     *            : 压缩文件的注释
     */
    @SuppressWarnings("resource")
    public static void zip(Collection<File> files, File zipFilePath, String comment)
            throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFilePath), BUFFER_SIZE));
        for (File file : files) {
            addToZip(file, zos);
        }
        // The stream keeps the comment and writes it when the archive is finished, so it must be
        // set before close; a null comment leaves the archive without one.
        zos.setComment(comment);
        zos.close();
    }

    /**
     * Same as the collection overload, with the target and comment first and the files as varargs.
     */
    public static void zip(File zipFilePath, String comment, File... files)
            throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFilePath), BUFFER_SIZE));
        for (File file : files) {
            addToZip(file, zos);
        }
        zos.setComment(comment);
        zos.close();
    }

    private static void addToZip(File file, ZipOutputStream zos) throws IOException {
        if (!file.isDirectory()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                    file), BUFFER_SIZE);
            // Only getName is used, so a file inside nested folders is stored at the root of the
            // archive.
            zos.putNextEntry(new ZipEntry(file.getName()));
            int n;
            while (-1 != (n = bis.read(buffer))) {
                zos.write(buffer, 0, n);
            }
            bis.close();
            zos.flush();
            zos.closeEntry();
        } else {
            // Directories add no entry of their own; only the files under them, at any depth, are
            // written.
            File[] files = file.listFiles();
            for (File innerFile : files) {
                addToZip(innerFile, zos);
            }
        }
    }

    /**
     * 批量解压
     */
    public static void unzip(File zipFilePath, File destDir) throws IOException {
        if (!destDir.exists() || !destDir.isDirectory()) {
            // mkdirs also creates any missing parents of destDir.
            destDir.mkdirs();
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                File targetFile = resolveEntryFile(destDir, entry.getName());
                if (entry.isDirectory()) {
                    // Directory entries only create folders; the rest of the loop handles file
                    // entries.
                    targetFile.mkdirs();
                    continue;
                }
                InputStream is = zipFile.getInputStream(entry);
                if (!targetFile.exists()) {
                    // An archive may list a file before its folder, or have no folder entry at
                    // all, so parent folders are created here.
                    File dir = targetFile.getParentFile();
                    if (!dir.exists())
                        dir.mkdirs();
                }
                OutputStream os = new FileOutputStream(targetFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // Stops on a read of 0 or less.
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                is.close();
                os.close();
            }
        } finally {
            if (zipFile != null)
                zipFile.close();
        }
    }

    public static ArrayList<File> unzipMatching(File zipFilePath, File destDir, String nameMatch) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        if (!destDir.exists() || !destDir.isDirectory()) {
            destDir.mkdir();
        }
        ZipFile zipFile = new ZipFile(zipFilePath);
        for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            // This is a plain case-sensitive substring test: ".db" selects both "book.db" and
            // "data/book.db.bak".
            if(!entry.getName().contains(nameMatch))
                continue;

            File targetFile = resolveEntryFile(destDir, entry.getName());
            InputStream is = zipFile.getInputStream(entry);
            if (!targetFile.exists()) {
                File dir = targetFile.getParentFile();
                if (!dir.exists())
                    dir.mkdirs();
                targetFile.createNewFile();
            }
            OutputStream os = new FileOutputStream(targetFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            is.close();
            os.close();
            // The list holds the written files in archive order; it is empty when no entry
            // matches.
            files.add(targetFile);
        }
        return files;
    }

    private static File resolveEntryFile(File destDir, String entryName) throws IOException {
        File target = new File(destDir, entryName);
        String destPath = destDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/out2 from matching /data/out: for
        // entry "../out2/x" the canonical path /data/out2/x does not start with /data/out/, so an
        // IOException is raised.
        String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    public static ArrayList<String> listEntryNames(File zipFile) throws IOException {
        ArrayList<String> strs = new ArrayList<>();
        Enumeration<?> entries = entries(zipFile);
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Collects every entry name in archive order, directory entries included.
            strs.add(getEntryName(entry));
        }
        return strs;
    }

    public static Enumeration<?> entries(File zipFile) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        return zf.entries();
    }

    public static String getEntryComment(ZipEntry entry) {
        // getComment returns null for an entry that has no comment.
        return entry.getComment();
    }

    public static String getEntryName(ZipEntry entry) {
        return entry.getName();
    }

}
