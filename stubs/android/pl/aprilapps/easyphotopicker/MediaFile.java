// Stand-in for the EasyImage picker library's picked file (not served): a copy in the app's cache.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public final class MediaFile {

    private final File file;

    MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
