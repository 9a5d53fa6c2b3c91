package com.bellemex.rider;

import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts candidate order ids from scanned or typed label text. */
final class OrderNumber {
  /** Candidate order ids found in raw, in the order they were found, without duplicates. */
  static String[] candidates(String raw) {
    // Map every Unicode decimal digit (e.g. Arabic-Indic) to its ASCII form.
    StringBuilder normalised = new StringBuilder();
    // Character.digit folds every Unicode decimal digit to ASCII before matching. For example,
    // Arabic-Indic "١٢٣٤٥" becomes "12345".
    for (char c : raw.toCharArray()) {
      int digit = Character.digit(c, 10);
      normalised.append(digit >= 0 ? (char) ('0' + digit) : c);
    }
    String label = normalised.toString();
    LinkedHashSet<String> result = new LinkedHashSet<>();

    // A labelled order number ("order #…", "رقم الطلب …") wins over any bare digit run.
    Matcher labelled = Pattern.compile(
        "(?i)(?:order\\s*(?:id|number|no\\.?|#)?|رقم\\s*الطلب)"
            + "\\s*[:#-]?\\s*([A-Z]{0,4}[-]?[0-9]{4,18})")
        .matcher(label);
    while (labelled.find()) result.add(labelled.group(1));

    // Bare digit runs are tried only when no labelled id was found.
    if (result.isEmpty()) {
      // Without a label, fall back to standalone runs of at least five digits.
      Matcher generic = Pattern
          .compile("(?<![\\w.])(?:[A-Z]{1,4}-)?[0-9]{5,18}(?![\\w.])")
          .matcher(label);
      while (generic.find()) {
        String value = generic.group();
        // A phone number is not an order id; never offer one as a candidate.
        if (!value.matches("(?:9665[0-9]{8}|05[0-9]{8})")) result.add(value);
      }
    }
    // Returns an empty array when nothing matched.
    return result.toArray(new String[0]);
  }
}
