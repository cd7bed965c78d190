package com.garnorix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.facebook.react.ReactActivity;

/**
 * Hosts the React Native root; the name returned below must match the component name registered
 * from JavaScript.
 */
public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "garnorix";
  } 
  
  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
    Intent intent = getIntent();
    String action = intent.getAction();
    Uri data = intent.getData();
  }
}
