/*
 * Stand-in for the Facebook SDK's callback manager (the SDK is not available here). No Facebook
 * login or share dialog is ever started here, so no activity result is Facebook's.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
