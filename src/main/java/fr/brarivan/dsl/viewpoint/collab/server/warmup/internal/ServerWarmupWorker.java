/*
 * Background queue worker that loads repository contents through each repository's revision
 * manager. Activation registers a listener on the plugin container so repositories added later are
 * queued, then queues repositories already present. On the worker thread, each repository is
 * skipped if it supports branches, is inactive or lacks managers. Otherwise its root resource is
 * read, the folders directly under the root are collected, and every non-folder resource inside
 * those folders is loaded to full depth through LoadDepthRevision.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import fr.brarivan.dsl.viewpoint.collab.server.warmup.internal.prefetch.LoadDepthRevision;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.internal.server.Repository;
import org.eclipse.emf.cdo.server.IStoreAccessor;
import org.eclipse.emf.cdo.server.StoreThreadLocal;
import org.eclipse.emf.cdo.spi.common.branch.InternalCDOBranchManager;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionManager;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalStore;
import org.eclipse.net4j.util.concurrent.QueueWorker;
import org.eclipse.net4j.util.concurrent.Worker;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.event.IListener;

public class ServerWarmupWorker extends QueueWorker<InternalRepository> {
	private static final String WARMUP_CANCELED_BRANCHING_REPOSITORY = "Warmup canceled on repository {0}: branching mode is not supported.";
	private static final String WARMUP_CANCELED_CONTEXT_FAILURE = "Warmup canceled on repository {0}: failed to build warmup context.";
	private static final String WARMUP_CANCELED_INACTIVE_REPOSITORY = "Warmup canceled on repository {0}: repository is no more active.";
	private static final String WARMUP_DONE = "Warmup done for repository {0}.";
	private static final String WARMUP_STARTED = "Warmup started on repository {0}.";

	private static final String WARMUP_IN_PROGRESS_DISCOVERED_PROJECTS = "Warmup in progress: {0} discovered potential projects.";
	private static final String WARMUP_IN_PROGRESS_PREFETCHING_RESOURCE = "Warmup in progress: Prefetching resource \"{0}\".";
	private static final String WARMUP_IN_PROGRESS_RESOURCES_TO_PREFETCH_LOOKUP = "Warmup in progress: Looking for resources to prefetch in project \"{0}\".";

	public ServerWarmupWorker() {
		// As a daemon, the worker thread does not keep the JVM alive at shutdown.
		setDaemon(true);
	}

	@Override
	protected void doActivate() throws Exception {
		super.doActivate();
		
		IManagedContainer container = ServerWarmupAppExtension.getContainer();
		List<IListener> listeners = Arrays.asList(container.getListeners());
		// Checking for any existing ServerWarmupListener on the shared container keeps repeated
		// activation from adding a second listener, which would queue each new repository twice.
		boolean alreadyRegistered = listeners.stream().anyMatch(ServerWarmupListener.class::isInstance);
		if (!alreadyRegistered) {
			container.addListener(new ServerWarmupListener(this));
		}
	}

	@Override
	protected void doAfterActivate() throws Exception {
		super.doAfterActivate();

		IManagedContainer container = ServerWarmupAppExtension.getContainer();
		// Repositories that are already active when the worker starts raise no add event for the
		// listener, so they are queued here from the "default" elements of the repositories
		// product group.
		Object[] elements = container.getElements("org.eclipse.emf.cdo.server.repositories", "default");
		for (Object element : elements) {
			if (element instanceof Repository) {
				addWork((Repository) element);
			}
		}
	}

	@Override
	protected void doDeactivate() throws Exception {
		super.doDeactivate();
		
		IManagedContainer container = ServerWarmupAppExtension.getContainer();
		List<IListener> listeners = Arrays.asList(container.getListeners());
		// Every ServerWarmupListener on the container is removed, whichever worker instance
		// registered it.
		listeners.stream()
				.filter(ServerWarmupListener.class::isInstance)
				.forEach(listener -> container.removeListener(listener));
	}
	
	@Override
	public void work(Worker.WorkContext context, InternalRepository repo) {
		doWarmup(repo);
	}

	private void doWarmup(InternalRepository repo) {
		String repoName = getName(repo);
		// Bail early if the repository is using branching mode.
		if (repo.isSupportingBranches()) {
			OM.LOG.info(MessageFormat.format(WARMUP_CANCELED_BRANCHING_REPOSITORY, repoName));
			return;
		}

		// The repository might have been disposed of between the point where it
		// was added and this point.
		// Check this.
		if (!repo.isActive()) {
			OM.LOG.info(MessageFormat.format(WARMUP_CANCELED_INACTIVE_REPOSITORY, repoName));
			return;
		}

		OM.LOG.info(MessageFormat.format(WARMUP_STARTED, repoName));
		// We'll need to query a lot of things from the ID of the root
		// resource to resources,
		// let's gather all of it now.
		CDOID rootResourceId = repo.getRootResourceID();
		InternalCDORevisionManager revisionManager = repo.getRevisionManager();
		InternalCDOBranchManager branchManager = repo.getBranchManager();
		// Without both managers no revision can be read, so the repository is skipped with a log
		// entry.
		if (revisionManager == null || branchManager == null) {
			OM.LOG.info(MessageFormat.format(WARMUP_CANCELED_CONTEXT_FAILURE, repoName));
			return;
		}

		// Prepare a few things for our queries.
		CDOBranchPoint branchPoint = branchManager.getMainBranch().getHead();
		InternalStore store = repo.getStore();
		IStoreAccessor reader = store.getReader(null);
		// The revision manager reaches the store through the accessor bound to the current thread,
		// so it must be set before any getRevision call below and released in the finally block.
		StoreThreadLocal.setAccessor(reader);
		try {
			// Use the above to get the actual root resource.
			InternalCDORevision rootRevision = revisionManager.getRevision(rootResourceId, branchPoint, CDORevision.UNCHUNKED,
					CDORevision.DEPTH_NONE, true);

			// Lookup the potential project folders.
			Collection<InternalCDORevision> potentialProjects = prefetchRepoContentRevisions(revisionManager, branchPoint,
					rootRevision);
			// For example, a root holding two folders and one file resource logs "2 discovered
			// potential projects".
			OM.LOG.info(MessageFormat.format(WARMUP_IN_PROGRESS_DISCOVERED_PROJECTS, potentialProjects.size()));

			// For every project discovered, prefetch every resource it contains.
			potentialProjects.stream()
					.forEach(potentialProjectRevision -> prefetchContentFolderRevision(revisionManager, branchPoint,
							potentialProjectRevision));
		} finally {
			// Cleanup, also when loading fails, so that no reader stays bound to this thread.
			StoreThreadLocal.release();
		}
		OM.LOG.info(MessageFormat.format(WARMUP_DONE, repoName));
	}

	/**
	 * Reads the root's contents list, loads each entry that is a CDOID, and keeps only resource
	 * folders. A root with folder "a" and resource "b" returns just the revision of "a".
	 */
	private Collection<InternalCDORevision> prefetchRepoContentRevisions(InternalCDORevisionManager revisionManager,
			CDOBranchPoint branchPoint, InternalCDORevision repoRevision) {
		Collection<InternalCDORevision> potentialProjects = new ArrayList<InternalCDORevision>();

		Object contentRepo = repoRevision.getValue(EresourcePackage.Literals.CDO_RESOURCE__CONTENTS);
		// If the contents value is not a CDOList, the loop is skipped and an empty collection
		// comes back.
		if (contentRepo instanceof CDOList) {
			for (Object firstLevelElt : (CDOList) contentRepo) {
				if (firstLevelElt instanceof CDOID) {
					CDOID firstLevelEltId = (CDOID) firstLevelElt;
					InternalCDORevision firstLevelEltRevision = revisionManager.getRevision(firstLevelEltId, branchPoint,
							CDORevision.UNCHUNKED, CDORevision.DEPTH_NONE, true);
					if (firstLevelEltRevision.isResourceFolder()) {
						potentialProjects.add(firstLevelEltRevision);
					}
				}
			}
		}

		return potentialProjects;
	}

	/**
	 * Only the folder's direct children are examined; nested subfolders are skipped and never
	 * descended into.
	 */
	private void prefetchContentFolderRevision(InternalCDORevisionManager revisionManager, CDOBranchPoint branchPoint,
			InternalCDORevision folderRevision) {
		Object projectName = folderRevision.getValue(EresourcePackage.Literals.CDO_RESOURCE_NODE__NAME);
		OM.LOG.info(MessageFormat.format(WARMUP_IN_PROGRESS_RESOURCES_TO_PREFETCH_LOOKUP, projectName));

		Object values = folderRevision.getValue(EresourcePackage.Literals.CDO_RESOURCE_FOLDER__NODES);
		if (values instanceof CDOList) {
			for (Object potentialResource : (CDOList) values) {
				if (potentialResource instanceof CDOID) {
					CDOID potentialResourceId = (CDOID) potentialResource;
					InternalCDORevision potentialResourceRevision = revisionManager.getRevision(potentialResourceId,
							branchPoint, CDORevision.UNCHUNKED, CDORevision.DEPTH_NONE, true);
					// Subfolders are skipped here; only resources are loaded to full depth.
					if (potentialResourceRevision.isResource() && !potentialResourceRevision.isResourceFolder()) {
						// Display a message notifying of the warmup progress.
						Object resourceName = potentialResourceRevision
								.getValue(EresourcePackage.Literals.CDO_RESOURCE_NODE__NAME);
						OM.LOG.info(MessageFormat.format(WARMUP_IN_PROGRESS_PREFETCHING_RESOURCE, resourceName));
						// Each resource gets its own loader, set to infinite depth so that its
						// whole content tree is fetched.
						LoadDepthRevision loadCompleteRevision = new LoadDepthRevision(branchPoint, CDORevision.UNCHUNKED,
								CDORevision.DEPTH_INFINITE, revisionManager);
						loadCompleteRevision.prefetchRevisions(potentialResourceRevision);
					}
				}
			}
		}
	}

	/**
	 * A Repository is named by its name; any other implementation falls back to its UUID.
	 */
	private String getName(InternalRepository repo) {
		if (repo instanceof Repository) {
			return repo.getName();
		}
		return repo.getUUID();
	}
}
