package com.albedor.android.girders.plus;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.offline.HttpFactory;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.UpdatePolicy;
import com.albedor.android.girders.offline.decorator.HttpLocalResourceSupport;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.navigation.model.ShareComponent;
import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The GirdersPlusApp manages the application scoped services and configuration for the plus
 * framework.
 * 
 */
public class GirdersPlusApp extends GirdersApp {

  /**
   * Intends to get the singleton instance of this GirdersApp.
   * 
   * @return the singleton instance of this GirdersPlusApp
   */
  public static GirdersPlusApp getInstance() {
    // The cast throws ClassCastException unless the running application object is a GirdersPlusApp
    // or a subclass of it.
    return (GirdersPlusApp) GirdersApp.getInstance();
  }

  private Http httpStack;

  private Map<String, Object[]> webViewMap = new HashMap<String, Object[]>();

  private NavigationCenter navigationCenter;

  private HttpOfflineResourcesSupport offlineResourcesDecorator;

  /**
   * Holds the ShareComponent instance associated with this application.
   */
  private ShareComponent shareComponent;

  public GirdersPlusApp() {
    this.shareComponent = new ShareComponent();
  }

  /**
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    Config httpServiceConfig = ConfigurationFactory.load().getConfig("plus.mbridge.http");
    HttpConfiguration httpConfiguration = HttpConfiguration.from(httpServiceConfig);

    // creates the core http client
    HttpFactory httpFactory = new HttpFactory();

    // Each enabled decorator wraps the stack built so far. The offline resources decorator is
    // added last, so it is the outermost layer and sees every request first.
    httpStack = httpFactory.basicHttpStack(httpServiceConfig);

    if (httpConfiguration.getHandleHttpErrors()) {
      httpStack = new HttpErrorHandlingSupport(httpStack);
    }
    if (httpConfiguration.getEnableLocalResourceSupport()) {
      // support for local resources
      httpStack = new HttpLocalResourceSupport(httpStack);
    }

    // add the offline resources decorator to the http stack
    offlineResourcesDecorator = new HttpOfflineResourcesSupport(httpStack, httpConfiguration);
    offlineResourcesDecorator.addAdditionalOfflineResource(new OfflineResource("static_html/about_en.html", false, null, null, new UpdatePolicy(0, UpdatePolicy.AutoUpdate.off), null));
    // From here on, httpStack and offlineResourcesDecorator refer to the same object. Until
    // onCreate has run, both are null.
    httpStack = offlineResourcesDecorator;
  }

  /**
   * @see com.albedor.android.girders.core.GirdersApp#onTerminate()
   */
  @Override
  public void onTerminate() {
    super.onTerminate();
    // cleanUp is called on the outermost decorator.
    httpStack.cleanUp();
  }

  /**
   * Provides an http client implementation for performing requests.
   * 
   * @return the HTTP client implementation
   */
  public Http getHttpStack() {
    return httpStack;
  }

  /**
   * Gets the Offline resources manifest.
   * 
   * @return the Offline resources manifest.
   */
  public OfflineResourcesManifest getOfflineResourcesManifest() {
    return offlineResourcesDecorator.getOfflineResourcesManifest();
  }

  /**
   * Returns the {@link HttpOfflineResourcesSupport} decorator associated to the GirdersPlus http stack.
   * 
   * @return the {@link HttpOfflineResourcesSupport} decorator if present in the GIRDERS+ http stack.
   */
  public HttpOfflineResourcesSupport getOfflineResourcesSupport() {
    return offlineResourcesDecorator;
  }

  /**
   * Returns the navigation center.
   * 
   * @return the navigation center.
   */
  public synchronized NavigationCenter getNavigation() {
    // The center is created on first use under the lock, so every caller shares one instance. Its
    // constructor reads getHttpStack(), so a first call before onCreate leaves it with no http
    // client.
    if (navigationCenter == null) {
      navigationCenter = new NavigationCenter();
    }
    return navigationCenter;
  }

  public Map<String, Object[]> getWebViewMap() {
    // This is the live map, not a copy, so changes made by any caller are seen by all others.
    return webViewMap;
  }

  public ShareComponent getShareComponent() {
    return shareComponent;
  }

}
