package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ML Kit's InputImage: the bytes of an image read from a content or file Uri. */
public final class InputImage {
    private final byte[] bytes;
    private InputImage(byte[] bytes) { this.bytes = bytes; }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { if (in == null) throw new IOException("No image at " + uri); return new InputImage(in.readAllBytes()); }
    }

    /** The encoded image, for the recognizer stand-in. */
    public byte[] bytes() { return bytes; }
}
