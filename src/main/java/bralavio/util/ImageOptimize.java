/*
 * Decodes a downscaled bitmap in the constructor, then lets the caller rotate it, write it over
 * the same file and free it. The bitmap field is the state these calls share. Callers run
 * rotateExif before save so the saved pixels are upright, and call recycle last, because the
 * bitmap cannot be used after that.
 */
package bralavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a picked photo fit to send: read at most about MAX_LADO pixels a side, turned upright as
 * its EXIF orientation says, and written back to its file as JPEG.
 */
public class ImageOptimize {
    private static final int MAX_LADO = 1280;
    private final File fileImage;
    private Bitmap bitmap;

    public ImageOptimize(File fileImage) throws IOException {
        this.fileImage = fileImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileImage.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_LADO) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(fileImage.getPath(), options);
        // If the file cannot be decoded, the bounds pass reports -1 sizes, the loop does not run,
        // and this decode returns null, which is turned into an IOException.
        if (bitmap == null) throw new IOException("No es una imagen: " + fileImage);
    }

    public void rotateExif() throws IOException {
        int orientacion = new ExifInterface(fileImage.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int grados = 0;
        // Only the three plain rotations are handled. Mirrored orientations leave grados at 0.
        if (orientacion == ExifInterface.ORIENTATION_ROTATE_90) grados = 90;
        if (orientacion == ExifInterface.ORIENTATION_ROTATE_180) grados = 180;
        if (orientacion == ExifInterface.ORIENTATION_ROTATE_270) grados = 270;
        // With no rotation, the decoded bitmap is kept and no copy is made.
        if (grados == 0) return;

        Matrix matrix = new Matrix();
        matrix.postRotate(grados);
        // Filtering smooths the pixels of the rotated copy. The old bitmap is freed only after the
        // copy exists.
        Bitmap girado = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = girado;
    }

    public void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileImage)) {
            // The original file is overwritten at quality 80. The compressed JPEG carries no EXIF
            // orientation tag, so viewers will not rotate the already upright pixels a second
            // time.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    public void recycle() {
        // After this call, rotateExif or save would work on a freed bitmap.
        bitmap.recycle();
    }

    public File getFileImage() {
        return fileImage;
    }
}
