/*
 * Drives ServerWarmupAppExtension against in-memory repositories and checks which revisions end up
 * in the server's revision cache. A client session fills each repository over a JVM connector in
 * the static CLIENT container. The cache is then cleared, and the repository is put into the
 * plugin container, where the extension's worker finds it. Tests wait for the extension's exact
 * log messages, captured into a shared queue, before inspecting the cache.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import fr.brarivan.dsl.viewpoint.collab.server.warmup.internal.prefetch.LoadDepthRevision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.StoreThreadLocal;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.om.OMPlatform;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the warmup as the CDO server does, on MEM repositories whose content a client session
 * committed through a container of its own before they join the server's container.
 */
public class ServerWarmupTest {
	/**
	 * Holds every OMPlatform message in order. await consumes them, so a message read while
	 * waiting for another one is gone.
	 */
	private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<String>();

	/**
	 * Hosts the JVM acceptor and connector. Its server protocol finds repositories by name in
	 * REPOSITORIES.
	 */
	private static final IManagedContainer CLIENT = ContainerUtil.createContainer();

	private static final Map<String, IRepository> REPOSITORIES = new HashMap<String, IRepository>();

	/**
	 * Has one class Node with a many-valued containment children, so resources can hold chains of
	 * any length.
	 */
	private static EPackage model;

	private final ServerWarmupAppExtension extension = new ServerWarmupAppExtension();

	/** The repository, the IDs of the objects that warmup loads, then of those it leaves out. */
	private InternalRepository repo;

	/**
	 * Filled in commit order: the /projA/a1 resource ID and its three nodes, then the /projB/b1
	 * resource ID and its two nodes.
	 */
	private final List<CDOID> warmed = new ArrayList<CDOID>();

	/**
	 * Holds only the nodes of /root and /projA/sub/nested, not their resources, so the cold checks
	 * ignore whether those resources were loaded.
	 */
	private final List<CDOID> cold = new ArrayList<CDOID>();

	@BeforeClass
	public static void prepare() {
		// Keeps the message text only; the level and throwable are dropped.
		OMPlatform.INSTANCE.addLogHandler((logger, level, msg, t) -> LINES.add(msg));
		Net4jUtil.prepareContainer(CLIENT);
		JVMUtil.prepareContainer(CLIENT);
		CDONet4jServerUtil.prepareContainer(CLIENT, REPOSITORIES::get);
		CLIENT.activate();
		// Opens the in-process acceptor named warmup that createRepository's connector reaches.
		JVMUtil.getAcceptor(CLIENT, "warmup");

		model = EcoreFactory.eINSTANCE.createEPackage();
		model.setName("warmup");
		model.setNsURI("http://warmup");
		EClass node = EcoreFactory.eINSTANCE.createEClass();
		node.setName("Node");
		EReference children = EcoreFactory.eINSTANCE.createEReference();
		children.setName("children");
		children.setEType(node);
		children.setContainment(true);
		// Upper bound -1 makes children many-valued, so eGet returns a list.
		children.setUpperBound(-1);
		node.getEStructuralFeatures().add(children);
		model.getEClassifiers().add(node);
		CDOUtil.prepareDynamicEPackage(model);
	}

	@After
	public void stop() throws Exception {
		extension.stop();
		// Clearing the property keeps a disabled setting from carrying into the next test.
		System.clearProperty(ServerWarmupAppExtension.SERVER_WARMUP_ENABLED);
	}

	@Test
	public void warmsUpResourcesOfTopLevelFoldersAtStartAndAfterRestart() throws Exception {
		// The repository exists before start, so the worker has to pick it up from what is already
		// registered.
		createRepository("start", false);
		CDOServerUtil.addRepository(IPluginContainer.INSTANCE, repo);
		extension.start(null);
		await("Warmup done for repository start.");
		assertCached(true, warmed);
		// Nodes of a resource at the root and of one two folders deep must stay out of the cache.
		assertCached(false, cold);

		extension.stop();
		// Emptying the cache makes the next check prove the restarted extension loaded everything
		// again.
		repo.getRevisionManager().getCache().clear();
		extension.start(null);
		await("Warmup done for repository start.");
		assertCached(true, warmed);
	}

	@Test
	public void warmsUpRepositoryAddedAfterStart() throws Exception {
		// Started before any repository exists, so the warmup must react to one being added later.
		extension.start(null);
		createRepository("added", false);
		CDOServerUtil.addRepository(IPluginContainer.INSTANCE, repo);
		await("Warmup done for repository added.");
		assertCached(true, warmed);
	}

	@Test
	public void skipsInactiveAndBranchingRepositories() throws Exception {
		createRepository("inactive", false);
		LifecycleUtil.deactivate(repo);
		// Put into the container directly while deactivated, so the worker meets a repository that
		// is not active.
		IPluginContainer.INSTANCE.putElement("org.eclipse.emf.cdo.server.repositories", "default", "inactive", repo);
		extension.start(null);
		await("Warmup canceled on repository inactive: repository is no more active.");

		createRepository("branching", true);
		CDOServerUtil.addRepository(IPluginContainer.INSTANCE, repo);
		await("Warmup canceled on repository branching: branching mode is not supported.");
		// warmed now holds the IDs of both repositories, because createRepository appends to the
		// same list, and all are checked against the branching repository's cache.
		assertCached(false, warmed);
	}

	@Test
	public void runsNoWorkerWhenDisabled() throws Exception {
		System.setProperty(ServerWarmupAppExtension.SERVER_WARMUP_ENABLED, "false");
		extension.start(null);
		// Disabled by the property, the extension must leave no ServerWarmupListener on the plugin
		// container.
		assertFalse(Arrays.stream(IPluginContainer.INSTANCE.getListeners()).anyMatch(ServerWarmupListener.class::isInstance));
	}

	@Test
	public void loadsContentDownToTheGivenDepth() throws Exception {
		createRepository("depth", false);
		CDOBranchPoint head = repo.getBranchManager().getMainBranch().getHead();
		// Loading outside a server request needs a store accessor bound to this thread; release
		// unbinds it.
		StoreThreadLocal.setAccessor(repo.getStore().getReader(null));
		// warmed holds the resource /projA/a1, its top object, then its child and grandchild.
		new LoadDepthRevision(head, CDORevision.UNCHUNKED, 1, repo.getRevisionManager()).prefetchRevisions(
				repo.getRevisionManager().getRevision(warmed.get(0), head, CDORevision.UNCHUNKED, 0, true));
		StoreThreadLocal.release();
		// The revision is fetched with depth 0, and a prefetch depth of 1 from the resource
		// reaches only its top node.
		assertCached(true, warmed.subList(0, 2));
		assertCached(false, warmed.subList(2, 4));
	}

	/**
	 * Commits /projA/a1 and /projB/b1, each a chain of nodes, a node in /root and in
	 * /projA/sub/nested, then clears the revision cache.
	 */
	private void createRepository(String name, boolean branching) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put(IRepository.Props.OVERRIDE_UUID, name);
		// One flag drives both audits and branches; false gives a plain repository.
		props.put(IRepository.Props.SUPPORTING_AUDITS, String.valueOf(branching));
		props.put(IRepository.Props.SUPPORTING_BRANCHES, String.valueOf(branching));
		repo = (InternalRepository) CDOServerUtil.createRepository(name, MEMStoreUtil.createMEMStore(), props);
		// Registered before the session opens so the CLIENT acceptor can resolve the name.
		REPOSITORIES.put(name, repo);
		LifecycleUtil.activate(repo);

		CDONet4jSessionConfiguration config = CDONet4jUtil.createNet4jSessionConfiguration();
		config.setConnector(JVMUtil.getConnector(CLIENT, "warmup"));
		config.setRepositoryName(name);
		CDOSession session = config.openNet4jSession();
		// The client registry needs the dynamic package before Node objects can be committed.
		session.getPackageRegistry().putEPackage(model);
		CDOTransaction transaction = session.openTransaction();
		// The linked map keeps insertion order, so warmed lists /projA/a1 before /projB/b1 and the
		// depth test can index into it.
		Map<CDOResource, List<CDOID>> resources = new LinkedHashMap<CDOResource, List<CDOID>>();
		resources.put(createResource(transaction, "/projA/a1", 3), warmed);
		resources.put(createResource(transaction, "/projB/b1", 2), warmed);
		resources.put(createResource(transaction, "/root", 1), cold);
		resources.put(createResource(transaction, "/projA/sub/nested", 1), cold);
		transaction.commit();
		// IDs are read after the commit, once the objects have their permanent CDOIDs.
		for (Map.Entry<CDOResource, List<CDOID>> entry : resources.entrySet()) {
			// Identity comparison: only warmed resources add their own resource ID, and cold gets
			// node IDs only.
			if (entry.getValue() == warmed) {
				warmed.add(entry.getKey().cdoID());
			}
			entry.getKey().eAllContents().forEachRemaining(object -> entry.getValue().add(((CDOObject) object).cdoID()));
		}
		session.close();
		// After this, any cached revision was loaded by the warmup or the test itself.
		repo.getRevisionManager().getCache().clear();
	}

	/**
	 * Builds a chain of nodes in which each node is the only child of the previous one; depth 3
	 * gives a top node, a child and a grandchild.
	 */
	private CDOResource createResource(CDOTransaction transaction, String path, int depth) {
		CDOResource resource = transaction.createResource(path);
		EClass node = (EClass) model.getEClassifier("Node");
		EObject parent = EcoreUtil.create(node);
		resource.getContents().add(parent);
		for (int i = 1; i < depth; i++) {
			EObject child = EcoreUtil.create(node);
			@SuppressWarnings("unchecked")
			List<EObject> children = (List<EObject>) parent.eGet(node.getEStructuralFeature("children"));
			children.add(child);
			parent = child;
		}
		return resource;
	}

	private void assertCached(boolean cached, List<CDOID> ids) {
		CDOBranchPoint head = repo.getBranchManager().getMainBranch().getHead();
		for (CDOID id : ids) {
			// Asks the cache directly so the check itself loads nothing. The ID text names the
			// failing object.
			assertEquals(id.toString(), cached, repo.getRevisionManager().getCache().getRevision(id, head) != null);
		}
	}

	private static void await(String line) throws InterruptedException {
		String logged;
		do {
			// Each poll waits up to 30 seconds. A null means nothing was logged and fails the
			// test, and messages that do not match are discarded.
			logged = LINES.poll(30, TimeUnit.SECONDS);
			assertNotNull("Not logged: " + line, logged);
		} while (!logged.equals(line));
	}
}
