package com.evsafen.sdk.utils;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

/**
 * The MIME type of a URL from its file extension, or null when unknown.
 */
public class MimeTypes {

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : URLConnection.guessContentTypeFromName(url);
    }
}
