package bralavio.util;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file's bytes as Base64 text, as the registration sends its photos.
 */
public class ImageB64Encoder {

    public String encode(File file) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
    }
}
