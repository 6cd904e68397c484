// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.content.Intent;

/**
 * Activity results and new intents of the activity hosting React.
 */
public interface ActivityEventListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
