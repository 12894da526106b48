/*
 * Loads and shows AdColony interstitial video ads for native code, holding at most one loaded ad
 * in m_ad. InitializeAdColony configures the SDK once on the UI thread and then asks for the first
 * ad. UpdateVideoAdColony requests a new ad whenever none is held or the held one has expired.
 * PlayAdColony shows the held ad, drops it, and at once requests the next one. When a shown ad
 * closes, native PlayEnds is called. onResume also requests an ad when nothing is playable.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.Timer;
import java.util.TimerTask;

public class RBAdColonyActivity extends RBFlurryActivity {

  private boolean m_initialized = false;
  private String m_zone_id = null;
  private AdColonyInterstitial m_ad = null;
  private boolean m_update_in_progress = false;
  private Timer m_timer = new Timer();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PlatformInitStatistics(this.getClass());
  }

  private void InitializeOnUIThread(String _store, String _app_id, String _zone) {
    // Only the first call configures the SDK, so the store, app id and zone passed later are
    // ignored.
    if (!m_initialized) {
      AdColonyAppOptions app_options = new AdColonyAppOptions();
      app_options.setOriginStore(_store).setMultiWindowEnabled(false);
      AdColony.configure(this, app_options, _app_id, _zone);

      // Every later requestInterstitial uses this zone id.
      m_zone_id = _zone;

      m_initialized = true;

      // The first request comes after m_initialized is set, because UpdateVideoAdColony does
      // nothing before that.
      UpdateVideoAdColony();
    }
  }

  public void InitializeAdColony(final String _store, final String _app_id, final String _zone) {
    // The work is posted to the UI thread, so configuration runs there whichever thread calls
    // this.
    this.runOnUiThread(new Runnable() {
        public void run() {
            InitializeOnUIThread(_store, _app_id, _zone);
        }            
    });
  }

  public void PlayAdColony() {
    if (CanPlayAdColony()) {
      AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
        public void onRequestFilled(AdColonyInterstitial ad) {}
        public void onClosed(AdColonyInterstitial ad){
          PlayEnds(true);
        }
      };

      // A new listener replaces the loading one for the show, so closing the ad reports to native
      // code.
      m_ad.setListener(listener);
      m_ad.show();
      // Clearing the reference makes CanPlayAdColony false until the next request is filled.
      m_ad = null;

      UpdateVideoAdColony();
    }
  }

  public boolean CanPlayAdColony() {
    // False before initialization, while no ad is held, or once the held ad has expired.
    return m_initialized && m_ad!=null && !m_ad.isExpired();
  }

  public void UpdateVideoAdColony() {
    if (m_initialized) {
      // A live ad is kept and no request is made; an expired one is destroyed and replaced.
      if (m_ad != null) {
        if (!m_ad.isExpired()) {
          return;
        }
        else {
          m_ad.destroy();
          m_ad = null;
        }
      }

      AdColonyAdOptions ad_options = new AdColonyAdOptions();
      ad_options.enableConfirmationDialog(false).enableResultsDialog(false);

      AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
        public void onRequestFilled(AdColonyInterstitial ad) {
          // A filled request becomes the playable ad.
          m_ad = ad;
        }
        public void onRequestNotFilled(AdColonyZone zone){
          Log.i("rb-app", "AdColony: onRequestNotFilled");
          // A not-filled answer clears the flag before the timer does.
          m_update_in_progress = false;
        }
      };

      AdColony.requestInterstitial(m_zone_id, listener, ad_options);

      // clear the in-progress flag after 10 seconds regardless of the request outcome
      m_update_in_progress = true;
      // A filled request does not clear the flag, so in that case it stays true for the full 10000
      // ms.
      m_timer.schedule(new TimerTask() {
        @Override public void run() {
          m_update_in_progress = false;
        }
      }, 10000);
    }
  }

  public boolean UpdateVideoInProgressAdColony() {
    return m_update_in_progress;
  }

  @Override
  protected void onResume() {
      super.onResume();

      // Returning to the activity refills the ad if it was used or has expired meanwhile.
      if (!CanPlayAdColony()) {
        UpdateVideoAdColony();
      }
  }

  private native void PlayEnds(boolean completed);

  private native void PlatformInitStatistics(Class activity_class);
}
