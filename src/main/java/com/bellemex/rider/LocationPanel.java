/*
 * Finds the device's current position from the GPS or network provider, shows its coordinates in a
 * label and draws a static OpenStreetMap tile view in a WebView with JavaScript turned off.
 * refresh() registers one listener on each enabled provider and keeps the first reading no older
 * than two minutes and accurate to 100 m, which then calls stop() and drawMap(); a 30-second
 * timeout also ends through stop(). value() exports the held fix as JSON while it stays within the
 * same two-minute limit. showDestination() switches to a fixed point that blocks later refreshes
 * and hides the button row. stop() is shared by the fix, the timeout, detaching and dispose().
 */
package com.bellemex.rider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

final class LocationPanel extends LinearLayout {
    private final Activity activity;
    private final TextView label;
    private final WebView map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private LocationListener listener;
    private Location location;
    /**
     * Slippy-map zoom level, starting at 15; the zoom buttons keep it within 3..18.
     */
    private int zoom = 15;
    /**
     * Lets dispose() run once, so map.destroy() is not called twice.
     */
    private boolean disposed = false;
    /**
     * Set by showDestination() and not cleared here; once true, refresh() returns at once.
     */
    private boolean destination = false;

    LocationPanel(Activity context) {
        super(context);
        activity = context;
        setOrientation(VERTICAL);

        label = BrandUi.text(context, tr("\u0627\u0644\u0645\u0648\u0642\u0639 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u061b \u062d\u062f\u0651\u062b\u0647 \u0644\u0625\u0631\u0641\u0627\u0642\u0647",
                "Location unavailable. Refresh to attach it.",
                "\u0645\u0642\u0627\u0645 \u062f\u0633\u062a\u06cc\u0627\u0628 \u0646\u06c1\u06cc\u06ba\u061b \u0634\u0627\u0645\u0644 \u06a9\u0631\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 \u062a\u0627\u0632\u06c1 \u06a9\u0631\u06cc\u06ba\u06d4"),
                13, BrandUi.MUTED, false);
        addView(label);

        map = new WebView(context);
        map.setContentDescription(tr("خريطة موقعي الحالي", "Map of my current location",
                "\u0645\u06cc\u0631\u06d2 \u0645\u0648\u062c\u0648\u062f\u06c1 \u0645\u0642\u0627\u0645 \u06a9\u0627 \u0646\u0642\u0634\u06c1"));
        // The page is plain HTML and images, so script, file and content access are all off.
        map.getSettings().setJavaScriptEnabled(false);
        map.getSettings().setAllowFileAccess(false);
        map.getSettings().setAllowContentAccess(false);
        map.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Returning true cancels every navigation, so the WebView only ever shows the page loaded
        // by drawMap().
        map.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The map page never navigates anywhere.
                return true;
            }
        });
        // Hidden until drawMap() has a location to show.
        map.setVisibility(GONE);
        addView(map, new LayoutParams(-1, BrandUi.dp(context, 240)));

        LinearLayout actions = new LinearLayout(context);
        Button refresh = BrandUi.button(context, tr("تحديث الموقع", "Refresh location",
                "\u0645\u0642\u0627\u0645 \u062a\u0627\u0632\u06c1 \u06a9\u0631\u06cc\u06ba"), false, () -> refresh());
        // Weight 1 gives the refresh button the width left over after the two 52 dp zoom buttons.
        actions.addView(refresh, new LayoutParams(0, -2, 1));
        for (int adjustment : new int[] { 1, -1 }) {
            Button zoomButton = BrandUi.button(context, adjustment > 0 ? "+" : "−", false, () -> {
                // Clamps the level, e.g. at 18 a press of + gives min(18, 19) = 18. Without a
                // location, zoom still changes and drawMap() returns early.
                zoom = Math.max(3, Math.min(18, zoom + adjustment));
                drawMap();
            });
            zoomButton.setContentDescription(adjustment > 0
                    ? tr("تكبير الخريطة", "Zoom in", "\u0632\u0648\u0645 \u0627\u0646")
                    : tr("تصغير الخريطة", "Zoom out", "\u0632\u0648\u0645 \u0622\u0624\u0679"));
            actions.addView(zoomButton, new LayoutParams(BrandUi.dp(context, 52), -2));
        }
        addView(actions);
    }

    private String tr(String arabic, String english, String urdu) {
        return AppLanguage.pick(activity, arabic, english, urdu);
    }

    /**
     * Starts a new fix attempt: clears the old state, checks permission, registers listeners and
     * posts a 30-second timeout.
     */
    void refresh() {
        if (destination) {
            return;
        }
        // Removes any earlier listener and timeout, and clears location so value() returns null
        // until a new fix arrives.
        stop();
        location = null;
        map.setVisibility(GONE);
        // Only the fine permission is checked; without it both permissions are requested and the
        // user must tap refresh again.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            label.setText(tr("اسمح بالموقع ثم اضغط تحديث الموقع", "Allow location, then tap Refresh location",
                    "\u0645\u0642\u0627\u0645 \u06a9\u06cc \u0627\u062c\u0627\u0632\u062a \u062f\u06cc\u06ba\u060c \u067e\u06be\u0631 \u062a\u0627\u0632\u06c1 \u06a9\u0631\u06cc\u06ba \u062f\u0628\u0627\u0626\u06cc\u06ba"));
            activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, 44);
            return;
        }

        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location received) {
                // Age is measured on the elapsed-realtime clock, so wall-clock changes don't
                // affect it; 120_000_000_000 ns is 120 s.
                long age = SystemClock.elapsedRealtimeNanos() - received.getElapsedRealtimeNanos();
                // Skips cached or imprecise readings, e.g. one with 150 m accuracy, and keeps
                // waiting for the next update.
                if (age > 120_000_000_000L || !received.hasAccuracy() || received.getAccuracy() > 100) {
                    return;
                }
                location = received;
                // The first accepted fix unregisters every provider and removes the pending
                // timeout, since stop() clears all handler messages.
                stop();
                // Locale.US keeps a dot as the decimal separator.
                label.setText(String.format(Locale.US, "%.5f, %.5f · ±%.0f m",
                        received.getLatitude(), received.getLongitude(), received.getAccuracy()));
                drawMap();
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean started = false;
        // Both providers share one listener, so whichever first delivers an accepted reading wins.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    // Asks for updates at most every 1000 ms with no minimum distance.
                    manager.requestLocationUpdates(provider, 1_000, 0, listener);
                    started = true;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        label.setText(started
                ? tr("جارٍ تحديد الموقع…", "Finding your location…",
                        "\u0622\u067e \u06a9\u0627 \u0645\u0642\u0627\u0645 \u062a\u0644\u0627\u0634 \u06a9\u06cc\u0627 \u062c\u0627 \u0631\u06c1\u0627 \u06c1\u06d2\u2026")
                : tr("فعّل GPS ثم أعد التحديث", "Enable GPS, then refresh",
                        "GPS \u0641\u0639\u0627\u0644 \u06a9\u0631\u06cc\u06ba\u060c \u067e\u06be\u0631 \u062a\u0627\u0632\u06c1 \u06a9\u0631\u06cc\u06ba"));
        // listener is assigned even when no provider started, so after 30 s without an accepted
        // fix this message replaces either label text.
        handler.postDelayed(() -> {
            // A non-null listener means no fix arrived and stop() has not run since.
            if (listener != null) {
                stop();
                label.setText(tr("تعذر تحديد الموقع؛ يمكنك إرسال البلاغ بدونه", "Location unavailable; you can submit without it",
                        "\u0645\u0642\u0627\u0645 \u062f\u0633\u062a\u06cc\u0627\u0628 \u0646\u06c1\u06cc\u06ba\u061b \u0622\u067e \u0627\u0633 \u06a9\u06d2 \u0628\u063a\u06cc\u0631 \u0631\u067e\u0648\u0631\u0679 \u0628\u06be\u06cc\u062c \u0633\u06a9\u062a\u06d2 \u06c1\u06cc\u06ba"));
            }
        }, 30_000);
    }

    /**
     * Returns null when there is no fix or the fix is older than 120 s. captured_at comes from
     * getTime() as an ISO-8601 UTC instant ending in Z.
     */
    JSONObject value() {
        if (location == null || SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() > 120_000_000_000L) {
            return null;
        }
        // JSONObject.put throws for NaN or infinite doubles; any failure here yields null.
        try {
            return new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("captured_at", Instant.ofEpochMilli(location.getTime()).toString());
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Removes every pending handler message and unregisters the listener. A second call only
     * clears the handler, because listener is then null.
     */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (SecurityException ignored) {}
        }
        // A null listener tells the timeout that updates have already ended.
        listener = null;
    }

    /**
     * Stops updates and destroys the WebView; the map is not drawn after this.
     */
    void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        stop();
        map.destroy();
    }

    /**
     * Shows a fixed order location instead of the device position; the point has only coordinates,
     * without accuracy or time.
     */
    void showDestination(double latitude, double longitude) {
        stop();
        destination = true;
        location = new Location("order");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        label.setText(tr("موقع الطلب المسجل", "Recorded order location",
                "\u0622\u0631\u0688\u0631 \u06a9\u0627 \u062f\u0631\u062c \u0634\u062f\u06c1 \u0645\u0642\u0627\u0645"));
        map.setContentDescription(label.getText());
        // The last child is the button row, so refresh and zoom are hidden in this mode.
        getChildAt(getChildCount() - 1).setVisibility(GONE);
        drawMap();
    }

    private void drawMap() {
        if (location == null) {
            return;
        }
        // Clamps to ±85.05°, the Web Mercator limit, because tan and 1/cos diverge toward the
        // poles.
        double latitude = Math.max(-85.05, Math.min(85.05, location.getLatitude()));
        double scale = Math.pow(2, zoom);
        // Fractional tile column, e.g. zoom 15 gives scale 32768, and longitude 0 gives x = 16384.
        double x = (location.getLongitude() + 180) / 360 * scale;
        double latitudeRadians = Math.toRadians(latitude);
        // Fractional tile row; latitude 0 gives log(0 + 1) = 0, so y = scale / 2 = 16384.
        double y = (1 - Math.log(Math.tan(latitudeRadians) + 1 / Math.cos(latitudeRadians)) / Math.PI) / 2 * scale;
        int tileX = (int) Math.floor(x);
        int tileY = (int) Math.floor(y);
        // Pixel position of the point inside its 256-pixel tile.
        double offsetX = (x - tileX) * 256;
        double offsetY = (y - tileY) * 256;

        StringBuilder html = new StringBuilder();
        // The Content-Security-Policy allows only images from the tile host and inline styles.
        html.append("<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'>")
            .append("<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; ")
            .append("img-src https://tile.openstreetmap.org; style-src 'unsafe-inline'\">")
            .append("<style>body{margin:0;background:#eef4fb;overflow:hidden}img{position:absolute;width:256px;height:256px}")
            .append(".tiles{position:absolute;left:50%;top:50%}")
            .append(".dot{position:absolute;top:50%;left:50%;width:18px;height:18px;background:#0065eb;border:3px solid white;border-radius:50%;")
            .append("transform:translate(-50%,-50%);box-shadow:0 0 0 10px #0065eb22}")
            .append("small{position:fixed;bottom:0;right:0;background:white;padding:3px;font:10px sans-serif}</style><div class='tiles'>");
        // Draws a 3×3 block of tiles around the tile that holds the point.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // Adding scale before the modulo keeps columns non-negative, e.g. tileX 0 with dx
                // -1 gives scale - 1, wrapping across the antimeridian.
                int wrappedX = (tileX + dx + (int) scale) % (int) scale;
                int row = tileY + dy;
                // Rows above 0 or below scale - 1 are skipped; there is no vertical wrap.
                if (row < 0 || row >= scale) {
                    continue;
                }
                // Offsets place the point at the .tiles origin, the page center under the dot,
                // e.g. offsetX 100 and dx 0 give left -100px.
                html.append(String.format(Locale.US,
                        "<img alt='' src='https://tile.openstreetmap.org/%d/%d/%d.png' style='left:%.2fpx;top:%.2fpx'>",
                        zoom, wrappedX, row, dx * 256 - offsetX, dy * 256 - offsetY));
            }
        }
        html.append("</div><div class='dot'></div><small>© OpenStreetMap contributors</small>");
        map.setVisibility(VISIBLE);
        // The page loads with an https base URL and UTF-8 encoding.
        map.loadDataWithBaseURL("https://rider.example/", html.toString(), "text/html", "UTF-8", null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops updates and the timeout but keeps the WebView; only dispose() destroys
        // it.
        stop();
        super.onDetachedFromWindow();
    }
}
