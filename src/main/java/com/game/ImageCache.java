package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// ImageCache — simple image pool so each image is decoded once.
// Uses a Vector-of-Vectors pattern: dirs -> names -> images (parallel lists).
public final class ImageCache {

    private static ImageCache instance;
    /**
     * dirs, names and images share one index per group. A new group is appended to all three
     * together, so the indexes stay aligned.
     */
    private Vector dirs = new Vector();            // group keys
    private Vector names = new Vector();           // parallel vector of image names per group
    private Vector images = new Vector();          // parallel vector of loaded Image objects

    private ImageCache() {}

    // Singleton accessor.
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    // Look up an image by group + name; load from /group/file if not cached.
    // After the first call, returns the decoded Image directly from memory.
    public final Image loadImage(String group, String file) {
        int idx = -1;
        int count = dirs.size();

        // Find the Vector that holds this group's images.
        for (int i = 0; i < count; i++) {
            if (((String) dirs.elementAt(i)).equals(group)) {
                idx = i;
                break;
            }
        }

        // Group not found — create a new parallel set.
        if (idx == -1) {
            dirs.addElement(group);
            names.addElement(new Vector());
            images.addElement(new Vector());
            idx = dirs.size() - 1;
        }

        // Vector holding the image objects for this group.
        Vector imgs = (Vector) images.elementAt(idx);
        // Within a group, nms and imgs are parallel too: a name and its image are always appended
        // together.
        Vector nms = (Vector) names.elementAt(idx);
        // Linear scan to check if the name already exists.
        count = imgs.size();

        // idx is reused here as the position inside the group.
        for (idx = 0; idx < count; idx++) {
            if (((String) nms.elementAt(idx)).equals(file)) {
                return (Image) imgs.elementAt(idx);
            }
        }

        // Not in cache — load from JAR resources.
        try {
            // The path is "/" + group + "/" + file, e.g. group "ui" with file "bg.png" gives
            // "/ui/bg.png".
            Image img = Image.createImage("/" + group + "/" + file);
            imgs.addElement(img);
            nms.addElement(file);
            return img;
        } catch (IOException ignored) {
            // A failed load caches nothing, so a later call with the same name tries the resource
            // again.
            return null;
        }
    }
}
