/*
 * Broadcast receiver that only shows a short toast with the received intent's action string and
 * does nothing else.
 */
package se.dorvavik.visneto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class PlugInConnector extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();
    }
}
