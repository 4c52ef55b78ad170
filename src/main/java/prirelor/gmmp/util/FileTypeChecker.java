package prirelor.gmmp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and resource helpers.
 */
public class FileTypeChecker
{
    /** The whole text of a raw resource, read as UTF-8; empty when it cannot be read. */
    public static String readRawResource(Context context, int resId)
    {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException ex) {
            Logger.logException("FileTypeChecker", ex);
            return "";
        }
    }
}
