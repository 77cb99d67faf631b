/*
 * Sets up the bundle identity, its OMBundle and a logger as static constants shared by the plugin,
 * plus an OSGi activator. The activator stores the running instance in a static field when it
 * starts, so getDefault and getBundleContext work only after doStart has run; before that,
 * getDefault returns null and getBundleContext throws.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import java.io.IOException;

import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiActivator;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.osgi.framework.BundleContext;

public abstract class OM {
	public static final String BUNDLE_ID = "fr.brarivan.dsl.viewpoint.collab.server.warmup"; //$NON-NLS-1$
	
	/**
	 * The bundle is registered under BUNDLE_ID, and LOG below is derived from it.
	 */
	public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);
	
	public static final OMLogger LOG = BUNDLE.logger();
	
	public static class Activator extends OSGiActivator {
		private static Activator activator;
		
		public Activator() throws IOException {
			super(BUNDLE);
		}

		@Override
		protected void doStart() throws Exception {
			activator = this;
		}
		
		public static Activator getDefault() {
			return activator;
		}
		
		public static IManagedContainer getContainer() {
			return IPluginContainer.INSTANCE;
		}
		
		public static BundleContext getBundleContext() {
			return activator.bundleContext;
		}
	}
}
