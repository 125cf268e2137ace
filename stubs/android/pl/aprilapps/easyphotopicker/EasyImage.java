// Stand-in for the EasyImage picker library (not served): a chooser for an image document, whose
// content is copied to a file in the app's cache.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EasyImage {

    private static final int REQUEST_CODE = 7301;

    private EasyImage() {
    }

    public void openChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
    }

    /** Ignores results of other requests. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                     DefaultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            callback.onCanceled(MediaSource.DOCUMENTS);
            return;
        }
        Uri uri = data.getData();
        File file;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            file = File.createTempFile("picked", null, activity.getCacheDir());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            callback.onImagePickerError(e, MediaSource.DOCUMENTS);
            return;
        }
        callback.onMediaFilesPicked(new MediaFile[] {new MediaFile(file)}, MediaSource.DOCUMENTS);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Picked documents are only copied to the app's cache, so there is nothing to publish. */
        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            return this;
        }

        public EasyImage build() {
            return new EasyImage();
        }
    }
}
