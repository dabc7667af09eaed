package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an ad's target (a URI: an app's store page, a deep link, a web page) in the activity that
 * handles it.
 */
public final class AdJumper {

    private static final String TAG = "ggsdk-jumper";

    /**
     * These codes travel as the code param of the jump-failure event, so keep their values stable.
     */
    public static final int JUMP_OK = 0;
    public static final int JUMP_EMPTY_TARGET = 1;
    public static final int JUMP_NO_HANDLER = 2;

    private AdJumper() {
    }

    /**
     * Returns JUMP_OK when an activity was started, else the code of the failure.
     */
    public static int jump(Context context, String target) {
        // Null counts as empty too, so no intent is built for it.
        if (TextUtils.isEmpty(target)) {
            return JUMP_EMPTY_TARGET;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        // Starting an activity from a context that is not an Activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return JUMP_OK;
        } catch (ActivityNotFoundException e) {
            AdLog.warn(TAG, "no activity for " + target);
            return JUMP_NO_HANDLER;
        }
    }

    /**
     * Opens the app store's page of the package.
     */
    public static int openStore(Context context, String packageName) {
        return jump(context, "market://details?id=" + packageName);
    }
}
