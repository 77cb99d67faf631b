/*
 * Walks a revision's containment tree breadth first. Each pass reads every persistent containment
 * of the current level's revisions and collects the CDOIDs found there. It then asks the revision
 * manager for all of them in one call, and the non-null results become the next level. A shared
 * visited set keeps any ID from being requested twice. The loop ends when a level comes back empty
 * or the depth limit is reached.
 */
package fr.brarivan.dsl.viewpoint.collab.server.warmup.internal.prefetch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionManager;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Loads into the revision manager, level by level, the revisions of the objects that a revision
 * contains, down to the given depth; {@link CDORevision#DEPTH_INFINITE} sets no limit.
 */
public class LoadDepthRevision {
	private final CDOBranchPoint branchPoint;

	/**
	 * Handed to the revision manager as the reference chunk size of every batch load.
	 */
	private final int referenceChunk;

	/**
	 * Counts the levels below the start revision: 1 fetches only its direct children, and 0 loads
	 * nothing because the loop condition fails at once.
	 */
	private final int prefetchDepth;

	private final InternalCDORevisionManager revisionManager;

	public LoadDepthRevision(CDOBranchPoint branchPoint, int referenceChunk, int prefetchDepth,
			InternalCDORevisionManager revisionManager) {
		this.branchPoint = branchPoint;
		this.referenceChunk = referenceChunk;
		this.prefetchDepth = prefetchDepth;
		this.revisionManager = revisionManager;
	}

	public void prefetchRevisions(InternalCDORevision revision) {
		Set<CDOID> visited = new HashSet<CDOID>();
		// Seeding with the start ID keeps it out of every batch, since it is already loaded.
		visited.add(revision.getID());
		List<CDORevision> level = Collections.<CDORevision> singletonList(revision);
		for (int depth = 0; !level.isEmpty()
				&& (prefetchDepth == CDORevision.DEPTH_INFINITE || depth < prefetchDepth); depth++) {
			List<CDOID> children = new ArrayList<CDOID>();
			for (CDORevision parent : level) {
				for (EStructuralFeature containment : parent.getClassInfo().getAllPersistentContainments()) {
					Object value = ((InternalCDORevision) parent).getValue(containment);
					// A many-valued feature gives a CDOList whose entries are walked, and a single
					// value is wrapped so the same loop handles it. Entries that are not CDOIDs,
					// null included, are skipped below.
					for (Object child : value instanceof CDOList ? (CDOList) value : Collections.singleton(value)) {
						// Each object is loaded once, even when reached again.
						if (child instanceof CDOID && visited.add((CDOID) child)) {
							children.add((CDOID) child);
						}
					}
				}
			}

			level = new ArrayList<CDORevision>();
			// One batch request per level. DEPTH_NONE stops the manager from prefetching on its
			// own, so this loop alone decides the depth.
			for (CDORevision child : revisionManager.getRevisions(children, branchPoint, referenceChunk,
					CDORevision.DEPTH_NONE, true)) {
				// Null results are dropped so the next pass never reads containments from them.
				if (child != null) {
					level.add(child);
				}
			}
		}
	}
}
