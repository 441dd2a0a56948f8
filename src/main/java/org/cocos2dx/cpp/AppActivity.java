package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.bratelio.android.core.AppHelper;

/**
 * The game's launcher activity. The cocos2d-x engine's own activity and renderer are not part of
 * this Java side; the engine's C++ calls the static methods of this package.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.init(this);
        MyFirebaseMessage.getInstance().init(this);
    }
}
