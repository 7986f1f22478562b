package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets a local push's alarm at its time and shows it; the process may have been started for it.
 */
public class SSLocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SSPush.ensureProcessInit(context);
        if (SSLocalPush.ACTION_LOCAL_PUSH.equals(intent.getAction())) {
            SSLocalPush.showDue(context, intent.getIntExtra(SSLocalPush.EXTRA_REQCODE, 0));
        }
    }
}
