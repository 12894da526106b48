/*
 * Runs as a background task that turns b_3 into a string, unless
 * com.iab.omid.library.ironsrc.d.b.b rejects it against d.b(). The string then goes to
 * onPostExecute, which hands it to the ad sessions listed in a_5 and then to the superclass
 * handler.
 */
package com.iab.omid.library.ironsrc.walking.a;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends com.iab.omid.library.ironsrc.walking.a.a {

    public f(b.b_2 dispatchManager, HashSet<String> sessionIdList, JSONObject data, long taskId) {
        super(dispatchManager, sessionIdList, data, taskId);
    }

    private void b(String eventType) {
        com.iab.omid.library.ironsrc.b.a adSessionManager = com.iab.omid.library.ironsrc.b.a.a();
        if (adSessionManager != null) {
            for (com.iab.omid.library.ironsrc.adsession.a adSession : adSessionManager.b()) {
                if (a_5.contains(adSession.getAdSessionId())) {
                    adSession.getAdSessionStatePublisher().a(eventType, c);
                }
            }
        }
    }

    protected String a(Object... params) {
        // When this check holds, it returns null without calling d.a, so no session receives
        // anything.
        if (com.iab.omid.library.ironsrc.d.b.b(b_3, d.b())) {
            return null;
        }

        d.a(b_3);

        return b_3.toString();
    }

    @Override
    protected void a(String messageAdditions) {
        // A null or empty result skips the per-session publish but still reaches super.a.
        if (!TextUtils.isEmpty(messageAdditions)) {
            b(messageAdditions);
        }

        super.a(messageAdditions);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return a(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        a((String) result);
    }

}
