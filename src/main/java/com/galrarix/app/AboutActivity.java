package com.galrarix.app;

import android.app.Activity;

public class AboutActivity extends Activity {
}
