/*
 * Builds localized titles for the two policy pages and opens either page in whatever app handles
 * web links, falling back to a toast that shows the address when none is installed.
 */
package com.bellemex.rider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Public privacy disclosure resources.
 *
 * <p>Pages open in Arabic for the Arabic app language and at their English section otherwise.
 */
final class PrivacyLinks {
  static final String PRIVACY = "https://riders.example/rider-privacy.html";
  static final String DELETION = "https://riders.example/rider-account-deletion.html";

  static String deletionTitle(Activity activity) {
    return AppLanguage.pick(activity, "طلب حذف الحساب والبيانات",
        "Request account and data deletion", "اکاؤنٹ اور ڈیٹا حذف کرنے کی درخواست");
  }

  static String policyTitle(Activity activity) {
    return AppLanguage.pick(activity, "سياسة الخصوصية الكاملة",
        "Full privacy policy", "مکمل رازداری کی پالیسی");
  }

  static void open(Activity activity, String url) {
    // Only the two constants are accepted, so callers cannot route any other address through this
    // method.
    if (!url.equals(PRIVACY) && !url.equals(DELETION)) {
      throw new IllegalArgumentException("Unknown public policy resource");
    }
    String language = AppLanguage.get(activity);
    try {
      // Any language other than ar, Urdu included, opens the English section through the fragment.
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(url + (language.equals("ar") ? "" : "#english"))));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, AppLanguage.pick(activity,
          "افتح الرابط في متصفحك: ", "Open in your browser: ", "اپنے براؤزر میں کھولیں: ")
          + url, Toast.LENGTH_LONG).show();
    }
  }
}
