/*
 * Registers the app's fixed interface texts. Each text is an Arabic string with its English and
 * Urdu translations, and every triple goes through the private add helper to AppLanguage.add. load
 * is the only entry point: it makes one call per text, in source order, and returns nothing, so
 * the shared state is whatever AppLanguage keeps. Besides whole labels, dialog titles and
 * messages, many entries are fragments with a leading newline, a leading space or a trailing colon
 * and space. Entries that differ only by such a character are separate strings and so are
 * registered separately.
 */
package com.bellemex.rider;

/**
 * Every member is static, so nothing here needs or uses an instance of the class.
 */
final class AccountCopy {
  /**
   * Nothing guards against repeated calls, so each call of load hands every triple to
   * AppLanguage.add again, in the order written.
   */
  static void load() {
  // Label prefixes like this end in a colon and a space, and the space is kept in every column so
  // any value placed after it stays separated in each language.
  add("الاسم: ", "Name: ", "نام: ");
  add("الحالة: ", "Status: ", "حالت: ");
  add("المدينة: ", "City: ", "شہر: ");
  // This is the same label as the entry above, plus a leading newline. The Arabic strings differ
  // by that one character, so this is its own registration, and the newline is repeated in the
  // English and Urdu columns.
  add(
    "\nالمدينة: ",
    "\nCity: ",
    "\nشہر: ");
  // Every column keeps the leading newline, so this label starts on a new line whichever language
  // is shown.
  add(
    "\nالجوال: ",
    "\nMobile: ",
    "\nموبائل: ");
  // The same sentence is registered again further down without the newline, so a change to its
  // wording must be made in both entries.
  add(
    "\nلتصحيح بياناتك، تواصل مع الإدارة.",
    "\nContact management to correct your details.",
    "\nمعلومات کی درستگی کے لیے انتظامیہ سے رابطہ کریں۔");
  // The leading space is part of each translation, so this word stays apart from whatever text
  // comes before it.
  add(" غير مقروءة", " unread", " غیر پڑھی ہوئی");
  add("صور مرفقة: ", "Photos attached: ", "منسلک تصاویر: ");
  add(
    " — تغيير المنطقة / المدينة",
    " — change region / city",
    " — علاقہ / شہر تبدیل کریں");
  add(
    " — تُغيّر من حسابي / مدينة العمل",
    " — change in My account / Work city",
    " — میرا اکاؤنٹ / کام کا شہر میں تبدیل کریں");
  // The bullet, the spaced middle dot and the trailing separator are identical in all three
  // columns, so only the word between them changes with the language.
  add(
    "● متصل بالنظام  ·  ",
    "● Connected  ·  ",
    "● منسلک  ·  ");
  add(
    "  ·  اضغط للتحديث",
    "  ·  tap to refresh",
    "  ·  تازہ کرنے کے لیے دبائیں");
  // This prefix ends in a bullet and a space rather than a colon, and that separator is the same
  // in every language.
  add("الحضور • ", "Check in • ", "حاضری • ");
  add("الانصراف: ", "Check out: ", "روانگی: ");
  add(
    "\nالتأخر: ",
    "\nLate: ",
    "\nتاخیر: ");
  // The unit suffix carries its own leading space in all three columns, like the other suffixes
  // here.
  add(" دقيقة", " min", " منٹ");
  add(
    "\nالانتهاء: ",
    "\nExpiry: ",
    "\nاختتام: ");
  add("الشفت: ", "Shift: ", "شفٹ: ");
  add("المرجع: ", "Reference: ", "حوالہ: ");
  add(
    "قيمة الطلب: ",
    "Order value: ",
    "آرڈر کی قیمت: ");
  // The English column uses the code SAR, while the Arabic and Urdu columns use the currency word.
  // The leading space is kept in all three.
  add(" ريال", " SAR", " ریال");
  add("\nالحي: ", "\nDistrict: ", "\nعلاقہ: ");
  add("تغيير الصورة الشخصية",
    "Change profile photo",
    "پروفائل تصویر تبدیل کریں");
  add("موظف", "Employee", "ملازم");
  add("مندوب توصيل", "Delivery courier", "ڈیلیوری کوریئر");
  add("البيانات الشخصية",
    "Personal details",
    "ذاتی معلومات");
  add(
    "بيانات حسابك المسجلة لدى الشركة",
    "Your company account details",
    "کمپنی میں درج آپ کی معلومات");
  // This is the bare form of the newline-prefixed sentence registered near the top, and the two
  // entries have to be kept in step.
  add(
    "لتصحيح بياناتك، تواصل مع الإدارة.",
    "Contact management to correct your details.",
    "معلومات کی درستگی کے لیے انتظامیہ سے رابطہ کریں۔");
  add("مدينة العمل", "Work city", "کام کا شہر");
  add("تغيير المنطقة / المدينة",
    "Change region / city",
    "علاقہ / شہر تبدیل کریں");
  add("مدينة وحي العمل",
    "Work city and district",
    "کام کا شہر اور علاقہ");
  add("اختر المدينة والحي",
    "Choose city and district",
    "شہر اور علاقہ منتخب کریں");
  add("تغيير كلمة المرور",
    "Change password",
    "پاس ورڈ تبدیل کریں");
  add("حدّث كلمة المرور الخاصة بحسابك",
    "Update your account password",
    "اپنے اکاؤنٹ کا پاس ورڈ بدلیں");
  add("سجلات الحضور للشفتات",
    "Shift attendance records",
    "شفٹ حاضری کا ریکارڈ");
  add("المستندات", "Documents", "دستاویزات");
  add("بيانات المستندات المسجلة لك",
    "Your registered document details",
    "آپ کی درج شدہ دستاویزات");
  add("الإجازات والوثائق والدعم",
    "Leave, documents and support",
    "چھٹی، دستاویزات اور مدد");
  add("استخدام بياناتك وصلاحيات التطبيق",
    "Data use and app permissions",
    "ڈیٹا کا استعمال اور ایپ کی اجازتیں");
  // This text and the shorter Arabic text two lines down both translate to Sign out in English and
  // to the same Urdu word, so the English and Urdu columns do not uniquely identify an entry.
  add("تسجيل الخروج", "Sign out", "لاگ آؤٹ");
  add("تسجيل الخروج؟", "Sign out?", "لاگ آؤٹ کریں؟");
  add("خروج", "Sign out", "لاگ آؤٹ");
  add("إنهاء جلسة العمل على هذا الجهاز",
    "End your session on this device",
    "اس آلے پر سیشن ختم کریں");
  add("إغلاق", "Close", "بند کریں");
  add("إلغاء", "Cancel", "منسوخ کریں");
  add("متابعة", "Continue", "جاری رکھیں");
  add("اختيار صورة / لقطة شاشة",
    "Choose photo / screenshot",
    "تصویر / اسکرین شاٹ منتخب کریں");
  add("اختيار صورة من الجهاز",
    "Choose a photo",
    "تصویر منتخب کریں");
  add("التقاط بالكاميرا",
    "Take a photo",
    "تصویر لیں");
  add("تعذر فتح الكاميرا؛ اختر صورة من الجهاز",
    "Camera unavailable; choose a saved photo",
    "کیمرہ دستیاب نہیں؛ محفوظ تصویر منتخب کریں");
  add("صورة رقم الطلب (بديل الكتابة)",
    "Order-number photo (instead of typing)",
    "آرڈر نمبر کی تصویر (ٹائپ کرنے کی جگہ)");
  add("صور الإثبات — مطلوبة",
    "Evidence photos — required",
    "ثبوت کی تصاویر — ضروری");
  // The limit of 3 is written as a digit in every column, so changing the photo count shown to
  // users means editing all three texts.
  add("انتظر رفع الصورة؛ الحد الأقصى 3 صور",
    "Wait for upload; maximum 3 photos",
    "اپ لوڈ کا انتظار کریں؛ زیادہ سے زیادہ 3 تصاویر");
  add("انتظر رفع الصورة",
    "Wait for the photo upload",
    "تصویر اپ لوڈ ہونے کا انتظار کریں");
  add("جارٍ تجهيز ورفع الصورة…",
    "Preparing and uploading photo…",
    "تصویر تیار اور اپ لوڈ ہو رہی ہے…");
  add("فشل رفع الصورة — أعد المحاولة",
    "Photo upload failed — retry",
    "تصویر اپ لوڈ ناکام — دوبارہ کوشش کریں");
  add("معاينة الصورة المرفقة",
    "Attached photo preview",
    "منسلک تصویر کا پیش منظر");
  add("أرفق صورة الإثبات أولًا",
    "Attach evidence first",
    "پہلے ثبوت کی تصویر شامل کریں");
  add("جارٍ قراءة رقم الطلب على الجهاز…",
    "Reading order number on device…",
    "آلے پر آرڈر نمبر پڑھا جا رہا ہے…");
  add("تم استخراج الرقم؛ راجعه قبل الحفظ",
    "Number extracted; review before saving",
    "نمبر نکالا گیا؛ محفوظ کرنے سے پہلے دیکھیں");
  add("اختر رقم الطلب ثم راجعه",
    "Choose and review the order number",
    "آرڈر نمبر منتخب اور چیک کریں");
  add("كتابة يدويًا", "Type manually", "دستی طور پر لکھیں");
  add("لم يتضح رقم الطلب؛ اكتبه يدويًا",
    "Order number unclear; type it manually",
    "آرڈر نمبر واضح نہیں؛ دستی طور پر لکھیں");
  add("تعذرت القراءة؛ اكتب رقم الطلب يدويًا",
    "Could not read; type the order number",
    "پڑھا نہیں جا سکا؛ آرڈر نمبر لکھیں");
  add("أرفق صورة ووضح سبب الإلغاء",
    "Attach a photo and explain the cancellation",
    "تصویر شامل کریں اور منسوخی کی وجہ لکھیں");
  add(
    "أرفق صورة إثبات تسليم الطلب",
    "Attach delivery evidence",
    "ڈیلیوری کا ثبوت شامل کریں");
  add("سبب الإلغاء", "Cancellation reason", "منسوخی کی وجہ");
  add("أكمل الصورة والسبب المطلوب",
    "Add the photo and required reason",
    "تصویر اور مطلوبہ وجہ شامل کریں");
  add("سيظهر التحديث في النظام. تأكيد؟",
    "The update will appear in the system. Confirm?",
    "اپ ڈیٹ سسٹم میں نظر آئے گی۔ تصدیق کریں؟");
  add(
    "هذه العملية غير متاحة ضمن صلاحياتك",
    "This action is outside your permissions",
    "یہ عمل آپ کی اجازتوں میں شامل نہیں");
  add(
    "انتظر نتيجة العملية الحالية",
    "Wait for the current action",
    "موجودہ عمل مکمل ہونے کا انتظار کریں");
  add("جارٍ حفظ العملية…", "Saving…", "محفوظ ہو رہا ہے…");
  add("تم الحفظ في النظام",
    "Saved successfully",
    "کامیابی سے محفوظ ہو گیا");
  add(
    "لم نتأكد من الحفظ • أعد المحاولة بنفس العملية",
    "Save unconfirmed • retry the same action",
    "محفوظ ہونے کی تصدیق نہیں • یہی عمل دوبارہ کریں");
  add("انقطع الاتصال", "Connection interrupted", "رابطہ منقطع ہو گیا");
  // All three versions promise that a retry reuses the same reference to avoid duplicates, so any
  // rewording has to keep that meaning in each language.
  add(
    "قد يكون الخادم حفظ العملية. إعادة المحاولة تستخدم نفس المرجع لمنع تكرارها.",
    "The server may have saved this. Retry uses the same reference to prevent duplicates.",
    "ممکن ہے سرور نے محفوظ کر لیا ہو۔ دوبارہ کوشش میں وہی حوالہ استعمال ہو گا تاکہ نقل نہ بنے۔");
  add("إعادة المحاولة", "Retry", "دوبارہ کوشش کریں");
  add("تحقق من السجلات", "Check records", "ریکارڈ دیکھیں");
  add("صورتك الشخصية",
    "Your profile photo",
    "آپ کی پروفائل تصویر");
  add("إزالة الصورة", "Remove photo", "تصویر ہٹائیں");
  add("إزالة صورتك الشخصية؟",
    "Remove your profile photo?",
    "اپنی پروفائل تصویر ہٹائیں؟");
  add("إزالة", "Remove", "ہٹائیں");
  add("حفظ الصورة الشخصية؟",
    "Save profile photo?",
    "پروفائل تصویر محفوظ کریں؟");
  // The 12 MB size appears as a number in each translation, so a new size must be written into all
  // three strings.
  add("تعذر فتح الصورة. اختر صورة واضحة بحجم أقل من 12 ميجابايت.",
    "Could not open photo. Choose a clear image under 12 MB.",
    "تصویر نہیں کھل سکی۔ 12 MB سے کم واضح تصویر منتخب کریں۔");
  add("الصورة الشخصية للمندوب",
    "Courier profile photo",
    "کوریئر کی پروفائل تصویر");
  add(
    "أدخل بيانات الطلب. تظهر للأقسام المختصة بعد الحفظ.",
    "Enter order details. Authorized departments can see them after saving.",
    "آرڈر کی تفصیلات درج کریں۔ محفوظ ہونے کے بعد متعلقہ شعبے دیکھ سکیں گے۔");
  add("الشركة", "Company", "کمپنی");
  add("رقم الطلب — يدوي أو من الصورة",
    "Order number — typed or from photo",
    "آرڈر نمبر — دستی یا تصویر سے");
  add(
    "راجع الرقم المستخرج قبل الحفظ؛ يمكنك تصحيحه يدويًا.",
    "Review the extracted number before saving; you can correct it.",
    "محفوظ کرنے سے پہلے نکالا گیا نمبر دیکھیں؛ آپ درست کر سکتے ہیں۔");
  add("قيمة الطلب بالريال (اختياري)",
    "Order value in SAR (optional)",
    "آرڈر کی قیمت ریال میں (اختیاری)");
  add("حالة الطلب", "Order status", "آرڈر کی حالت");
  add("سبب التعديل", "Reason for change", "تبدیلی کی وجہ");
  add(
    "بعد الاستلام استخدم زر تسليم الطلب أو الإلغاء على بطاقة الطلب لإرفاق الإثبات. قيمة الطلب ليست إيراد الشركة.",
    "After pickup, use Deliver or Cancel on the order card to attach evidence. Order value is not company revenue.",
    "وصولی کے بعد ثبوت شامل کرنے کے لیے آرڈر کارڈ پر ڈیلیور یا منسوخ کریں۔ آرڈر کی قیمت کمپنی کی آمدنی نہیں ہے۔");
  add("تعديل طلبي", "Edit my order", "میرا آرڈر تبدیل کریں");
  add("أكمل رقم الطلب والحي والسبب المطلوب",
    "Complete order number, district and required reason",
    "آرڈر نمبر، علاقہ اور مطلوبہ وجہ مکمل کریں");
  add("أدخل مبلغًا صحيحًا أو اترك القيمة فارغة",
    "Enter a valid amount or leave blank",
    "درست رقم درج کریں یا خالی چھوڑ دیں");
  add("عنوان البلاغ", "Issue title", "مسئلے کا عنوان");
  add("الأهمية", "Severity", "شدت");
  add("حالة البلاغ", "Issue status", "مسئلے کی حالت");
  add("تم الحل / إغلاق",
    "Resolved / close",
    "حل شدہ / بند کریں");
  add("تعديل بلاغي", "Edit my report", "میری رپورٹ تبدیل کریں");
  add("أكمل الحقول المطلوبة",
    "Complete required fields",
    "ضروری خانے مکمل کریں");
  add("تأكيد الوصول للمطعم",
    "Confirm restaurant arrival",
    "ریسٹوراں پہنچنے کی تصدیق کریں");
  add(
    "هل وصلت إلى المطعم لاستلام هذا الطلب؟ ستظهر حالتك على خريطة الفريق: في المطعم.",
    "Have you reached the restaurant? The team map will show: At restaurant.",
    "کیا آپ ریسٹوراں پہنچ گئے؟ ٹیم کے نقشے پر حالت ریسٹوراں میں دکھائی جائے گی۔");
  add("تأكيد الوصول", "Confirm arrival", "پہنچنے کی تصدیق");
  add("تغيير كلمة المرور المؤقتة",
    "Change temporary password",
    "عارضی پاس ورڈ تبدیل کریں");
  add("كلمة المرور الحالية",
    "Current password",
    "موجودہ پاس ورڈ");
  // The length of 6 is written into each column, and the Arabic, English and Urdu texts all have
  // to change together if that requirement changes.
  add("الجديدة — 6 خانات مع جميع الشروط",
    "New password — 6 characters and all requirements",
    "نیا پاس ورڈ — 6 حروف اور تمام شرائط");
  add("تأكيد كلمة المرور الجديدة",
    "Confirm new password",
    "نئے پاس ورڈ کی تصدیق");
  add(
    "تحقق من طول كلمة المرور وتطابق التأكيد",
    "Check password requirements and matching confirmation",
    "پاس ورڈ کی شرائط اور تصدیق کا ملاپ چیک کریں");
  add("حفظ وتسجيل الدخول مجددًا",
    "Save and sign in again",
    "محفوظ کریں اور دوبارہ لاگ ان کریں");
  add("تم تغيير كلمة المرور",
    "Password changed",
    "پاس ورڈ تبدیل ہو گیا");
  add("+ بلاغ جديد", "+ New issue", "+ نیا مسئلہ");
  add("+ طلب موارد بشرية",
    "+ HR request",
    "+ انسانی وسائل کی درخواست");
  add("تعديل البلاغ أو إغلاقه",
    "Edit or close issue",
    "مسئلہ تبدیل یا بند کریں");
  add("تعديل الطلب أو سحبه",
    "Edit or withdraw request",
    "درخواست تبدیل یا واپس لیں");
  add("غير مدخلة", "Not entered", "درج نہیں");
  add(
    "تأكيد الانصراف الآن؟",
    "Confirm checkout now?",
    "ابھی روانگی درج کریں؟");
  add(
    "تعذر الاتصال. لم يتم تأكيد العملية؛ تحقق من الإنترنت ثم أعد المحاولة.",
    "Connection failed. Action unconfirmed; check your internet and retry.",
    "رابطہ ناکام۔ عمل کی تصدیق نہیں ہوئی؛ انٹرنیٹ چیک کریں اور دوبارہ کوشش کریں۔");
  add(
    "تعذر التحديث • اضغط للمحاولة مجددًا",
    "Refresh failed • tap to retry",
    "تازہ کرنا ناکام • دوبارہ کوشش کے لیے دبائیں");
  add(
    "تعذر تسجيل الدخول",
    "Unable to sign in",
    "لاگ ان نہیں ہو سکا");
  add(
    "أدخل بيانات الدخول",
    "Enter your sign-in details",
    "لاگ ان کی معلومات درج کریں");
  // This is the last registration. A new text can be added after it with another add call that
  // keeps the Arabic, English, Urdu argument order.
  add(
    "ادخل برقم الهوية للمندوب أو البريد للموظف وكلمة المرور. الحساب الجديد يُفعّل بعد موافقة الإدارة.",
    "Use courier ID or employee email and password. New accounts need management approval.",
    "کوریئر شناختی نمبر یا ملازم ای میل اور پاس ورڈ استعمال کریں۔ نئے اکاؤنٹ کے لیے انتظامیہ کی منظوری ضروری ہے۔");
  }
  // Registers an Arabic text with its English and Urdu translations.
  private static void add(String ar, String en, String ur) {
    // The three strings pass through unchanged and in the same order. All three parameters are
    // String, so swapping the English and Urdu arguments at a call site still compiles and
    // silently puts each translation under the wrong language.
    AppLanguage.add(ar, en, ur);
  }
}
