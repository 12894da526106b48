/*
 * Stand-in for the game's native engine (libgame.so). It is no engine: every native method of
 * com.melviria logs its name and arguments with android.util.Log.i under the tag "rb-game".
 * Run shows the engine's view once (showGL) and returns; getNoItemsRestored gives a text and
 * IsConsumable answers true.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Logs "name(arg, arg, ...)"; sig gives each argument's kind: O object, Z boolean, C char, D double. */
static void say(JNIEnv *e, const char *name, const char *sig, ...)
{
  char buf[4096];
  int n = snprintf(buf, sizeof buf, "%s(", name);
  va_list ap;
  va_start(ap, sig);
  for (const char *s = sig; *s && n < (int) sizeof buf - 64; s++) {
    if (s != sig) n += snprintf(buf + n, sizeof buf - n, ", ");
    if (*s == 'Z') n += snprintf(buf + n, sizeof buf - n, "%s", va_arg(ap, int) ? "true" : "false");
    else if (*s == 'C') n += snprintf(buf + n, sizeof buf - n, "%c", va_arg(ap, int));
    else if (*s == 'D') n += snprintf(buf + n, sizeof buf - n, "%g", va_arg(ap, double));
    else {
      jclass str = (*e)->FindClass(e, "java/lang/String");
      jmethodID value_of = (*e)->GetStaticMethodID(e, str, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
      jstring text = (jstring) (*e)->CallStaticObjectMethod(e, str, value_of, va_arg(ap, jobject));
      const char *chars = (*e)->GetStringUTFChars(e, text, NULL);
      n += snprintf(buf + n, sizeof buf - n, "%s", chars);
      (*e)->ReleaseStringUTFChars(e, text, chars);
    }
  }
  va_end(ap);
  snprintf(buf + n, sizeof buf - n, ")");
  jclass log = (*e)->FindClass(e, "android/util/Log");
  jmethodID info = (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*e)->CallStaticIntMethod(e, log, info, (*e)->NewStringUTF(e, "rb-game"), (*e)->NewStringUTF(e, buf));
}

#define J(type, cls, name, ...) JNIEXPORT type JNICALL Java_com_melviria_##cls##_##name(JNIEnv *e, jobject self, ##__VA_ARGS__)
#define LOG0(cls, name) J(void, cls, name) { say(e, #name, ""); }
#define LOGZ(cls, name) J(void, cls, name, jboolean z) { say(e, #name, "Z", z); }
#define LOGO(cls, name) J(void, cls, name, jobject o) { say(e, #name, "O", o); }
#define LOGOO(cls, name) J(void, cls, name, jobject a, jobject b) { say(e, #name, "OO", a, b); }

LOGO(RBActivity, NativeInit)
LOG0(RBActivity, PauseEvent)
LOG0(RBActivity, ResumeEvent)
LOGZ(RBActivity, FocusEvent)
LOG0(RBActivity, LowMemoryEvent)
LOG0(RBActivity, NetworkChanged)
LOGZ(RBActivity, KeyboardChanged)
LOG0(RBActivity, TermsAccepted)
LOGO(RBActivity, Touch)
LOGO(RBActivity, Key)
J(void, RBActivity, PutChar, jchar c) { say(e, "PutChar", "C", c); }
LOG0(RBActivity, DestroyEvent)

J(void, RBActivity, Run)
{
  say(e, "Run", "");
  jmethodID show_gl = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, self), "showGL", "()V");
  (*e)->CallVoidMethod(e, self, show_gl);
}

LOGO(RBView, SetupViewParams)
J(void, RBAssets, NativeInit, jobject a, jobject b, jobject c) { say(e, "NativeInit", "OOO", a, b, c); }
LOGO(RBAppCenterActivity, PlatformInitAppCenter)
LOGOO(RBAppCenterActivity, SetupNativeCrashesListener)
LOGO(RBAppsFlyerActivity, PlatformInitStatistics)
LOGO(RBAdColonyActivity, PlatformInitStatistics)
LOGZ(RBAdColonyActivity, PlayEnds)
LOGO(RBUnityAdsActivity, PlatformInitUnityAds)
LOGZ(RBUnityAdsActivity, VideoComplete)
LOGOO(RBAppLovinActivity, PlatformInitAppLovin)
LOGZ(RBAppLovinActivity, VideoComplete)
LOGZ(RBAppLovinActivity, InterstitialFinished)
LOGO(RBPurchaseActivity, SubscriptionInit)
LOGOO(RBPurchaseActivity, PurchaseInit)
LOG0(RBPurchaseActivity, GetInfoComplete)
LOG0(RBPurchaseActivity, NeedCheckSubscription)

J(void, RBPurchaseActivity, GetInfoData, jobject id, jobject title, jobject description, jobject cost_text, jdouble cost, jobject currency)
{
  say(e, "GetInfoData", "OOOODO", id, title, description, cost_text, cost, currency);
}

J(void, RBPurchaseActivity, PurchaseComplete, jobject id, jobject signature, jobject data, jboolean result, jobject message)
{
  say(e, "PurchaseComplete", "OOOZO", id, signature, data, result, message);
}

J(jstring, RBPurchaseActivity, getNoItemsRestored)
{
  say(e, "getNoItemsRestored", "");
  return (*e)->NewStringUTF(e, "No items to restore");
}

J(jboolean, RBPurchaseActivity, IsConsumable, jobject product_id)
{
  say(e, "IsConsumable", "O", product_id);
  return JNI_TRUE;
}
