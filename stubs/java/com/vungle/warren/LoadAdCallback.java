// Stand-in for the Vungle SDK: com.vungle.warren.LoadAdCallback.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
	void onAdLoad(String id);

	void onError(String id, VungleException exception);
}
