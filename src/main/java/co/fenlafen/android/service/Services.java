package co.fenlafen.android.service;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import co.fenlafen.android.R;
import lombok.val;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The app's services, created once with the application context. */
public class Services {
	/** System property that overrides the Edge API address (string resource edge_api_url) */
	public static final String EDGE_URL_PROPERTY = "fenlafen.edge.url";

	private static volatile Services instance;

	private final Context context;
	private final UserService userService = new UserService(this);
	private final ResponseService responseService = new ResponseService(this);
	private final BountyService bountyService = new BountyService(this);
	private final SystemService systemService = new SystemService(this);
	private final RemoteConfig remoteConfig;
	private EdgeAPI edgeAPI;
	private String edgeUrl;

	private Services(Context context) {
		this.context = context;
		this.remoteConfig = new RemoteConfig(context);
	}

	public static Services create(@NonNull Context context) {
		instance = new Services(context.getApplicationContext());
		return instance;
	}

	@NonNull
	public static Services get() {
		if (instance == null) throw new IllegalStateException("Services not created");
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public UserService getUserService() {
		return userService;
	}

	public BountyService getBountyService() {
		return bountyService;
	}

	public ResponseService getResponseService() {
		return responseService;
	}

	public SystemService getSystemService() {
		return systemService;
	}

	public RemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	/** The signed-in user, null when signed out */
	public FirebaseUser getCurrentUser() {
		return FirebaseAuth.getInstance().getCurrentUser();
	}

	/** What this app runs on, stored with the records it creates */
	public String getAgent() {
		return "android/" + Build.VERSION.SDK_INT + "/" + context.getPackageName();
	}

	/** The Edge API at the configured address; rebuilt when the address changes */
	public synchronized EdgeAPI getEdgeAPI() {
		val url = System.getProperty(EDGE_URL_PROPERTY, context.getString(R.string.edge_api_url));
		if (edgeAPI == null || !url.equals(edgeUrl)) {
			val client = new OkHttpClient.Builder().addInterceptor(chain -> {
				val user = getCurrentUser();
				val req = chain.request().newBuilder().header("Accept-Language", Locale.getDefault().toLanguageTag());
				if (user != null) req.header("X-User-Id", user.getUid());
				return chain.proceed(req.build());
			}).build();
			edgeAPI = new Retrofit.Builder()
					.baseUrl(url.endsWith("/") ? url : url + "/")
					.client(client)
					.callbackExecutor(Runnable::run)
					.addConverterFactory(GsonConverterFactory.create())
					.build()
					.create(EdgeAPI.class);
			edgeUrl = url;
		}
		return edgeAPI;
	}
}
