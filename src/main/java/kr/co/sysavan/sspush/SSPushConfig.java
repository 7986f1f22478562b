package kr.co.sysavan.sspush;

/**
 * What the game sets for push at start; SSPush.initialize stores it in SSPushPref.
 * 0 or -1 icons mean the app icon; an empty intentClassName means the launcher activity.
 */
public class SSPushConfig {
    public String appId = "";
    public int largeIconResId = 0;
    public int smallIconResId = 0;
    public int iconCircleColor = -1;
    public boolean useLargeAndSmallIconBoth = false;
    public String intentClassName = "";
    public boolean showPushOnForeground = false;
    public String channelName = "";
}
