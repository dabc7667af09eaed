/*
 * String keys for feedback result fields and the sandbox and production environment names; never
 * instantiated.
 */
package com.xiaomi.ggsdk.common.constant;

import androidx.annotation.Keep;

@Keep
public final class Constants {

    public static final String KEY_FEEDBACK_RESULT_EMAIL = "email";
    public static final String KEY_FEEDBACK_RESULT_CONTENT = "content";

    public static final String ENV_SANDBOX = "sandbox";
    public static final String ENV_PRODUCT = "prod";

    private Constants() {
    }
}
