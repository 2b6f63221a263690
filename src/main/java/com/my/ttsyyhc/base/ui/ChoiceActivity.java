/*
 * An Activity subclass with no members of its own, so it behaves exactly as a plain Activity.
 */
package com.my.ttsyyhc.base.ui;

import android.app.Activity;

public class ChoiceActivity extends Activity {
}
