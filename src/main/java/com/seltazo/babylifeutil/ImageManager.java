package com.seltazo.babylifeutil;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for decoding, rotating and scaling bitmaps, reading image metadata from a Uri,
 * and copying files. m_screenWidth is static, so the constructor and setScreenWidth both change it
 * for every caller.
 */
public class ImageManager {
    
    private static final String TAG = "BBLImageManager";   
    /**
     * Width used to pick the sample size when a decode is asked for with expectedWidth <= 0; it is
     * 320 until one of the setters runs.
     */
    public static int m_screenWidth = 320;
    
    /**
     * Constructor
     * @param screenWidth
     */
    public ImageManager (int screenWidth) {
        m_screenWidth = screenWidth;
    }
    
    /**
     * Set screen width
     * @param screenWidth
     */
    public static void setScreenWidth(int screenWidth) {
        
        m_screenWidth = screenWidth;
    }
    
    /**
     * Decode bitmap from stream. Not support recycle bitmap right now
     * 
     * @param in
     * @param expectedWidth
     * @param degree
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap decodeStream(InputStream in, int expectedWidth, int degree) throws OutOfMemoryError {    
        
        return decodeFileOrStream(in, null, expectedWidth, degree);     
    }
    
    /**
     * Decode bitmap from file. Not support recycle bitmap right now
     * 
     * @param filename
     * @param expectedWidth
     * @param degree
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap decodeFile(String filename, int expectedWidth, int degree) throws OutOfMemoryError {     
        
        return decodeFileOrStream(null, filename, expectedWidth, degree);
    }
    
    /** Moves a marked stream back to its mark. */
    private static void rewind(InputStream in) {
        try {
            in.reset();
        } catch (IOException e) {
            Log.e(TAG, "reset stream failed", e);
        }
    }

    /**
     * Decode bitmap from file or stream. Not support recycle bitmap right now
     * 
     * @param in
     * @param filename
     * @param expectedWidth
     * @param degree
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    private static Bitmap decodeFileOrStream(InputStream in, String filename, int expectedWidth, int degree) throws OutOfMemoryError {
               
        // The first pass reads only the dimensions, so the sample size is chosen before any pixel
        // memory is allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        if (in != null) {
            // The stream is marked so that the pixel pass can read it again from the start.
            in = new BufferedInputStream(in);
            in.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(in, null, options);
        } else {
            BitmapFactory.decodeFile(filename, options);
        }
                                        
        int scale = 1;
        int orgImageWidth = options.outWidth;
        int orgImageHeight = options.outHeight;
        boolean roughMode = false;
        
        //not set the expect width, the image is used for gallery, we will not calculate the accurate scale
        if (expectedWidth <= 0) {
            // With no width given, the screen width only drives the sample size, and roughMode
            // skips the exact resize below. The result can therefore stay up to about twice the
            // screen width.
            expectedWidth = m_screenWidth;
            roughMode = true;
        }
                
        //we assume the image is for thumb nail, so the predefined width is 2 times of the actual width
        while(options.outWidth / scale / 2 > expectedWidth) {            
            scale *= 2;
        }            
            
        // A fresh Options object drops inJustDecodeBounds, so this pass returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPurgeable = true;
        
        Bitmap bm = null;
        boolean hasOOM = false;
        
        try {
            
            if (in != null) {
                rewind(in);
                bm = BitmapFactory.decodeStream(in, null, options);
            } else {
                bm = BitmapFactory.decodeFile(filename, options);
            }
        } catch (OutOfMemoryError e) {
            
            //bm can not recycle if OOM happens
            if (bm != null) {
                bm.recycle();
            }
            
            String msg = String.format("Out of memory occurs, the (scale, width, height, expectedWidth) = (%d, %d, %d, %d)",
                    scale, orgImageWidth, orgImageHeight, expectedWidth);
            Log.e(TAG, msg, e);
            hasOOM = true;
        }
        
        //if OOM happened, we get the image again with a bigger sample size
        if (hasOOM) {
            Log.e(TAG, "before handle OOM");
            options.inSampleSize = scale * 2;
            if (in != null) {
                rewind(in);
                bm = BitmapFactory.decodeStream(in, null, options);
            } else {
                bm = BitmapFactory.decodeFile(filename, options);
            }
            
            Log.e(TAG, "after handle OOM");
        }
        
        if (bm != null) {
            
            int srcWidth = bm.getWidth();
            int srcHeight = bm.getHeight();
            int desWidth = srcWidth;
            int desHeight = srcHeight;  
            
            Matrix matrix = new Matrix();
            boolean doTransform = false;
            
            //rotate the image by the given degree if needed
            if (degree != 0) {
                
                // Only quarter turns swap width and height. Any other non-zero angle keeps the
                // source size.
                if (degree == 90 || degree == 270) {
                    desWidth = srcHeight;
                    desHeight = srcWidth;
                }
                
                // The translate moves the source centre onto the destination centre, and the
                // rotation is then around that centre. For example, 400x300 at 90 degrees gives a
                // 300x400 target, a translate of (-50, 50) and a pivot of (150, 200).
                matrix.setTranslate((desWidth - srcWidth) / 2f, (desHeight - srcHeight) / 2f);
                matrix.postRotate(degree, desWidth / 2f, desHeight / 2f);
                doTransform = true;
            }
            
            //resize the image to the expected width, the image size is too large
            if ((roughMode == false) && (srcWidth > expectedWidth)) {        
                
                float scaleRatio = (float)expectedWidth / srcWidth;
                // The compound assignment narrows back to int and drops the fraction.
                desWidth *= scaleRatio;
                desHeight *= scaleRatio;
                matrix.postScale(scaleRatio, scaleRatio);
                doTransform = true;
            }
            
            //draw the transformed bitmap into a new bitmap
            if (doTransform) {
                
                try {
                    // The output is always ARGB_8888 (4 bytes per pixel), whatever the source
                    // config.
                    Bitmap resultBM = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBM);
                    canvas.drawBitmap(bm, matrix, new Paint());
                    bm.recycle();
                    bm = resultBM;
                } catch (OutOfMemoryError e) {
                    
                    // On failure the decoded but untransformed bitmap is returned, without
                    // rotation or resize.
                    Log.e(TAG, "Create resize and rotate bitmap OOM", e);                    
                }
            }            
        }
        
        // Null when decoding fails.
        return bm;
    }
    
    /**
     * Get image information from the imageUri, the function will try to resolve the uri
     * 
     * @param imageUri
     * @param activity
     * @return  fileInfo map
     */
    public static Map<String, String> getFileInfoFromImageUri(Uri imageUri, Activity activity) {
        
        Cursor cursor = null;
        // Always holds "filename" and "orientation" once a row or path is found. "datetime",
        // "latitude" and "longitude" are added only when the full projection succeeds. Any value
        // may be null.
        Map<String, String> fileInfo = new HashMap<String, String>();
        String[] proj = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE};
        
        boolean onlyFilename = false;
        
        try{
            // managedQuery ties the cursor to the activity lifecycle, which is why it is never
            // closed here.
            cursor = activity.managedQuery(imageUri, proj, null, null, null);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "manage query exception!", e);
            // Some providers reject the extra columns. The retry asks only for DATA and _ID and
            // takes orientation from EXIF instead.
            onlyFilename = true;
            
        } catch (SQLiteException  e) {
            Log.e(TAG, "manage query exception!", e);
            onlyFilename = true;
        }
        
        if (onlyFilename) {
            
            String[] newProj = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID};
            // Exceptions from this second query are not caught.
            cursor = activity.managedQuery(imageUri, newProj, null, null, null);            
        }
        
        if (cursor != null) {
            
            if(cursor.moveToFirst()) {
                
                int file_col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String filename = cursor.getString(file_col);                
                fileInfo.put("filename", filename);
                
                if (!onlyFilename) {
                    
                    int date_col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                    int orie_col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                    int latitude_col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
                    int longitude_col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
                        
                    fileInfo.put("datetime", cursor.getString(date_col));
                    fileInfo.put("orientation", cursor.getString(orie_col));
                    fileInfo.put("latitude", cursor.getString(latitude_col));
                    fileInfo.put("longitude", cursor.getString(longitude_col));
                } else {
                    
                    // Degrees from EXIF: 0, 90, 180 or 270.
                    fileInfo.put("orientation", String.valueOf(getExifOrientation(filename)));
                }
            }                
        } else {
            
            //cusor is null, try to get the file path directly
            String filename = imageUri.getPath();
            // A null cursor is taken to mean the Uri path is a direct file path.
            fileInfo.put("filename", filename);
            fileInfo.put("orientation", String.valueOf(getExifOrientation(filename)));
        }
        
        return fileInfo;
    }
    
    /**
     * get the EXIF orientation of the file from file path
     * @param filepath
     * @return int
     */
    public static int getExifOrientation(String filepath) {
        
        // Returns 0 when the file can't be read, the tag is missing, or the value is not one of
        // the three plain rotations (for example, mirrored ones).
        int degree = 0;
        ExifInterface exif = null;
        
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            Log.e(TAG, "Read Exif failed", e);
        }
        
        if (exif != null) {
            
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values
                switch(orientation) {
                    
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                            
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                            
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }           
            }
        }
        return degree;
    }
    
    /**
     * convert a immutable bitmap to a mutable bitmap
     * @param imgIn
     * @param tempName
     * @return
     */
    public static Bitmap convertBitmapToMutable(Bitmap imgIn, String tempName) {   
                
        // Null or already mutable input is returned as the same instance.
        if ((imgIn == null) || (imgIn.isMutable() == true)) {
            return imgIn;
        }
        
        File outputFile = null;
        RandomAccessFile RAFile = null;
        try {
            
            // On success the input bitmap is recycled, so callers must switch to the returned one.
            // File.createTempFile needs tempName to be at least three characters.
            outputFile = File.createTempFile(tempName, null);            
            RAFile = new RandomAccessFile(outputFile, "rw");
            
            //get width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();
            
            //Copy the byte to the file
            FileChannel channel = RAFile.getChannel();
            // The pixels are parked in a file mapping of rowBytes * height bytes instead of on the
            // heap. For example, 1000x800 ARGB_8888 with 4000 row bytes maps 3,200,000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            
            //rclaim the bitmap
            imgIn.recycle();
            // This is only a hint to the collector, so memory may not be freed before the next
            // allocation.
            System.gc();
            
            //create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer advanced the position, so the buffer must be rewound before
            // reading back.
            map.position(0);
            
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            
            channel.close();
            
        } catch (FileNotFoundException e) {
            
            // On an I/O error before the pixels are parked, a mutable copy is made on the heap.
            e.printStackTrace();
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //close the temporary file and channel , then delete that also
            try {
                if (RAFile != null) RAFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputFile != null) outputFile.delete();
        }
        
        return imgIn.isMutable() ? imgIn : imgIn.copy(imgIn.getConfig(), true);
        
    }  
    
    /**
     * Copy a file from src to dst, if the parent folder not exist, it will be created,
     * but the src file must exist
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        
        // Opening src first means a missing source throws before any folder is created.
        InputStream in = new FileInputStream(src);
        
        //create the parent folder if needed
        File parentFolder = dst.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        
        try {
            OutputStream out = new FileOutputStream(dst);            
            byte[] buf = new byte[1024];                 
            int len;            
            
            // read returns -1 at end of stream. Copying is done in 1 KB chunks.
            try {
                while ((len = in.read(buf)) > 0) {                
                    out.write(buf, 0, len);   
                }    
            } finally {
                out.close();
            }
        } finally {
            in.close();   
        }
    }
}
