package ca.garbenia.musictime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Album art files in the app's external files folder, and the watch's colours.
 */
public class FileIOService {

    private static final String ALBUM_ART_FILE = "album_art.png";
    private static final String ENCODED_ART_FILE = "album_art_watch.png";

    public static boolean isSDKHighEnough(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static void saveBitmapToSDCard(Context context, Bitmap bitmap) throws IOException {
        writePNG(bitmap, artFile(context, ALBUM_ART_FILE));
    }

    // Null while no art has been saved
    public static Bitmap getArtFromDataFolder(Context context) {
        File file = artFile(context, ALBUM_ART_FILE);
        // decodeFile also gives null when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // Scales the saved art to the watch's resolution and keeps it as PNG for the transfer
    public static void encodeCurrentAlbumArtPNG(Context context, int width, int height) throws IOException {
        Bitmap art = getArtFromDataFolder(context);
        if (art == null)
            throw new IOException("No album art saved");
        // createScaledBitmap ignores aspect ratio, so the art is stretched to exactly width by
        // height.
        writePNG(Bitmap.createScaledBitmap(art, width, height, true), artFile(context, ENCODED_ART_FILE));
    }

    public static byte[] getEncodedPNGImageBytes(Context context) throws IOException {
        RandomAccessFile file = new RandomAccessFile(artFile(context, ENCODED_ART_FILE), "r");
        try {
            // The cast assumes a file under 2 GB, and the whole file is read into memory.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } finally {
            file.close();
        }
    }

    // Nearest of the watch's 64 colours: each channel to 0x00, 0x55, 0xAA or 0xFF
    public static int getPebbleColor(int color) {
        return Color.rgb(toPebbleLevel(Color.red(color)), toPebbleLevel(Color.green(color)), toPebbleLevel(Color.blue(color)));
    }

    private static int toPebbleLevel(int channel) {
        // Rounds to the nearest of four levels, e.g. 0x80 = 128 gives (128 + 42) / 85 = 2, so 170
        // = 0xAA; 42 gives 0 and 43 gives 85.
        return (channel + 42) / 85 * 85;
    }

    private static File artFile(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    private static void writePNG(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
