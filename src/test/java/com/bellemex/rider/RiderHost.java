/*
 * Base for the UI tests. Before each test it starts RiderServer on a free port from the seed file
 * and points the rider.api property at it; after each test it stops it. signedIn logs in through
 * Api, saves the token, then launches MainActivity, so find and click can only be used after it.
 * The finders search visible views on the latest showing dialog, or else the activity window.
 * await runs the main looper while background threads work.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.KeyStoreStandIn;
import standin.RiderServer;

/** Starts the server stand-in and the app as the host does, and drives the screen as a rider would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RiderHost {
    /**
     * A fresh server per test, so seeded data changed by one test does not reach the next.
     */
    RiderServer server;
    /**
     * Set by launch; null until then.
     */
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before public void startServer() throws Exception {
        // KeyStoreStandIn.register runs before the activity starts. Port 0 gives a free port, and
        // rider.api carries its URL to Api.
        KeyStoreStandIn.register(); server = RiderServer.start(0, "stubs/server/seed.json"); System.setProperty("rider.api", server.url());
    }
    @After public void stopServer() { server.stop(); }

    /**
     * setup takes the activity through its start-up lifecycle, so it is on screen when returned.
     */
    MainActivity launch() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); return activity; }
    /**
     * The token is saved before launch, so the activity starts signed in without the login screen.
     */
    MainActivity signedIn() throws Exception {
        JSONObject login = Api.call("/auth/login", new JSONObject().put("identifier", "R-1042").put("password", "Rider#2026"), "", null);
        new SessionStore(RuntimeEnvironment.getApplication()).save(login.getString("token"));
        // state becomes non-null once the activity has loaded its first data.
        launch(); await(() -> activity.state != null); return activity;
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    void await(BooleanSupplier condition) {
        // Deadline of 15 s wall-clock time. Each pass runs posted main-thread work, checks the
        // condition, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return;
            // The latest toast goes into the failure message because the app reports most errors
            // by toast.
            if (System.currentTimeMillis() > end) fail("condition not met in time; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
    void awaitText(String text) { await(() -> find(text) != null); }

    /**
     * While a dialog is showing, every search targets the dialog, so the activity's views are out
     * of reach until it closes.
     */
    View screen() { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(); }
    /** The first shown view whose text or hint holds the given text. */
    TextView find(String text) { return find(screen(), text, false); }
    /**
     * Depth-first in child order. An invisible or gone view hides its whole subtree. Only getText
     * is compared, by substring. With clickable set, a view counts only if it or an ancestor is
     * clickable.
     */
    static TextView find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && (!clickable || owner(view) != null)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { TextView found = find(((ViewGroup) view).getChildAt(i), text, clickable); if (found != null) return found; }
        return null;
    }
    /**
     * Returns the view itself if clickable, else the nearest clickable ancestor, or null once the
     * parent is no longer a View.
     */
    static View owner(View view) { while (!view.isClickable()) { if (!(view.getParent() instanceof View)) return null; view = (View) view.getParent(); } return view; }
    /** Taps the first shown control that carries the text, or the row or tile holding it. */
    void click(String text) {
        // The first matching text with a clickable owner is used, so earlier matches without one
        // are skipped.
        View view = find(screen(), text, true); assertNotNull("no control shows " + text, view);
        // Idling afterwards runs whatever the click posted to the main thread.
        owner(view).performClick(); shadowOf(Looper.getMainLooper()).idle();
    }
    EditText field(String hint) { return field(screen(), hint); }
    /**
     * Matches by hint substring. A null hint becomes the text "null" through String.valueOf.
     */
    static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { EditText found = field(((ViewGroup) view).getChildAt(i), hint); if (found != null) return found; }
        return null;
    }
    void type(String hint, String value) { EditText field = field(hint); assertNotNull("no field " + hint, field); field.setText(value); }
    /**
     * Collects every Spinner depth-first, including invisible ones, in child order.
     */
    static List<Spinner> spinners(View view) {
        List<Spinner> found = new ArrayList<>(); if (view instanceof Spinner) found.add((Spinner) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(spinners(((ViewGroup) view).getChildAt(i))); return found;
    }
    /** A JPEG on the device, as a picked photo or screenshot. */
    static Uri photo(Bitmap picture) throws Exception {
        // Writes JPEG at quality 90 to a temp file removed at JVM exit, and returns its file URI.
        File file = File.createTempFile("photo", ".jpg"); file.deleteOnExit(); try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.JPEG, 90, out); } return Uri.fromFile(file);
    }
    /**
     * A 64×64 solid-colour picture, small enough for the default photo limit.
     */
    static Uri photo() throws Exception { Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); picture.eraseColor(0xFF3366CC); return photo(picture); }
    /** Taps the box's choose button and returns the photo from the picker. */
    void pick(Uri uri) {
        // Takes the intent the choose button started and answers it with RESULT_OK and the URI as
        // data.
        click("اختيار صورة / لقطة شاشة"); Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Waits for the remove button, which shows only after the photo was accepted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri)); awaitText("إزالة هذه الصورة");
    }
    /**
     * Presses a button on the latest dialog, then runs the work the press posted.
     */
    void dialogButton(int which) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
}
