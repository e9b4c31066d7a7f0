/*
 * A ContentObserver that records the device volume from AdvantageHelper.getAudioInfo when it is
 * constructed. Its callbacks only delegate to ContentObserver.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
	int volume;

	VolumeObserver(Context context, Handler handler) {
		super(handler);
		volume = AdvantageHelper.getAudioInfo(context).getVolume();
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
	}
}
