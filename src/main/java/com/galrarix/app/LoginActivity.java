package com.galrarix.app;

import android.app.Activity;

public class LoginActivity extends Activity {
}
