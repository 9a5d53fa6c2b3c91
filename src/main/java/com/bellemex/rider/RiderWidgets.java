/*
 * Builds the shared view pieces that screens assemble: vertical stacks, white rounded cards with a
 * thin border, pill badges, icon-and-text info rows, dividers, checkboxes, stat tiles and
 * clickable action tiles. It also turns two ISO-8601 instants into elapsed seconds and provides a
 * self-updating clock view. Colors, fonts, icons and drawables come from BrandUi, and every size
 * passes through d. Tiles are built on surface and placed in rows with weighted, which gives each
 * child an equal share of the row width.
 */
package com.bellemex.rider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.Locale;

/** Small reusable view-construction helpers shared by the screens. */
final class RiderWidgets {

    /**
     * The same padding is applied to all four sides; callers that need uneven padding, such as the
     * tiles below, overwrite it afterwards.
     */
    static LinearLayout stack(Context c, int pad) {
        LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(d(c,pad),d(c,pad),d(c,pad),d(c,pad)); return l;
    }

    /**
     * Single conversion point: every padding, margin and minimum size in this class goes through
     * BrandUi.dp here.
     */
    static int d(Context c, int v) { return BrandUi.dp(c,v); }

    /**
     * The card is full width (-1 is MATCH_PARENT) and wraps its height (-2 is WRAP_CONTENT). Its
     * 6-unit top and bottom margins space stacked cards apart, and elevation 1 adds a slight
     * shadow under the bordered background.
     */
    static LinearLayout surface(Context c) {
        LinearLayout card=stack(c,14);
        GradientDrawable background=BrandUi.rounded(c,0xFFFFFFFF,16);
        background.setStroke(d(c,1),BrandUi.LINE);
        card.setBackground(background);
        card.setElevation(d(c,1));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.setMargins(0,d(c,6),0,d(c,6));
        card.setLayoutParams(params);
        return card;
    }

    static TextView label(Context c,String text,int sp,int color,boolean bold) {
        return BrandUi.text(c,text,sp,color,bold);
    }

    static TextView pill(Context c, String text, int color, int background) {
        TextView pill=label(c,text,11,color,true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(d(c,10),d(c,5),d(c,10),d(c,5));
        pill.setBackground(BrandUi.rounded(c,background,10));
        return pill;
    }

    /**
     * The text column gets width 0 with weight 1, so it takes all space left beside the icon and
     * long values wrap instead of pushing the row wider.
     */
    static LinearLayout info(Context context,String icon,String title,String value){
        LinearLayout row=new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0,d(context,8),0,d(context,8));
        row.addView(BrandUi.icon(context,icon,BrandUi.BLUE,25));
        LinearLayout text=stack(context,0);
        text.setPadding(d(context,12),0,d(context,12),0);
        text.addView(label(context,title,12,BrandUi.MUTED,false));
        TextView valueLabel=label(context,value,16,BrandUi.NAVY,true);
        // FIRST_STRONG lets the value take its direction from its own first strong character, so
        // an embedded Latin or numeric value lays out correctly inside a right-to-left screen.
        valueLabel.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        text.addView(valueLabel);
        row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        return row;
    }

    static View rule(Context context){
        View divider=new View(context);
        divider.setBackgroundColor(BrandUi.LINE);
        divider.setLayoutParams(new LinearLayout.LayoutParams(-1,d(context,1)));
        return divider;
    }

    /** Accessible touch-sized confirmation control. */
    static CheckBox check(Context c, String text) {
        CheckBox box=new CheckBox(c); box.setText(text); box.setTextColor(BrandUi.NAVY);
        box.setTextSize(14); box.setTypeface(BrandUi.font(c,false));
        // The 48-unit minimum height keeps the touch target at the usual accessible size even for
        // one-line labels.
        box.setMinHeight(d(c,48)); box.setButtonTintList(ColorStateList.valueOf(BrandUi.BLUE));
        return box;
    }

    static LinearLayout tile(Context context,String icon,String value,String caption){
        LinearLayout tile=surface(context);
        tile.setGravity(Gravity.CENTER);
        // This overrides the 14-unit padding from surface with tighter sides, so several tiles fit
        // side by side in a weighted row.
        tile.setPadding(d(context,3),d(context,10),d(context,3),d(context,10));
        tile.addView(BrandUi.icon(context,icon,BrandUi.BLUE,24));
        TextView number=label(context,value,19,BrandUi.BLUE,true);
        number.setGravity(Gravity.CENTER);
        // The number is forced left-to-right so digits and separators keep their order in a
        // right-to-left layout.
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        tile.addView(number);
        TextView text=label(context,caption,10,BrandUi.MUTED,false);
        text.setGravity(Gravity.CENTER);
        tile.addView(text);
        return tile;
    }

    /**
     * Width 0 with weight 1 and match-parent height means N children added this way each get 1/N
     * of the parent width and the same height. The margins put 6 units between neighbouring tiles.
     */
    static void weighted(LinearLayout parent,View child){
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-1,1);
        params.setMargins(d(parent.getContext(),3),d(parent.getContext(),3),
                d(parent.getContext(),3),d(parent.getContext(),3));
        parent.addView(child,params);
    }

    static void actionTile(LinearLayout parent,String icon,String title,String subtitle,Runnable action,int iconColor){
        Context context=parent.getContext();
        LinearLayout tile=surface(context);
        tile.setPadding(d(context,10),d(context,10),d(context,10),d(context,10));
        tile.setMinimumHeight(d(context,88));
        tile.addView(BrandUi.icon(context,icon,iconColor,24));
        tile.addView(label(context,title,13,BrandUi.NAVY,true));
        tile.addView(label(context,subtitle,10,BrandUi.MUTED,false));
        // The tile is made clickable and focusable so it can be reached without touch, and screen
        // readers announce it as "title. subtitle".
        tile.setClickable(true); tile.setFocusable(true); tile.setContentDescription(title+". "+subtitle);
        tile.setOnClickListener(v->action.run());
        weighted(parent,tile);
    }

    /**
     * Returns whole seconds from from to to, truncated by integer division. For example, 1999 ms
     * gives 1, and a to earlier than from is clamped to 0. Any parse failure, including a null
     * argument, returns -1, so callers can tell bad input from zero.
     */
    static long elapsed(String from,String to){
        try{return Math.max(0,(Instant.parse(to).toEpochMilli()-Instant.parse(from).toEpochMilli())/1000);}
        catch(Exception ignored){return -1;}
    }

    /** Device-local clock that counts up or down without any repeated server query. */
    static final class Clock extends TextView{
        /**
         * start is the seconds value at construction, clamped to at least 0. base is the monotonic
         * clock reading at that moment, so wall-clock changes do not affect the display.
         */
        private final long start; private final long base; private final boolean countdown;
        Clock(Context c,long seconds,boolean countdown){
            super(c); start=Math.max(0,seconds); base=SystemClock.elapsedRealtime(); this.countdown=countdown;
            setTextSize(19); setTypeface(BrandUi.font(c,true)); setTextColor(BrandUi.BLUE);
            setTextDirection(View.TEXT_DIRECTION_LTR); setGravity(Gravity.CENTER);
            setIncludeFontPadding(false); tick.run();
        }
        private final Runnable tick=new Runnable(){ public void run(){
            // The elapsed milliseconds are multiplied by the sign before the division by 1000
            // truncates toward zero. Example: a 90-second countdown 2500 ms later gives 90 +
            // (-2500/1000) = 88, shown as 00:01:28. A countdown stops at 0, and counting up 3725 s
            // shows 01:02:05.
            long elapsed=Math.max(0,start+(countdown?-1:1)*(SystemClock.elapsedRealtime()-base)/1000);
            setText(String.format(Locale.US,"%02d:%02d:%02d",elapsed/3600,(elapsed%3600)/60,elapsed%60));
            // The clock reschedules itself only while attached and visible, so a hidden or
            // detached clock posts no further ticks until the callbacks below restart it.
            if(isAttachedToWindow()&&getWindowVisibility()==VISIBLE) postDelayed(this,1000);
        }};
        /**
         * Pending ticks are removed before running one, so repeated attach calls cannot leave two
         * one-second loops running.
         */
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();removeCallbacks(tick);tick.run();}
        @Override protected void onDetachedFromWindow(){removeCallbacks(tick);super.onDetachedFromWindow();}
        @Override protected void onWindowVisibilityChanged(int visibility){
            // Field initializers run only after the TextView constructor returns, so tick can
            // still be null if this callback fires during construction.
            super.onWindowVisibilityChanged(visibility); if(tick==null) return; removeCallbacks(tick);
            if(visibility==VISIBLE&&isAttachedToWindow()) tick.run();
        }
    }
}
