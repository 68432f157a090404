/*
 * Splash screen that starts a license check as soon as it is created and meanwhile shows a
 * full-screen splash image. The check's result goes to SplashLicenseCallback, which is constructed
 * with this activity, and createSequencerIntent builds the intent that opens SequencerActivity.
 */
package com.miderel.apps.mpa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.miderel.apps.mpa.R;
import com.miderel.libs.math.VersionChecks;

public class SplashActivity extends Activity {

  static final String TAG = SplashActivity.class.getSimpleName();

  // Generate your own 20 random bytes, and put them here.
  private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  LicenseCheckerCallback licenseCallback;
  LicenseChecker licenseChecker;
  Handler handler;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    handler = new Handler();
    licenseCallback = new SplashLicenseCallback(this);

    // The device identifier and the package name are combined with the salt to encrypt what
    // ServerManagedPolicy stores, tying its saved license data to this app on this device.
    String deviceId =
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    licenseChecker =
        new LicenseChecker(this,
            new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), deviceId)),
            "YOUR_BASE64_PUBLIC_KEY");

    licenseChecker.checkAccess(licenseCallback);

    ImageView view = new ImageView(this);
    // API 14 and later get a separate image stretched with FIT_XY; older versions scale the
    // default image with CENTER_CROP, which fills the view but keeps its aspect ratio.
    if (VersionChecks.isAtLeastApi14()) {
      view.setScaleType(ImageView.ScaleType.FIT_XY);
      view.setImageResource(R.drawable.splash_ics);
    } else {
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      view.setImageResource(R.drawable.splash);
    }

    setContentView(view);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // LicenseChecker.onDestroy releases its binding to the licensing service, so it runs whenever
    // a checker was created.
    if (licenseChecker != null)
      licenseChecker.onDestroy();
  }

  protected Intent createSequencerIntent() {
    return new Intent(this, SequencerActivity.class);
  }

}
