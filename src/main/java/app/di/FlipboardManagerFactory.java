package app.di;

import android.app.Application;

import com.flipboard.branch.BranchProvider;

import java.util.ArrayList;
import java.util.List;

import features.FeatureManager;
import flipboard.io.RequestLog;
import flipboard.service.FlipboardManager;
import okhttp3.Interceptor;

/**
 * The app's one FlipboardManager, made by AppModule on the thread that first asks for it (the
 * main thread, from the application's injection). The feature manager is the user repository the
 * manager is given.
 */
public final class FlipboardManagerFactory {
    private FlipboardManagerFactory() {
    }

    public static FlipboardManager provideFlipboardManager(Application application, RequestLog requestLog,
            List<Interceptor> networkInterceptors, BranchProvider branchProvider, FeatureManager featureManager) {
        // The manager's own HTTP client (the user service's, images) records its requests in the
        // request log too, as the API clients do.
        List<Interceptor> interceptors = new ArrayList<>(networkInterceptors);
        interceptors.add(AppModule.INSTANCE.provideNetworkInterceptor(requestLog));
        return AppModule.INSTANCE.createFlipboardService(application, requestLog, interceptors, branchProvider,
                featureManager);
    }
}
