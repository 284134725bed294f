package com.galrarix.app;

import android.app.Activity;

public class PlayerActivity extends Activity {
    static PlayerActivity current;
}
