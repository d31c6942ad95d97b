/*
 * Converts between base64 text and files: one method decodes base64 into a file under a directory,
 * and the other gzips a file's bytes and base64-encodes them.
 */
package com.calnelor.mcdfct.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ZipHelper {

    /**
     * Decodes base64 (line breaks allowed) into dir/name, creating dir when missing.
     */
    public static File convertBase64ToFile(String base64, String dir, String name) throws IOException {
        File folder = new File(dir);
        // The result of mkdirs is not checked; it is false also when the folder already exists.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), Base64.getMimeDecoder().decode(base64));
        return file;
    }

    /**
     * The file's bytes gzipped, then base64-encoded.
     */
    public static String getFile64AndGzip(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(Files.readAllBytes(Paths.get(path)));
        }
        // The bytes are read only after the gzip stream has closed, because closing it writes the
        // trailer the data needs.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
