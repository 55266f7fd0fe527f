// Stand-in for the app store's install-referrer service, a host part that these machines lack: it
// answers the install-referrer client with the referrer text that the run gives it, as the store
// would have recorded it at install.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

/**
 * The service's binder, which the run hands to Robolectric for the store's component.
 */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final String installReferrer;

    public GetInstallReferrerService(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    /** The install details of the package that the request names. */
    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", installReferrer);
        return details;
    }
}
