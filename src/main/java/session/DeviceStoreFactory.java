package session;

import android.app.Application;

public final class DeviceStoreFactory {
    private DeviceStoreFactory() {
    }

    public static DeviceStore provideDeviceStore(Application application, RequestConfig requestConfig) {
        return new DeviceStore(application, requestConfig);
    }
}
