package com.galrarix.app;

import android.app.Activity;

public class MainActivity extends Activity {
}
