/*
 * Hooks the warmup into the CDO server lifecycle. On start, if the system property allows it, one
 * warmup worker is created and activated. On stop, that worker is deactivated and dropped, and
 * each change is logged.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import java.io.File;

import org.eclipse.emf.cdo.spi.server.IAppExtension;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;

public class ServerWarmupAppExtension implements IAppExtension {
	public static final String SERVER_WARMUP_ENABLED = "fr.brarivan.dsl.viewpoint.collab.server.enabledWarmup";

	private static final String WARMUP_EXTENSION_STARTED = "Warmup Extension started";
	private static final String WARMUP_EXTENSION_STOPPED = "Warmup Extension stopped";
	
	private ServerWarmupWorker worker;

	@Override
	public void start(File configFile) throws Exception {
		// The null check keeps a repeated start from creating a second worker while one is
		// running.
		if (isServerWarmupExtensionEnabled() && worker == null) {
			worker = new ServerWarmupWorker();
			worker.activate();
			
			OM.LOG.info(WARMUP_EXTENSION_STARTED);
		}
	}

	@Override
	public void stop() throws Exception {
		if (worker != null) {
			worker.deactivate();
			// Clearing the field lets a later start create and activate a fresh worker.
			worker = null;
			
			OM.LOG.info(WARMUP_EXTENSION_STOPPED);
		}
	}

	private boolean isServerWarmupExtensionEnabled() {
		// The default "true" means warmup runs unless the property is set. Boolean.valueOf yields
		// false for any value other than "true" (case ignored), so "yes" disables it.
		return Boolean.valueOf(System.getProperty(SERVER_WARMUP_ENABLED, "true")); //$NON-NLS-1$
	}

	public static IManagedContainer getContainer() {
		return IPluginContainer.INSTANCE;
	}
}
