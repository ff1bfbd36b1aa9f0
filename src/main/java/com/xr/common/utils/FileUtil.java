package com.xr.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtil {
    /**
     * Reads the whole file at the url, or returns null where it can't be read.
     */
    public static byte[] getFileStream(String url) {
        try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
