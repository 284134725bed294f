package com.galrarix.app;

import android.app.Activity;

public class AccountActivity extends Activity {
}
