/*
 * Builds a city and district picker inside a given layout, each level being a search box above a
 * spinner filled from server searches under the given path prefix. Typing schedules a debounced
 * request on a background thread, and its JSON reply is bound to the spinner on the UI thread
 * unless a newer search of that kind has started. Choosing another city empties and reloads the
 * districts. desiredCity and desiredDistrict hold the ids to reselect whenever a list is rebound.
 * Callers read the choice through the id and name getters, check it with valid or
 * validationMessage, and copy it into a request body with put.
 */
package com.bellemex.rider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocationFields {
    private final Activity activity;
    private final String token;
    private final String prefix;
    /**
     * Tied to the main looper, so the debounced searches run on the UI thread, where the views may
     * be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Spinner cities;
    private final Spinner districts;
    private final EditText citySearch;
    private final EditText districtSearch;
    private final TextView error;
    private final String fixedName;
    private final boolean fixed;
    private final boolean requireDistrict;
    /**
     * After any bind, each list holds an empty placeholder object at index 0 and then the server
     * items, so spinner positions index these arrays directly.
     */
    private JSONArray cityItems = new JSONArray();
    private JSONArray districtItems = new JSONArray();
    /**
     * Ids to reselect when a list is rebound. The constructor seeds them, and user choices update
     * them.
     */
    private int desiredCity;
    private int desiredDistrict;
    /**
     * Each search increments its counter and captures the new value; a reply is applied only if
     * the counter still matches.
     */
    private int cityGeneration;
    private int districtGeneration;

    LocationFields(Activity activity, LinearLayout parent, String token,
                   String prefix, final int initialCity, final int initialDistrict,
                   String fixedName, boolean fixed) {
        // Uses the longer constructor with the district required.
        this(activity, parent, token, prefix, initialCity, initialDistrict, fixedName, fixed, true);
    }

    LocationFields(Activity activity, LinearLayout parent, String token,
                   String prefix, final int initialCity, final int initialDistrict,
                   String fixedName, boolean fixed, boolean requireDistrict) {
        this.activity = activity;
        this.token = token;
        this.prefix = prefix;
        desiredCity = initialCity; desiredDistrict = initialDistrict;
        this.fixedName = fixedName; this.fixed = fixed;
        this.requireDistrict = requireDistrict;
        parent.addView(BrandUi.text(activity, "\u0627\u0644\u0645\u062f\u064a\u0646\u0629", 15, BrandUi.NAVY, true));
        citySearch = new EditText(activity); citySearch.setHint(AppLanguage.text(activity, "\u0628\u062d\u062b \u0639\u0646 \u0645\u062f\u064a\u0646\u0629")); BrandUi.input(citySearch); parent.addView(citySearch);
        cities = new Spinner(activity); cities.setContentDescription(AppLanguage.text(activity, "\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0645\u062f\u064a\u0646\u0629")); parent.addView(cities);
        parent.addView(BrandUi.text(activity,
                requireDistrict ? "\u0627\u0644\u062d\u064a"
                        : "\u0627\u0644\u062d\u064a (\u0627\u062e\u062a\u064a\u0627\u0631\u064a \u0639\u0646\u062f \u0627\u0644\u062a\u0633\u062c\u064a\u0644)",
                15, BrandUi.NAVY, true));
        districtSearch = new EditText(activity); districtSearch.setHint(AppLanguage.text(activity, "\u0628\u062d\u062b \u0639\u0646 \u062d\u064a")); BrandUi.input(districtSearch); parent.addView(districtSearch);
        districts = new Spinner(activity); districts.setContentDescription(AppLanguage.text(activity, "\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u062d\u064a")); parent.addView(districts);
        error = BrandUi.text(activity, "", 12, BrandUi.MUTED, false); parent.addView(error);

        // In fixed mode the city cannot be searched or changed, and its list is built locally from
        // the given id and name without a request.
        if (fixed) {
            citySearch.setVisibility(View.GONE); cities.setEnabled(false);
            // bind then rebuilds cityItems with the placeholder, so the fixed city ends up at
            // position 1 and is selected because its id equals initialCity.
            try { cityItems.put(new JSONObject().put("id", initialCity).put("name", fixedName)); } catch (Exception ignored) {}
            bind(cities, cityItems, initialCity);
        }
        cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Acts only when the reported position is the spinner's current selection.
                if (i == cities.getSelectedItemPosition()) {
                    JSONObject city = cityItems.optJSONObject(i);
                    if (city != null) {
                        int cityId = city.optInt("id");
                        // On a real change of city, the old district choice, list and search text
                        // are cleared before the districts for the new city are fetched.
                        if (cityId != desiredCity) { desiredDistrict = 0; bind(districts, new JSONArray(), 0); districtSearch.setText(""); }
                        desiredCity = cityId; searchDistricts();
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        districts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Remembered so that a later district search that rebinds the list keeps this
                // choice if it is still among the results.
                if (i == districts.getSelectedItemPosition()) desiredDistrict = districtId();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        watch(citySearch, new Runnable() { public void run() { searchCities(); } });
        watch(districtSearch, new Runnable() { public void run() { searchDistricts(); } });
        // The fixed path loads districts at once; otherwise a city search starts. The watchers are
        // already attached, so prefilling the search text also schedules a debounced city search,
        // which supersedes the immediate one.
        if (fixed) searchDistricts(); else {
            if (initialCity != 21282 && !fixedName.isEmpty()) citySearch.setText(fixedName);
            searchCities();
        }
    }

    private void watch(EditText field, final Runnable task) {
        field.addTextChangedListener(new TextWatcher() {
            Runnable pending;
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke cancels the pending run and schedules a new one 300 ms later. For
                // example, three keys 100 ms apart give one search, 300 ms after the last key.
                if (pending != null) handler.removeCallbacks(pending);
                pending = task; handler.postDelayed(pending, 300);
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void bind(Spinner spinner, JSONArray source, int preferred) {
        // One extra label for the placeholder. For example, items with ids 5 and 9 and preferred 9
        // give three labels and selection 2; a preferred id that is not found leaves the
        // placeholder selected.
        int selection = 0; String[] labels = new String[source.length() + 1];
        labels[0] = AppLanguage.text(activity, "\u0627\u062e\u062a\u0631 \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629");
        JSONArray values = new JSONArray(); values.put(new JSONObject());
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i); labels[i + 1] = item.optString("name"); values.put(item);
            if (item.optInt("id") == preferred) selection = i + 1;
        }
        // Chosen by spinner identity, so this helper serves both lists and keeps the backing array
        // in step with the new adapter.
        if (spinner == cities) cityItems = values; else districtItems = values;
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selection);
    }

    private void request(final String path, final Consumer<JSONObject> apply) {
        new Thread(() -> {
            try {
                // Runs on a fresh thread because the network call blocks; results go back through
                // runOnUiThread.
                JSONObject payload = Api.call(prefix + path, null, token, null);
                activity.runOnUiThread(new Runnable() {
                    // Nothing is shown once the activity is destroyed. Success also clears any
                    // earlier error.
                    public void run() { if (!activity.isDestroyed()) { error.setText(""); apply.accept(payload); } }
                });
            } catch (final Exception caught) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (activity.isDestroyed()) return;
                        // An Api.Failure shows its own message; any other exception shows a fixed
                        // message. Both go through AppLanguage.text.
                        String message = caught instanceof Api.Failure ? caught.getMessage()
                                : "\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0648\u0627\u0642\u0639. \u0623\u0639\u062f \u0627\u0644\u0628\u062d\u062b.";
                        error.setText(AppLanguage.text(activity, message));
                    }
                });
            }
        }).start();
    }

    private String encodedQuery(EditText field) {
        // Form-encodes the typed text as UTF-8 so it can sit in the query string; spaces become
        // '+'.
        try { return URLEncoder.encode(field.getText().toString(), "UTF-8"); }
        catch (UnsupportedEncodingException impossible) { throw new IllegalStateException(impossible); }
    }

    private void searchCities() {
        // The generation counter drops responses superseded by a newer search.
        final int generation = ++cityGeneration;
        request("/cities?q=" + encodedQuery(citySearch), new Consumer<JSONObject>() {
            public void accept(JSONObject response) {
                // For example, typing "a" then "ab" makes generations 1 and 2; if the reply for
                // "a" arrives last, 1 no longer matches 2 and it is ignored.
                if (generation != cityGeneration) return;
                bind(cities, response.optJSONArray("items"), desiredCity);
            }
        });
    }

    private void searchDistricts() {
        final int cityId = cityId(); final int generation = ++districtGeneration;
        // The counter is already incremented here, so replies still in flight for an earlier city
        // are dropped even when no request follows.
        if (cityId <= 0) { bind(districts, new JSONArray(), 0); return; }
        request("/districts?city_id=" + cityId + "&q=" + encodedQuery(districtSearch), new Consumer<JSONObject>() {
            public void accept(JSONObject response) {
                // The city check also drops a reply if the selected city changed while the request
                // was running.
                if (generation != districtGeneration || cityId != cityId()) return;
                bind(districts, response.optJSONArray("items"), desiredDistrict);
            }
        });
    }

    /**
     * The placeholder at position 0 has no fields, so these give 0 or an empty name; a position
     * outside the list, such as -1 for an empty spinner, gives null and the same result.
     */
    int cityId() { JSONObject item = cityItems.optJSONObject(cities.getSelectedItemPosition()); return item == null ? 0 : item.optInt("id"); }
    int districtId() { JSONObject item = districtItems.optJSONObject(districts.getSelectedItemPosition()); return item == null ? 0 : item.optInt("id"); }
    String cityName() { JSONObject item = cityItems.optJSONObject(cities.getSelectedItemPosition()); return item == null ? "" : item.optString("name"); }
    String districtName() { JSONObject item = districtItems.optJSONObject(districts.getSelectedItemPosition()); return item == null ? "" : item.optString("name"); }
    /**
     * Returns an untranslated message, or an empty string when the choice is complete;
     * focusInvalid translates it before showing it.
     */
    String validationMessage() {
        // The city must be picked from the list; the district only when required.
        if (cityId() <= 0) return "\u0627\u062e\u062a\u0631 \u0627\u0644\u0645\u062f\u064a\u0646\u0629 \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u061b \u0643\u062a\u0627\u0628\u0629 \u0627\u0633\u0645\u0647\u0627 \u0641\u064a \u0627\u0644\u0628\u062d\u062b \u0648\u062d\u062f\u0647\u0627 \u0644\u0627 \u062a\u0643\u0641\u064a";
        if (requireDistrict && districtId() <= 0) return "\u0627\u062e\u062a\u0631 \u0627\u0644\u062d\u064a \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629";
        return "";
    }
    boolean valid() { return validationMessage().isEmpty(); }
    /**
     * Moves focus to the city spinner if no city is chosen, otherwise to the district spinner.
     */
    void focusInvalid() {
        (cityId() <= 0 ? cities : districts).requestFocus();
        error.setText(AppLanguage.text(activity, validationMessage()));
    }
    /**
     * A missing district is sent as JSON null rather than 0, while city_id is always sent, even
     * when it is 0.
     */
    void put(JSONObject body) throws JSONException { body.put("city_id", cityId()).put("district_id", districtId() > 0 ? districtId() : JSONObject.NULL); }
}
