/*
 * Registers each onboarding phrase with AppLanguage as an Arabic key followed by its English and
 * Urdu forms, covering the password field, the city and district pickers and the shift-bound
 * location-sharing messages. PasswordUi passes several of these same Arabic strings to
 * AppLanguage.text, so a key changed here must be changed there character for character, spaces
 * and punctuation included.
 */
package com.bellemex.rider;

/**
 * Arabic, English and Urdu copy for sign-in, registration, address selection and location
 * sharing. Arabic strings are the lookup keys in AppLanguage.
 */
final class OnboardingCopy {
  static void load() {
    // PasswordUi: show password, strength hints and actionable validation.
    AppLanguage.add("إظهار كلمة المرور", "Show password", "پاس ورڈ دکھائیں");
    // The trailing space belongs to the key: PasswordUi appends the strength level straight after
    // this text, so dropping the space in only one place breaks the match.
    AppLanguage.add("القوة: ", "Strength: ", "مضبوطی: ");
    AppLanguage.add("ضعيفة", "Weak", "کمزور");
    AppLanguage.add("قوية", "Strong", "مضبوط");
    // Same key as the hint PasswordUi shows under the strength line; the wording states the rule
    // that PasswordUi.valid enforces, so the text and that check change together.
    AppLanguage.add(
        "6 خانات على الأقل، وتحتوي على حرف إنجليزي ورقم ورمز خاص",
        "At least 6 characters, including an English letter, a number and a special character.",
        "کم از کم 6 حروف، ایک انگریزی حرف، نمبر اور خاص علامت۔");
    AppLanguage.add(
        "العودة لتسجيل الدخول", "Back to sign in", "لاگ ان پر واپس");

    // Address selection.
    AppLanguage.add("المدينة", "City", "شہر");
    AppLanguage.add("بحث عن مدينة", "Search cities", "شہر تلاش کریں");
    AppLanguage.add("اختيار المدينة", "Select city", "شہر منتخب کریں");
    AppLanguage.add("الحي", "District", "علاقہ");
    AppLanguage.add("بحث عن حي", "Search districts", "علاقہ تلاش کریں");
    AppLanguage.add("اختيار الحي", "Select district", "علاقہ منتخب کریں");
    AppLanguage.add("اختر من القائمة", "Choose from the list", "فہرست سے منتخب کریں");
    AppLanguage.add(
        "تعذر تحميل قائمة المواقع. أعد البحث.",
        "Could not load locations. Search again.",
        "مقامات لوڈ نہیں ہو سکے۔ دوبارہ تلاش کریں۔");
    AppLanguage.add(
        "اختر المدينة من القائمة؛ كتابة اسمها في البحث وحدها لا تكفي",
        "Select a city from the list; typing its name is not enough",
        "فہرست سے شہر منتخب کریں؛ صرف نام لکھنا کافی نہیں");
    AppLanguage.add(
        "اختر الحي من القائمة", "Select a district from the list", "فہرست سے علاقہ منتخب کریں");

    // Work-location sharing.
    AppLanguage.add(
        "مشاركة موقع العمل", "Work location sharing", "کام کے مقام کی شراکت");
    // The three forms spell the service name differently; only the Arabic text is the lookup key,
    // so it is the one callers must match.
    AppLanguage.add(
        "فور إليمنتس — مشاركة الموقع",
        "Harborline — location sharing",
        "ہاربرلائن — مقام کی شراکت");
    AppLanguage.add(
        "جارٍ التحقق من فترة الشفت",
        "Checking shift window",
        "شفٹ کے وقت کی جانچ ہو رہی ہے");
    AppLanguage.add(
        "مشاركة الموقع مفعلة ضمن فترة العمل. اضغط لفتح التطبيق.",
        "Location sharing is active within the work window. Tap to open the app.",
        "کام کے وقت میں مقام کی شراکت فعال ہے۔ ایپ کھولنے کے لیے دبائیں۔");
    // This message points at network and permissions, while the next two cover GPS being off, so
    // each cause gets its own text.
    AppLanguage.add(
        "تعذر تحديث الموقع — تحقق من الإنترنت وأذونات الموقع",
        "Location update failed — check internet and location permissions",
        "مقام اپ ڈیٹ نہیں ہوا — انٹرنیٹ اور مقام کی اجازت چیک کریں");
    AppLanguage.add(
        "خدمة الموقع غير متاحة — فعّل GPS",
        "Location unavailable — enable GPS",
        "مقام دستیاب نہیں — GPS فعال کریں");
    AppLanguage.add(
        "فعّل GPS لمشاركة موقعك أثناء الشفت",
        "Enable GPS to share location during your shift",
        "شفٹ کے دوران مقام بھیجنے کے لیے GPS فعال کریں");
  }
}
