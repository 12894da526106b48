/*
 * Adds Unity Ads video on top of the AdColony activity layer. InitUnityAds initializes the SDK
 * once on the UI thread and registers a listener. The listener reports through native
 * VideoComplete whether each video was watched to the end. m_video_complete_view holds that
 * result: it is reset when a video starts or is shown, and again after each report.
 */
package com.melviria;

import android.os.Bundle;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class RBUnityAdsActivity extends RBAdColonyActivity {
  private boolean        initialized      = false;
  private RBUnityAdsActivity activity         = null;
  private boolean        m_video_complete_view = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // This field holds the instance later passed to UnityAds.initialize from inside the
      // Runnable.
      activity = this;
      super.onCreate(savedInstanceState);

      PlatformInitUnityAds(this.getClass());
  }

  public void InitUnityAds(final String appId) {
      runOnUiThread(new Runnable() {
        public void run() {
            // If the device is unsupported, initialized stays false, so CanPlayVideoUnityAds keeps
            // returning false.
            if (!initialized && UnityAds.isSupported()) {
              UnityAds.initialize(activity, appId, new IUnityAdsListener() {
                public void onUnityAdsReady(final String zoneId)         {}
                public void onUnityAdsStart(final String zoneId)         {
                  m_video_complete_view = false;
                }
                public void onUnityAdsFinish(final String zoneId, final UnityAds.FinishState result) {
                  // Only a COMPLETED finish counts; any other finish state reports false.
                  m_video_complete_view = result==UnityAds.FinishState.COMPLETED;
                  VideoComplete(m_video_complete_view);
                  m_video_complete_view = false;
                }
                public void onUnityAdsError(final UnityAds.UnityAdsError error, final String message) {
                  // An error reports the flag's current value, which is false after a start or
                  // show.
                  VideoComplete(m_video_complete_view);
                  m_video_complete_view = false;
                }
              });
              initialized = true;
          }
        }
      });
  }

  public void PlayVideoUnityAds() {
    if (CanPlayVideoUnityAds()) {
      m_video_complete_view = false;
      UnityAds.show(this);
    }
  }

  public boolean CanPlayVideoUnityAds() {
    // Both one-time initialization and an ad ready to play are required.
    return(initialized && UnityAds.isReady());
  }

  private native void VideoComplete(boolean completed);

  private native void PlatformInitUnityAds(Class activity_class);
}
