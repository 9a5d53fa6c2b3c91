/*
 * Validates passwords against one rule set and wires an EditText with a show-password checkbox
 * and, optionally, a live strength line. The localized validationMessage and the strength label
 * both decide through valid. That validationMessage returns "" for any password valid accepts, and
 * the strength label rechecks on every edit.
 */
package com.bellemex.rider;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Reusable password-field behaviour shared by account creation and sign-in. */
final class PasswordUi {
  /**
   * (?s) lets . cross line breaks, so a pasted multi-line value is still searched in full; for
   * example abc12! passes, while abcdefg1 fails for lack of a symbol.
   */
  static boolean valid(String password) {
    // 6 to 200 characters with an English letter, a digit and a punctuation or symbol character.
    return password.length() >= 6 && password.length() <= 200
        && password.matches("(?s).*[A-Za-z].*")
        && password.matches("(?s).*[0-9].*")
        && password.matches("(?s).*[\\p{P}\\p{S}].*");
  }

  /** Non-empty when password is rejected; names the parts still missing. */
  static String validationMessage(String password) {
    ArrayList<String> missing = new ArrayList<>();
    if (password.length() < 6) missing.add("6 خانات على الأقل");
    // Overlong input returns only the length message, discarding anything already collected; the
    // pattern checks below never run for it.
    if (password.length() > 200) return "كلمة المرور يجب ألا تتجاوز 200 حرف";
    if (!password.matches("(?s).*[A-Za-z].*")) missing.add("حرف إنجليزي");
    if (!password.matches("(?s).*[0-9].*")) missing.add("رقم (0–9)");
    if (!password.matches("(?s).*[\\p{P}\\p{S}].*")) missing.add("رمز خاص مثل ! أو @");
    if (missing.isEmpty()) return "";
    return "كلمة المرور تحتاج: " + String.join("، ", missing);
  }

  static String validationMessage(Context context, String password) {
    if (valid(password)) return "";
    if (password.length() > 200) {
      return AppLanguage.pick(context, "كلمة المرور يجب ألا تتجاوز 200 حرف",
          "Password must be at most 200 characters", "پاس ورڈ زیادہ سے زیادہ 200 حروف کا ہو");
    }
    // Only Arabic gets the itemised list built by the overload above; English and Urdu receive one
    // fixed sentence whatever is missing.
    return AppLanguage.pick(context, validationMessage(password),
        "Use at least 6 characters, including an English letter, a number and a special character.",
        "کم از کم 6 حروف، ایک انگریزی حرف، نمبر اور خاص علامت استعمال کریں۔");
  }

  static void attach(Activity activity, LinearLayout container,
      EditText password, boolean showStrength) {
    password.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    CheckBox show = new CheckBox(activity);
    show.setText(AppLanguage.text(activity, "إظهار كلمة المرور"));
    show.setOnCheckedChangeListener((button, visible) -> {
      int cursor = password.getSelectionStart();
      password.setTransformationMethod(
          visible ? null : PasswordTransformationMethod.getInstance());
      // getSelectionStart gives -1 when there is no selection, so clamping to 0 keeps setSelection
      // in range; restoring it keeps the cursor where the user left it.
      password.setSelection(Math.max(0, cursor));
    });
    container.addView(show);
    if (!showStrength) return;
    TextView strength = BrandUi.text(activity, "", 13, BrandUi.MUTED, false);
    container.addView(strength);
    Runnable update = () -> {
      String value = password.getText().toString();
      // Weak means invalid, strong means valid with at least 16 characters, and anything valid in
      // between is medium: abc12! reads medium, and the same with ten more letters reads strong.
      strength.setText(AppLanguage.text(activity, "القوة: ") + AppLanguage.text(activity,
          !valid(value) ? "ضعيفة" : value.length() >= 16 ? "قوية" : "متوسطة")
          + "\n" + AppLanguage.text(activity,
          "6 خانات على الأقل، وتحتوي على حرف إنجليزي ورقم ورمز خاص"));
    };
    password.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) {}
      public void afterTextChanged(Editable value) { update.run(); }
    });
    // Runs once immediately so the label is filled before the first edit.
    update.run();
  }
}
