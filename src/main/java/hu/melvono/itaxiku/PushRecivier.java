package hu.melvono.itaxiku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hu.melvono.itaxiku.util.Global;

public class PushRecivier extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the static dialog that MainActivity.showPush creates, so MainActivity's onCreate
		// must have run first.
		MainActivity.alertDialogPush.setTitle(Global.pushTitle);
	    MainActivity.alertDialogPush.setMessage(Global.pushSubTitle);
	    MainActivity.alertDialogPush.show();
		
	}

}
