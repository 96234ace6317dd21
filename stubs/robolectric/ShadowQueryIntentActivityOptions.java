// Stand-in for a piece of the host: Robolectric's package manager returns null from
// queryIntentActivityOptions, which a device answers. This shadow answers it as
// queryIntentActivities does, so Source.CanOpenIntent and OpenIntent see the installed apps.
package robolectric;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowQueryIntentActivityOptions extends ShadowApplicationPackageManager {
	@Implementation
	protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
		// Ignores caller and specifics; Android ranks the specifics' matches first and leaves out
		// caller.
		return queryIntentActivities(intent, flags);
	}
}
