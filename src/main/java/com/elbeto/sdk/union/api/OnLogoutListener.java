/*
 * Called when the user has been logged out, with a Bundle of details.
 */
package com.elbeto.sdk.union.api;

import android.os.Bundle;

public interface OnLogoutListener {
    void onLogout(Bundle bundle);
}
