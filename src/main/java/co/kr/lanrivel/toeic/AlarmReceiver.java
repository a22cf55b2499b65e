/*
 * Shows the messages queued in the static extraAlertList one at a time in dialogs that cannot be
 * cancelled, turning the screen on and appearing over the keyguard. Each OK removes the shown
 * message and shows the next one, and the activity finishes when the list is empty. At least one
 * message must be queued before launch, since onCreate reads index 0.
 */
package co.kr.lanrivel.toeic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class AlarmReceiver extends Activity {
  /**
   * Static, so the queue outlives each activity instance and is shared with code that fills it.
   */
  public static ArrayList<String> extraAlertList = new ArrayList<String>();
  public static String returnIntent = null;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title must be removed before any content is set, so this comes first.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    // the remaining messages are shown one after another from the dialog's OK button
    Alert(extraAlertList.get(0));
  }

  protected void Alert(String msg) {
    new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The head is removed only on OK, so an unconfirmed message stays queued.
            extraAlertList.remove(0);
            if(extraAlertList.isEmpty()) {
              finish();
            }
            else {
              Alert(extraAlertList.get(0));
            }
          }
        })
        .setCancelable(false)
        .create()
        .show();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
