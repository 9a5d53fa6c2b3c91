/*
 * Turns an image picked by content URI into a bitmap for evidence upload, then encodes it as
 * base64 JPEG. prepare reads the whole source into memory under a byte cap and checks its size
 * before decoding. It decodes at a power-of-two sample size and applies the EXIF orientation. It
 * then redraws the image onto an opaque white ARGB canvas whose longer side is at most 1920 px and
 * whose sides are at least 32 px. Callers pass prepare's result to encode.
 */
package com.bellemex.rider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class EvidencePhoto {
    /**
     * Uses a default cap of 12,000,000 source bytes.
     */
    static Bitmap prepare(Context c, Uri uri) throws Exception { return prepare(c,uri,12000000); }

    static Bitmap prepare(Context c, Uri uri, int maxSourceBytes) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException();
            byte[] b=new byte[8192]; int n; while ((n=in.read(b))!=-1) {
                // Checks before writing, so the buffer never exceeds the cap: with 11,995,000
                // bytes buffered, an 8192-byte read would reach 12,003,192 and throws instead.
                if(raw.size()+n>maxSourceBytes) throw new IOException("الصورة تتجاوز الحجم المسموح");
                raw.write(b,0,n);
            }
        }
        byte[] data = raw.toByteArray(); BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true;
        // Bounds-only decode; undecodable data leaves outWidth at -1 and fails the 32 px check.
        // The product is taken as long so very large dimensions cannot overflow int before the
        // 60,000,000 pixel comparison.
        BitmapFactory.decodeByteArray(data, 0, data.length, o); if (o.outWidth<32||o.outHeight<32||(long)o.outWidth*o.outHeight>60_000_000L) throw new IOException("أبعاد الصورة غير مناسبة");
        // Downsample by powers of two until the longer side fits 1920 px
        o.inSampleSize=1; while(Math.max(o.outWidth,o.outHeight)/o.inSampleSize>1920) o.inSampleSize*=2;
        // A 4000 by 3000 source goes through sample sizes 1, 2 and 4, since 2000 is still above
        // 1920, and decodes at about 1000 by 750.
        o.inJustDecodeBounds=false; Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if(bitmap==null) throw new IOException("تعذر فتح الصورة");
        int rotation=ExifInterface.ORIENTATION_NORMAL;
        // A missing or unreadable EXIF block leaves the orientation as normal instead of failing
        // the whole photo.
        try{rotation=new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(IOException ignored){}
        Matrix m=new Matrix(); switch(rotation){case ExifInterface.ORIENTATION_ROTATE_90:m.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:m.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:m.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:m.setRotate(90);m.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:m.setRotate(270);m.postScale(-1,1);break;}
        // createBitmap can return the source itself when the matrix applies no change, which is
        // why the recycle below checks identity first.
        Bitmap oriented=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
        // Never enlarges, because scale is capped at 1.
        int w=oriented.getWidth(), h=oriented.getHeight(); float scale=Math.min(1f,1920f/Math.max(w,h));
        Bitmap result=Bitmap.createBitmap(Math.max(32,(int)(w*scale)),Math.max(32,(int)(h*scale)),Bitmap.Config.ARGB_8888);
        // Filling white first flattens any transparency, since JPEG in encode cannot store alpha.
        Canvas canvas=new Canvas(result); canvas.drawColor(Color.WHITE); canvas.drawBitmap(oriented,null,new Rect(0,0,result.getWidth(),result.getHeight()),new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if(oriented!=bitmap) oriented.recycle(); bitmap.recycle(); return result;
    }
    /**
     * Compresses at JPEG quality 85. NO_WRAP keeps the base64 output on one line with no line
     * breaks.
     */
    static String encode(Bitmap b){ByteArrayOutputStream out=new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG,85,out);return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);}
}
