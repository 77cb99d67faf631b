package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.net4j.util.container.ContainerEventAdapter;
import org.eclipse.net4j.util.container.IContainer;

/**
 * Queues every repository added to the container it listens to for warmup by the given worker.
 */
public class ServerWarmupListener extends ContainerEventAdapter<Object> {
	private ServerWarmupWorker worker;

	public ServerWarmupListener(ServerWarmupWorker worker) {
		// Passing true makes the adapter report an added element only once that element is active.
		super(true);
		this.worker = worker;
	}

	@Override
	protected void onAdded(IContainer<Object> container, Object element) {
		// Other elements added to the container are ignored; only repositories are warmed up.
		if (element instanceof InternalRepository) {
			warmup((InternalRepository) element);
		}
	}
	
	public final void warmup(InternalRepository repo) {
		worker.addWork(repo);
	}
}
