/*
 * Answers a caller's request with a content URI for the ".uid" file in this app's private files
 * directory, then closes at once. onCreate builds the result intent, asks the support FileProvider
 * for a URI under this package's authority, and returns RESULT_OK with read permission granted, or
 * RESULT_CANCELED with an empty type when no URI comes back.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.ixtenix.funnetworks.util.FunnetworkFileProvider;
import com.ixtenix.funnetworks.util.Logger;

import java.io.File;

public class CommonTalkingActivity extends Activity {
  public static final String TAG = "==UID== " + CommonTalkingActivity.class.getName();
  Intent mResultIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug(TAG, "onCreate");
    // The action is built from the package name, so for package p the result action is
    // "p.ACTION_RETURN_FILE".
    mResultIntent = new Intent(getPackageName() + ".ACTION_RETURN_FILE");

    File fWithUid = new File(this.getFilesDir(), ".uid");
    if (Logger.isDebugEnabled()) {
      Logger.debug(TAG, "Requesting file: %s", fWithUid.getAbsolutePath());
    }

    Uri contentUri = FileProvider.getUriForFile(this, FunnetworkFileProvider.getFileProviderAuth(this), fWithUid);
    if (Logger.isDebugEnabled()) {
      Logger.debug(TAG, "==UID== Returning URI: %s", contentUri.getPath());
    }
    if (contentUri != null) {
      mResultIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
      // Lets the receiving app read the file through this URI without holding a file permission of
      // its own.
      mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      this.setResult(Activity.RESULT_OK, mResultIntent);
    } else {
      mResultIntent.setDataAndType(null, "");
      this.setResult(RESULT_CANCELED, mResultIntent);
    }

    Logger.debug(TAG, "finishing");
    // Finishing inside onCreate means nothing is shown; the result set above is what the caller
    // receives.
    this.finish();
  }
}
