// Stand-in for the engine's native side, which is not rebuilt: answers GameActivity's native
// methods under Robolectric. -Due4.shipping=true makes it a shipping build (default: development),
// -Due4.atm.enabled=false turns the Abnormal Termination Monitor off (default: on).
package com.evrivel.ue4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity
{
	@Implementation
	protected boolean nativeIsShippingBuild()
	{
		return Boolean.getBoolean("ue4.shipping");
	}

	@Implementation
	protected boolean nativeIsAbnormalTerminationMonitorEnabled()
	{
		return Boolean.parseBoolean(System.getProperty("ue4.atm.enabled", "true"));
	}
}
