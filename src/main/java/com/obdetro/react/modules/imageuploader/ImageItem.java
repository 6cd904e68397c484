/*
 * Holds one image's source path, form field name, JPEG quality and size limits.
 */
package com.obdetro.react.modules.imageuploader;

public class ImageItem {
    public String path;
    public String fileKey;
    public int quality;
    public int maxWidth;
    public int maxHeight;
}
