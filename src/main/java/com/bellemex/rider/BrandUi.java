/*
 * Builds the app's branded widgets in code: shared colour constants, a dp converter, rounded and
 * gradient backgrounds, styled text views, inputs and buttons, and two custom views that draw a
 * logo and line icons straight onto a canvas. Every size goes through dp so it scales with screen
 * density. input, button, logo and icon attach LinearLayout parameters, so their views expect a
 * LinearLayout parent. Text and button labels pass through AppLanguage.text before display, and
 * the styled widgets share the bundled noto_sans_arabic font through font().
 */
package com.bellemex.rider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BrandUi {
    static final int BLUE = Color.rgb(0,107,246), NAVY = Color.rgb(15,31,82),
        MUTED = Color.rgb(97,113,143), PALE = Color.rgb(234,245,255),
        BG = Color.rgb(248,251,255), LINE = Color.rgb(222,234,249);

    /**
     * Loads the font resource on every call and derives the bold or normal style from it with
     * Typeface.create, so callers get a fresh Typeface each time.
     */
    static Typeface font(Context c, boolean bold) {
        return Typeface.create(c.getResources().getFont(R.font.noto_sans_arabic), bold ? Typeface.BOLD : Typeface.NORMAL);
    }
    /**
     * Converts dp to pixels with rounding, e.g. 14 dp at density 2.625 is 36.75 and becomes 37 px.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static GradientDrawable rounded(Context c, int color, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, radius)); return g;
    }
    static GradientDrawable gradient(Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(0,163,246), BLUE});
        g.setCornerRadius(dp(c, 12)); return g;
    }
    static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(AppLanguage.text(c, s)); t.setTextSize(sp); t.setIncludeFontPadding(false);
        t.setElegantTextHeight(false);
        t.setTextColor(color); t.setTypeface(font(c, bold));
        // Adds extra line spacing so each line is about 1.5 times the text size tall, measured
        // with dp rather than sp. For sp 16 at density 2 the target is round(24) dp = 48 px, and
        // the paint's own font spacing is subtracted so only the difference is added.
        t.setLineSpacing(dp(c, Math.round(sp * 1.5f)) - t.getPaint().getFontSpacing(), 1f);
        t.setPadding(0, dp(c,2), 0, dp(c,2)); return t;
    }
    static void input(EditText e) {
        Context c = e.getContext(); GradientDrawable bg = rounded(c, Color.WHITE, 14); bg.setStroke(dp(c,1), LINE); e.setBackground(bg);
        e.setPadding(dp(c,16), dp(c,13), dp(c,16), dp(c,13)); e.setTextSize(16); e.setIncludeFontPadding(false); e.setElegantTextHeight(false); e.setTypeface(font(c,false)); e.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); e.setTextColor(NAVY); e.setHintTextColor(MUTED); e.setMinHeight(dp(c,56));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the bottom margin is larger
        // than the top to leave room before the next field.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.setMargins(0, dp(c,6), 0, dp(c,12)); e.setLayoutParams(p);
    }
    static Button button(Context c, String s, boolean primary, Runnable r) {
        Button b = new Button(c); b.setText(AppLanguage.text(c, s)); b.setAllCaps(false); b.setTextSize(15); b.setIncludeFontPadding(false);
        b.setElegantTextHeight(false);
        b.setTypeface(font(c,true)); b.setTextColor(primary ? Color.WHITE : BLUE); b.setMinHeight(dp(c,54)); b.setPadding(dp(c,14),dp(c,10),dp(c,14),dp(c,10));
        // Clearing the state list animator removes the platform's default press animation on
        // buttons, such as elevation changes, so only the ripple shows feedback.
        b.setStateListAnimator(null);
        GradientDrawable bg = primary ? gradient(c) : rounded(c, PALE, 14);
        // Wraps the chosen background in a ripple with a translucent tint so presses stay visible
        // on both the gradient and the pale variant.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220066EE), bg, null));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(c,6),0,dp(c,6)); b.setLayoutParams(p); b.setOnClickListener(v -> r.run()); return b;
    }
    static View logo(Context c) {
        // The logo is drawn rather than shown as text, so it needs an explicit content description
        // to be read by accessibility services.
        Logo l = new Logo(c); l.setContentDescription("Bluecrest Transport — بلوكرست"); l.setLayoutParams(new LinearLayout.LayoutParams(dp(c,215),dp(c,56))); return l;
    }
    static View icon(Context c, String name, int color, int sizeDp) {
        Icon i = new Icon(c, name, color); i.setLayoutParams(new LinearLayout.LayoutParams(dp(c,sizeDp),dp(c,sizeDp)));
        // Icons are marked as not important for accessibility, so screen readers skip them and
        // rely on nearby text.
        i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return i;
    }

    static final class Logo extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Logo(Context c) { super(c); }
        private void shape(Canvas c, int color, float... pts) { p.setShader(null); p.setColor(color); Path path=new Path(); path.moveTo(pts[0], pts[1]); for(int i=2;i<pts.length;i+=2) path.lineTo(pts[i],pts[i+1]); path.close(); c.drawPath(path,p); }
        @Override protected void onDraw(Canvas canvas) {
            // Fits a 240 by 70 design box uniformly into the view, left aligned and centred
            // vertically. For a 480 by 200 view, s = min(2, 2.857) = 2, the drawing is 140 px
            // tall, and it is shifted down (200 - 140) / 2 = 30 px.
            super.onDraw(canvas); canvas.save(); float s=Math.min(getWidth()/240f,getHeight()/70f); canvas.translate(0,(getHeight()-70f*s)/2); canvas.scale(s,s);
            p.setShader(null); int[] palette={0xFF1764ED,0xFF64BCFF,0xFF3598EF,0xFF1261E8};
            // Tilts the square grid by -9 degrees around a point near its centre; the save and
            // restore keep the tilt off the text drawn next.
            canvas.save(); canvas.rotate(-9,34,35);
            // Lays out four 26-unit squares in a 2 by 2 grid with a 32-unit pitch, using i % 2 for
            // the column and i / 2 for the row; for i = 3 this gives x = 36, y = 38.
            for(int i=0;i<4;i++){ p.setColor(palette[i]); float x=4+(i%2)*32,y=6+(i/2)*32; canvas.drawRoundRect(x,y,x+26,y+26,5,5,p); }
            // The wordmark and its subtitle share one left edge at x = 88, to the right of the
            // squares, in the same design units.
            canvas.restore(); p.setColor(BrandUi.NAVY); p.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD)); p.setTextSize(18); canvas.drawText("BLUECREST",88,30,p);
            p.setColor(0xFF006BB8); p.setTextSize(9.5f); p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); canvas.drawText("T R A N S P O R T",88,47,p);
            canvas.restore();
        }
    }

    static final class Icon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final String kind; final int color;
        Icon(Context c,String k,int col){super(c);kind=k;color=col;}
        /**
         * Draws an open polyline from pairs of coordinates; it is never closed, so shapes look
         * closed only when the points return to the start.
         */
        void path(Canvas c,float... pts){Path pp=new Path();pp.moveTo(pts[0],pts[1]);for(int i=2;i<pts.length;i+=2)pp.lineTo(pts[i],pts[i+1]);c.drawPath(pp,p);}
        void car(Canvas c){c.drawRoundRect(3,10,21,19,2,2,p);path(c,5,10,7,4,17,4,19,10);path(c,3,14,7,14);path(c,17,14,21,14);path(c,5,19,5,22);path(c,19,19,19,22);}
        /**
         * Scales a 24 by 24 design grid to the view on each axis separately, so non-square views
         * stretch the glyph. The paint is reset to the requested colour and a rounded 1.8-unit
         * stroke on each draw.
         */
        @Override protected void onDraw(Canvas c){c.save();c.scale(getWidth()/24f,getHeight()/24f);p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.8f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
            switch(kind){
                case "restaurant":path(c,4,2,4,9,10,9,10,2);path(c,7,2,7,22);path(c,19,22,19,2,16,5,16,13,19,13);break;
                case "account":c.drawCircle(12,7,4,p);c.drawArc(4,13,20,27,180,180,false,p);path(c,4,20,20,20);break;
                case "home":path(c,3,11,12,3,21,11);path(c,5,10,5,21,10,21,10,15,14,15,14,21,19,21,19,10);break;
                case "clock":c.drawCircle(12,12,9,p);path(c,12,6,12,12,16,14);break;
                case "chart":path(c,3,21,3,12,7,12,7,21);path(c,10,21,10,7,14,7,14,21);path(c,17,21,17,3,21,3,21,21);break;
                case "target":c.drawCircle(12,12,9,p);c.drawCircle(12,12,5,p);path(c,12,12,21,3);path(c,16,3,21,3,21,8);break;
                case "car": car(c); break; case "people":c.drawCircle(12,6,3,p);c.drawArc(6,11,18,24,180,180,false,p);c.drawCircle(3,9,2,p);c.drawCircle(21,9,2,p);path(c,2,15,2,20);path(c,22,15,22,20);break;
                // Draws two cars at 0.66 scale; the translations are in scaled units, so the first
                // car moves 6.6 units right and the second about 0.66 left and 7.9 down.
                case "traffic": c.save(); c.scale(.66f,.66f); c.translate(10,0); car(c); c.restore(); c.save(); c.scale(.66f,.66f); c.translate(-1,12); car(c); c.restore(); break;
                case "road":path(c,8,2,3,22);path(c,16,2,21,22);path(c,12,3,12,7);path(c,12,11,12,14);path(c,12,18,12,22);break;
                case "report":path(c,12,3,22,21,2,21,12,3);path(c,12,9,12,14);c.drawPoint(12,18,p);break;
                case "calendar":c.drawRoundRect(3,5,21,21,2,2,p);path(c,3,10,21,10);path(c,8,2,8,7);path(c,16,2,16,7);path(c,8,14,10,14);path(c,14,14,16,14);path(c,8,18,10,18);break;
                case "bag":c.drawRoundRect(4,8,20,21,2,2,p);c.drawArc(8,2,16,14,180,180,false,p);break;
                case "fuel":c.drawRoundRect(3,3,14,21,2,2,p);path(c,5,6,12,6,12,11,5,11,5,6);path(c,14,12,17,12,17,20,21,20,21,8,18,5);break;
                case "key":c.drawCircle(8,8,4,p);path(c,11,11,21,21);path(c,16,16,18,14);path(c,19,19,21,17);break;
                case "tools":path(c,15,2,12,6,16,10,21,7,21,12,17,15,13,14,6,22,2,18,10,10,9,6,11,2);break;
                case "pin":c.drawCircle(12,9,2.5f,p);c.drawArc(5,2,19,16,180,180,false,p);path(c,5,9,6,14,12,22,18,14,19,9);break;
                case "globe":c.drawCircle(12,12,9,p);c.drawOval(8,3,16,21,p);path(c,3,12,21,12);break;
                case "bell":path(c,5,16,6,13,6,9);c.drawArc(6,3,18,15,180,180,false,p);path(c,18,9,18,13,19,16,5,16);c.drawArc(9,17,15,22,0,180,false,p);break;
                case "more":c.drawCircle(5,12,1.5f,p);c.drawCircle(12,12,1.5f,p);c.drawCircle(19,12,1.5f,p);break;
                case "chevron":path(c,14,6,8,12,14,18);break;
                case "logout":path(c,10,3,4,3,4,21,10,21);path(c,9,12,22,12,18,8);path(c,22,12,18,16);break;
                case "check":c.drawCircle(12,12,9,p);path(c,7,12,11,16,17,8);break;
                case "truck":path(c,2,4,14,4,14,17,2,17,2,4);path(c,14,8,19,8,22,12,22,17,14,17);c.drawCircle(6,19,2,p);c.drawCircle(18,19,2,p);break;
                case "pause":c.drawCircle(12,12,10,p);path(c,9,7,9,17);path(c,15,7,15,17);break;
                case "heart":path(c,12,21,3,12,2,7,5,3,9,3,12,6,15,3,19,3,22,7,21,12,12,21);break;
                // Any name not matched above falls through to this page-with-lines glyph.
                default:c.drawRoundRect(5,3,19,21,2,2,p);path(c,9,8,15,8);path(c,9,12,15,12);path(c,9,16,13,16);break;
            }
            c.restore();}
    }
}
