package com.dralato.talkcat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.dralato.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * TalkCat's host part on top of Host: as Android keeps the started BeemService alive, one
 * instance serves every bindService, and unbinding does not call onServiceDisconnected.
 */
public class TalkCatHost extends Host {
	public final BeemService service = Robolectric.setupService(BeemService.class);

	public TalkCatHost() {
		ShadowApplication a = shadowOf(app);
		a.setComponentNameAndServiceForBindService(new ComponentName(app, BeemService.class), service.onBind(null));
		a.setUnbindServiceCallsOnServiceDisconnected(false);
	}
}
