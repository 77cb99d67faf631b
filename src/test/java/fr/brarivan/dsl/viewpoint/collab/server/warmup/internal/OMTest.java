/*
 * Starts the activator with a proxy BundleContext whose every method returns null. It then checks
 * that the static getters hand back that same activator and context.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Starts the bundle's activator as OSGi does.
 */
public class OMTest {
	@Test
	public void activatorKeepsItselfAndItsContextOnStart() throws Exception {
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		OM.Activator activator = new OM.Activator();
		activator.start(context);
		assertSame(activator, OM.Activator.getDefault());
		assertSame(context, OM.Activator.getBundleContext());
	}
}
