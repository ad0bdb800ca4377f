package com.calveria.emf.extras.treeviewer.decoration;

import com.calveria.emf.extras.treeviewer.ContextItemProvider;
import com.calveria.emf.extras.treeviewer.TreeAwareComposedAdapterFactory;
import com.calveria.emf.extras.treeviewer.TreeEditorItemProviderAdapterFactory;
import com.calveria.emf.extras.treeviewer.TreeEditorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.PlatformUI;

/**
 * It is registered as a marker change listener and internally stores a list
 * of resources that viewers registered to track.
 * 
 * After an update is received from the resource change listener, the cache
 * updates the error and warning treePaths for each relevant resource.
 * 
 * Finally, it sends a decorator update to the decorator manager.
 */
public class Cache {

	/**
	 * Logger used by this class and subclasses.
	 */
	protected static Log log = LogFactory.getLog(Cache.class);

	/**
	 * Store the list of tracked resources and the number of viewers interested
	 * in each resource.
	 * 
	 * The keys are the actual resources that are tracked. A resource is removed
	 * from this map when no viewer is interested in it anymore.
	 * 
	 * Values are the number of viewers using the resource.
	 * */
	protected Map<IResource, Integer> trackedResources = new ConcurrentHashMap<IResource, Integer>();

	/**
	 * For each resource tracked, it will contain a list of tree paths of the
	 * corresponding treeContext that contain an error to the relevant
	 * tree viewer
	 * */
	protected Map<TreeEditorItemProviderAdapterFactory, Map<IResource, List<TreePath>>> resourceToErrorTreePathsByFactory = new HashMap<TreeEditorItemProviderAdapterFactory, Map<IResource, List<TreePath>>>();
	
	/**
	 * For each resource tracked, it will contain a list of tree paths
	 * of the corresponding treeContext that contain a warning to the corresponding
	 * tree viewer
	 * */
	protected Map<TreeEditorItemProviderAdapterFactory, Map<IResource, List<TreePath>>> resourceToWarningTreePathsByFactory = new HashMap<TreeEditorItemProviderAdapterFactory, Map<IResource, List<TreePath>>>();

	/**
	 * Default constructor
	 * 
	 * Tracks marker changes.
	 * 
	 */
	public Cache() {
		// Create a new IResourceChangeListener (a visitor) and register it
		IResourceChangeListener listener = new ResourceMarkerChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener,
				IResourceChangeEvent.POST_CHANGE);

		log.debug("TreeViewer cache started.");
	}

	/**
	 * Thrown when the cache for a resource is out of date and needs to be
	 * rebuilt.
	 * 
	 */
	private class CacheOutOfDateException extends Exception {
		
		public TreeEditorItemProviderAdapterFactory factory = null;

		private static final long serialVersionUID = -5908209428585407551L;

		public CacheOutOfDateException(TreeEditorItemProviderAdapterFactory factory) {
			super();
			this.factory = factory;
		}
	}

	/**
	 * Get the severity limited to a maximum of ERROR. This can then be used by
	 * the decorator.
	 * 
	 * NEVER use occurences counting in here, you want to know if it contains an
	 * error or not, do not count them.
	 */
	public int getSeverity(ContextItemProvider contextItemProvider) {
		TreePath givenTreePath;
		int severity = IMarker.SEVERITY_INFO;
		if(contextItemProvider == null)
			return severity;
		givenTreePath = getContextItemProviderTreePath(contextItemProvider);

		/*
		 * There is more than one resource tracked here, so an object can be in
		 * the content or in one of the subcontent of the node. This is not
		 * simple to know where it belongs.
		 */

		/*
		 * This code will be executed many times, for efficiency reasons, we
		 * must avoid as many objects creation as we can.
		 */

		EObject eObject = (EObject) contextItemProvider.getValue();
		Resource emfResource = eObject.eResource();
		
		if(emfResource == null)
			return severity;
		
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		URI uri = emfResource.getURI();
		String path = uri.toPlatformString(true);
		if(path == null)
			path = uri.path();
		if(path == null) {
			log.debug("Could not get path from URI: " + uri);
			return severity;
		}

		IResource resource = workspaceRoot.getFile(new Path(path));
		
		AdapterFactory  adapterFactory = contextItemProvider.getAdapterFactory();
		if(adapterFactory instanceof TreeEditorItemProviderAdapterFactory) {
			List<TreePath> treePaths = null;
			synchronized (resourceToErrorTreePathsByFactory) {
				Map<IResource, List<TreePath>> resourceToErrorTreePaths = resourceToErrorTreePathsByFactory.get(adapterFactory);
				if(resourceToErrorTreePaths != null) {
					treePaths = resourceToErrorTreePaths.get(resource);
					if (match(givenTreePath, treePaths)) {
						severity = IMarker.SEVERITY_ERROR;
						return severity;
					}
				}
			}
			synchronized (resourceToWarningTreePathsByFactory) {
				Map<IResource, List<TreePath>> resourceToWarningTreePaths = resourceToWarningTreePathsByFactory.get(adapterFactory);
				if(resourceToWarningTreePaths != null) {
					treePaths = resourceToWarningTreePaths.get(resource);
					if (match(givenTreePath, treePaths)) {
						severity = IMarker.SEVERITY_WARNING;
						return severity;
					}
				}
			}
		}

		return severity;
	}

	protected TreePath getContextItemProviderTreePath(
			ContextItemProvider contextItemProvider) {
		EObject eObject = (EObject) contextItemProvider.getValue();
		List<Object> segments = new ArrayList<Object>();
		Object oldValue, value = eObject;
		segments.add(eObject);
		oldValue = value;
		Object parentObject = contextItemProvider.getParent(eObject);		
		ContextItemProvider parent = null;
		if(parentObject instanceof ContextItemProvider) {
			parent = (ContextItemProvider) parentObject;
		}
		while (parentObject != null && parent != null) {
			value = parent.getValue();
			if(oldValue != value)
				segments.add(value);
			oldValue = value;
			parentObject = parent.getParent(value);
			if(parentObject instanceof ContextItemProvider) {
				parent = (ContextItemProvider) parentObject;
			} else {
				if(parentObject != null) {
					parent = null;
					segments.add(parentObject);
				}
			}
		}
		Collections.reverse(segments);
		
		return new TreePath(segments.toArray());
	}

	/**
	 * Checks if longest starts with the elements of shortest. If
	 * withSameLength is set, both paths must also have the same length.
	 */
	protected boolean match(TreePath shortest, TreePath longest, boolean withSameLength) {
		boolean match = false;
		if (shortest == null) {
			if (longest == null)
				return true;
			else
				return false;
		}
		if (longest == null)
			return match;
		
		if (longest.getSegmentCount() >= shortest.getSegmentCount()) {
			for (int i = 0; i < shortest.getSegmentCount(); i++) {
				Object searched = shortest.getSegment(i);
				Object found = longest.getSegment(i);
				if (searched != found) {
					// The last segments of paths of equal length may still match by URI fragment
					if(i == shortest.getSegmentCount() - 1 && longest.getSegmentCount() == shortest.getSegmentCount()) {
						String searchedURIString = getURIFragment((InternalEObject) searched);
						String foundURIString = getURIFragment((InternalEObject) found);
						if (searchedURIString != null && searchedURIString.equals(foundURIString))
							return true;
					}
					return false;
				}
				if(withSameLength) {
					if(i == shortest.getSegmentCount() - 1 && longest.getSegmentCount() == shortest.getSegmentCount())
						match = true;
				} else {
					match = true;
				}
			}
		}
		return match;
	}

	protected String getURIFragment(InternalEObject eObject) {
		String result = null;
		assert eObject != null;
		if (eObject.eResource() != null)
			return eObject.eResource().getURIFragment(eObject);
		else if (eObject.eIsProxy()) {
			URI uri = eObject.eProxyURI();
			result = uri.toString();
			int position = result.indexOf(":");
			if (position >= 0 && position < result.length())
				result = result.substring(position + 1);
		}
		return result;
	}

	protected boolean match(TreePath givenTreePath, List<TreePath> treePaths) {
		boolean match = false;
		if(treePaths==null || treePaths.size()==0 || givenTreePath==null)
			return false;
		synchronized (treePaths) {
			for (TreePath treePath : treePaths) {
				 match = match(givenTreePath, treePath, false);
				if (match) {
					return true;
				}
			}
		}
		return match;
	}

	/**
	 * Build the cache for a given resource
	 */
	protected void add(IResource resource, URI uri, int severity) {
		EObject eObject;
		List<TreePath> treePaths;
		for(TreeAwareComposedAdapterFactory treeAwareFactory : TreeEditorPlugin.getRegisteredFactories()) {
			TreeEditorItemProviderAdapterFactory factory = treeAwareFactory.getTreeEditorItemProviderAdapterFactory();
			eObject = getEObjectFromURI(uri, factory.getRootResourceSet());
			treePaths = factory.getTreePaths(eObject);
			
			if (severity == IMarker.SEVERITY_ERROR) {
				synchronized (resourceToErrorTreePathsByFactory) {
					Map<IResource, List<TreePath>> resourceToErrorTreePaths = resourceToErrorTreePathsByFactory.get(factory);
					List<TreePath> errorTreePaths = null;
					if(resourceToErrorTreePaths == null) {
						resourceToErrorTreePaths = new HashMap<IResource, List<TreePath>>();
						errorTreePaths = new ArrayList<TreePath>();
						resourceToErrorTreePaths.put(resource, errorTreePaths);
						resourceToErrorTreePathsByFactory.put(factory, resourceToErrorTreePaths);
					} else {
						errorTreePaths = resourceToErrorTreePaths.get(resource);
						if(errorTreePaths == null) {
							errorTreePaths = new ArrayList<TreePath>();
							resourceToErrorTreePaths.put(resource, errorTreePaths);
						}
					}
					errorTreePaths.addAll(treePaths);
				}
			} else if (severity == IMarker.SEVERITY_WARNING) {
				synchronized (resourceToWarningTreePathsByFactory) {
					Map<IResource, List<TreePath>> resourceToWarningTreePaths = resourceToWarningTreePathsByFactory.get(factory);
					List<TreePath> warningTreePaths = null;
					if(resourceToWarningTreePaths == null) {
						resourceToWarningTreePaths = new HashMap<IResource, List<TreePath>>();
						warningTreePaths = new ArrayList<TreePath>();
						resourceToWarningTreePaths.put(resource, warningTreePaths);
						resourceToWarningTreePathsByFactory.put(factory, resourceToWarningTreePaths);
					} else {
						warningTreePaths = resourceToWarningTreePaths.get(resource);
						if(warningTreePaths == null) {
							warningTreePaths = new ArrayList<TreePath>();
							resourceToWarningTreePaths.put(resource, warningTreePaths);
						}
					}
					warningTreePaths.addAll(treePaths);
				}
			}
		}
	}

	/**
	 * Remove the treePaths corresponding to the EObject
	 * 
	 * 
	 * @throws CacheOutOfDateException
	 *             This exception is thrown when the treePaths could not be
	 *             removed and no stale treePath could be cleaned up. In this
	 *             case, the cache for this resource should be rebuilt.
	 */
	protected void remove(IResource resource, URI uri, int severity)
			throws CacheOutOfDateException {
		EObject eObject;
		List<TreePath> treePaths;
		for(TreeAwareComposedAdapterFactory treeAwareFactory : TreeEditorPlugin.getRegisteredFactories()) {
			TreeEditorItemProviderAdapterFactory factory = treeAwareFactory.getTreeEditorItemProviderAdapterFactory();
			eObject = getEObjectFromURI(uri, factory.getRootResourceSet());
			treePaths = factory.getTreePaths(eObject);
			if (severity == IMarker.SEVERITY_ERROR) {
				synchronized (resourceToErrorTreePathsByFactory) {
					Map<IResource, List<TreePath>> resourceToErrorTreePaths = resourceToErrorTreePathsByFactory.get(factory);
					List<TreePath> errorTreePaths = resourceToErrorTreePaths == null ? Collections.<TreePath>emptyList() : resourceToErrorTreePaths.get(resource);
					if (errorTreePaths != null) {
						boolean hasRemovedAll = false;
						if (eObject != null) {
							// Normal case : we have a TreePath
							hasRemovedAll = removeAllTreePaths(errorTreePaths, treePaths);
						}
						if (eObject == null || !hasRemovedAll) {
							// A treePath has not been removed, just count them to see if the number is the
							// same before and after the cleanUp
							int initialSize = errorTreePaths.size();
							cleanUpTreePaths(errorTreePaths);
							int finalSize = errorTreePaths.size();

							if (initialSize == finalSize)
								// Nothing could be cleaned up, the cache must be rebuilt.
								throw new CacheOutOfDateException(factory);
						}
					}
				}
			} else if (severity == IMarker.SEVERITY_WARNING) {
				synchronized (resourceToWarningTreePathsByFactory) {
					Map<IResource, List<TreePath>> resourceToWarningTreePaths = resourceToWarningTreePathsByFactory.get(factory);
					List<TreePath> warningTreePaths = resourceToWarningTreePaths == null ? Collections.<TreePath>emptyList() : resourceToWarningTreePaths.get(resource);
					if (warningTreePaths != null) {
						boolean hasRemovedAll = false;
						if (eObject != null) {
							// Normal case : we have a TreePath
							hasRemovedAll = removeAllTreePaths(warningTreePaths, treePaths);
						}
						if (eObject == null || !hasRemovedAll) {
							// A treePath has not been removed, just count them to see if the number is the
							// same before and after the cleanUp
							int initialSize = warningTreePaths.size();
							cleanUpTreePaths(warningTreePaths);
							int finalSize = warningTreePaths.size();
		
							if (initialSize == finalSize) {
								// Nothing could be cleaned up, the cache must be rebuilt.
								throw new CacheOutOfDateException(factory);
							}
						}
					}
				}
			}
		}
	}
	
	protected boolean removeAllTreePaths(List<TreePath> fromTreePaths, List<TreePath> treePaths) {
		if(fromTreePaths == null || fromTreePaths.size() == 0 || treePaths == null || treePaths.size() == 0)
			return false;
		/*
		 * May have a lot of tree paths, do an optimization if the size of the list is too large,
		 * create a tree of tree path, this will be faster.
		 * 
		 * Perf is n * m
		 * ==> Create a tree and delete the paths ending at the found nodes : n + m
		 */
		if(fromTreePaths.size() > 1000) {
			class Trie {
				List<TreePath> paths; 
				Map<Object, Trie> map;
				public void add(TreePath path,int i) {
					int count = path.getSegmentCount();
					if(count == i)
						addPath(path);
					else {
						Trie t = new Trie();
						t.add(path, i + 1);
						addTrie(path.getSegment(i), t);
					}
				}
				void addPath(TreePath path) {
					if(paths == null) {
						paths = new ArrayList<TreePath>();
					}
					paths.add(path);
				}
				void addTrie(Object o, Trie t) {
					String uriFragment = getURIFragment((InternalEObject) o);
					addTrie(uriFragment,t);
				}
				void addTrie(String uriFragment, Trie t) {
					if(map == null) {
						map = new HashMap<Object, Trie>();
					}
					Trie tt = map.get(uriFragment);
					if(tt == null) {
						map.put(uriFragment, t);
					} else {
						tt.merge(t);
					}
				}
				void merge(Trie other) {
					if(other.paths != null) {
						if(this.paths == null) 
							paths =other.paths;
						else
							paths.addAll(other.paths);
					}
					if(other.map != null) {
						if(this.map == null)
							this.map = other.map;
						else
							for(Map.Entry<Object, Trie> entry : other.map.entrySet())
								addTrie((String) entry.getKey(), entry.getValue());
					}
				}
				
				public void collectPaths(List<TreePath> ret)
				{
					if(this.paths != null)
						ret.addAll(this.paths);
					if(this.map != null) {
						for(Trie tr : this.map.values())
							tr.collectPaths(ret);
					}
				}
				public Trie find(TreePath tp) {
					Trie curr = this;
					for(int i=0; i < tp.getSegmentCount() && curr != null; i++) {
						Object segment = tp.getSegment(i);
						String uriFragment = getURIFragment((InternalEObject) segment);
						curr = curr.map == null ? null : curr.map.get(uriFragment);						
					}
					return curr;
				}
			}
			Trie trie = new Trie();
			Map<TreePath, Integer> tp2idx = new HashMap<TreePath, Integer>();
			int i = 0;
			for(TreePath path : fromTreePaths) {
				tp2idx.put(path, i++);
				trie.add(path, 0);
			}
			int size = treePaths.size();
			// Indexes are collected for all paths first, so that removals do not shift them
			Set<Integer> collected = new HashSet<Integer>();
			List<Integer> toRemove = new ArrayList<Integer>();
			for(TreePath path : treePaths) {
				Trie t = trie.find(path);
				if(t != null) {
					List<TreePath> l = new ArrayList<TreePath>();
					if(t.paths != null)
						l.addAll(t.paths);
					for(TreePath tp : l) {
						Integer j = tp2idx.get(tp);
						if(j != null && collected.add(j)) {
							toRemove.add(j);
						}
					}
				}
			}
			Collections.sort(toRemove);
			Collections.reverse(toRemove);
			for(Integer j : toRemove) {
				fromTreePaths.remove(j.intValue());
				size--;
			}
			if(size == 0)
				return true;
			return false;
		}

		int size = treePaths.size();
		for (TreePath toBeRemoved : treePaths) {
			for (Iterator<TreePath> iterator = fromTreePaths.iterator(); iterator.hasNext();) {
				TreePath cachedTreePath = iterator.next();
				if(match(toBeRemoved, cachedTreePath, true)) {
					iterator.remove();
					size--;
					if(size==0) {
						return true;
					}
				}
				
			}
		}
		if(size == 0)
			return true;
		return false;
	}

	protected void cleanUpTreePaths(List<TreePath> treePaths) {
		if(treePaths == null) {
			return;
		}
		List<TreePath> toBeRemoved = new ArrayList<TreePath>();
		for (TreePath treePath : treePaths) {
			Object treePathSegmentObject = treePath.getLastSegment();
			if (treePathSegmentObject instanceof EObject) {
				EObject eObject = (EObject) treePathSegmentObject;
				Resource resource = eObject.eResource();
				if (resource == null)
					toBeRemoved.add(treePath);
			}
		}
		treePaths.removeAll(toBeRemoved);
	}
	
	protected EObject getEObjectFromURI(URI uri, ResourceSet resourceSet) {
		EObject object = null;
		if (resourceSet != null) {
			try {
				object = resourceSet.getEObject(uri, false);
			} catch (Exception e) {
				IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace()
				.getRoot();
				String path = uri.toPlatformString(true);
				if(path == null)
					path = uri.path();
				if(path != null) {
					IResource resource = workspaceRoot.getFile(new Path(path));
					if (resource.isAccessible())
						log.error("Could not get object from uri: " + uri
								+ " !", e);
					else {
						log.debug("Closing project. Stop tracking resource "
								+ resource + ".");
						stopTracking(resource);
					}
				}
			}
		}
		return object;
	}

	/**
	 * Initialize the tracking of a resource.
	 * 
	 * Marker changes will be received by the cache every time a new marker
	 * is posted.
	 * 
	 * This method keeps track of a counter of interested viewers and
	 * (re)builds the treePaths cache for the resource. Incrementing the
	 * interest counter means that a viewer is now listening to this resource.
	 * The number is used to avoid emptying the cache if someone else is still
	 * interested.
	 * 
	 * Please note that in order for the cache to work properly, the resource
	 * must be tracked before being saved, so before being opened or before
	 * being created.
	 */
	public void track(IResource resource) {
		Integer count = trackedResources.get(resource);
		log.debug("Tracking " + resource + ". Previous count: " + count);
		if (count == null) {
			count = 1;
			trackedResources.put(resource, count);
			log.debug("Resource: " + resource + " now tracked.");
		} else {
			count = count + 1;
			trackedResources.put(resource, count);
			log.debug("Increasing interest for resource by 1 unit. New count: "
					+ count);
		}
		if (log.isDebugEnabled()) {
			log.debug("Resource " + resource
					+ " now tracked for " + count + " viewers.");
		}

		// Tracking a resource means building a cache for this resource. 
		// Out of sync cached resources must be removed.
		stopTracking(resource);

		trackedResources.put(resource, count);
		initTracking(resource);
	}

	protected void initTracking(IResource resource) {
		if (resource == null || !resource.exists())
			return;
		
		if (log.isDebugEnabled()) {
			log.debug("Initializing resource tracking for resource: " + resource);
		}

		IMarker[] markers = null;
		try {
			markers = resource.findMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE);

		} catch (CoreException e) {
			log.error("Could not read markers on resource " + resource + "! ",
					e);
		}
		if (markers != null) {
			for (IMarker marker : markers) {
				try {
					Object uriString = null;

					try {
						uriString = marker.getAttribute(EValidator.URI_ATTRIBUTE);
					} catch (Exception e) {
						log.error("Could not get URI !");
					}

					if (uriString != null && uriString instanceof String) {
						URI uri = URI.createURI((String) uriString);
						if (uri != null) {
							Object severity = marker.getAttribute(IMarker.SEVERITY);
							if (severity instanceof Integer) {
								add(resource, uri, (Integer) severity);
							}
						}
						
					}
				} catch (CoreException ce) {
					log.error("Unexpected error reading marker " + marker
							+ "! ", ce);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Resource tracking initialized for resource: "
					+ resource);
		}
	}

	public void stopTracking(TreeEditorItemProviderAdapterFactory factory, IResource resource) {
		Integer count = trackedResources.get(resource);
		log.debug("Stop tracking " + resource + ". Previous count: " + count);
		if (count != null) {
			count -= 1;
			
			// Remove the resource for the relevant Factory 
			{
				Map<IResource, List<TreePath>> resourceToTreePaths = resourceToErrorTreePathsByFactory.get(factory);
				if(resourceToTreePaths != null) {
					resourceToTreePaths.remove(resource);
					if(resourceToTreePaths.size()==0) {
						resourceToErrorTreePathsByFactory.remove(factory);
					}
				}
			}
			{
				Map<IResource, List<TreePath>> resourceToTreePaths = resourceToWarningTreePathsByFactory.get(factory);
				if(resourceToTreePaths != null) {
					resourceToTreePaths.remove(resource);
					if(resourceToTreePaths.size()==0) {
						resourceToWarningTreePathsByFactory.remove(factory);
					}
				}
			}
			
			// Update resource count
			if (count == 0) {
				log.debug("Resource " + resource
						+ " is no longer tracked by the cache.");
				trackedResources.remove(resource);
			} else {
				log.debug("Resource "
						+ resource
						+ " is still tracked by the cache, but only matters for "
						+ count + " viewers.");
				trackedResources.put(resource, count);
			}
		}
	}
	
	protected void stopTracking(IResource resource) {
		trackedResources.remove(resource);
		for(TreeAwareComposedAdapterFactory factory : TreeEditorPlugin.getRegisteredFactories()) {
			synchronized (resourceToErrorTreePathsByFactory) {
				Map<IResource, List<TreePath>> resourceToTreePaths = 
					resourceToErrorTreePathsByFactory.get(factory.getTreeEditorItemProviderAdapterFactory());
				if(resourceToTreePaths != null) {
					resourceToTreePaths.remove(resource);
					if(resourceToTreePaths.size()==0) {
						resourceToErrorTreePathsByFactory.remove(factory.getTreeEditorItemProviderAdapterFactory());
					}
				}
			}
			synchronized (resourceToWarningTreePathsByFactory) {
				Map<IResource, List<TreePath>> resourceToTreePaths = 
					resourceToWarningTreePathsByFactory.get(factory.getTreeEditorItemProviderAdapterFactory());
				if(resourceToTreePaths != null) {
					resourceToTreePaths.remove(resource);
					if(resourceToTreePaths.size()==0) {
						resourceToWarningTreePathsByFactory.remove(factory.getTreeEditorItemProviderAdapterFactory());
					}
				}
			}
		}
	}
	
	public class MarkerDeltaVisitor implements IResourceDeltaVisitor {

		public boolean visit(IResourceDelta delta) throws CoreException {
			// Interested only in changed deltas
			if (delta.getKind() != IResourceDelta.CHANGED)
				return false;
			
			// First, get a copy of all the resources we are currently
			// tracking.
			Set<IResource> trackedResourcesSet = new HashSet<IResource>();
			trackedResourcesSet.addAll(trackedResources.keySet());
			
			// Now read the resource delta to handle marker changes.
			for (IResource resource : trackedResourcesSet) {
				IPath path = resource.getFullPath();
				IResourceDelta childDelta = delta.findMember(path);
				if (childDelta == null)
					continue;
				if ((childDelta.getFlags() & IResourceDelta.MARKERS) == 0)
					continue;
				if(isErrorDelta(childDelta)) {
					IMarkerDelta[] markerDeltas = childDelta.getMarkerDeltas();
	
					try {
						for (IMarkerDelta markerDelta : markerDeltas) {
							switch (markerDelta.getKind()) {
							case IResourceDelta.ADDED:
								handleMarkerAdded(markerDelta);
								break;
							case IResourceDelta.REMOVED:
								handleMarkerRemoved(markerDelta);
								break;
							case IResourceDelta.CHANGED:
								handleMarkerChanged(markerDelta);
								break;
							}
						}
					} catch (CacheOutOfDateException e) {
						/* Hard reset of cache for the resource :
						*  - stop tracking
						*  - remove all cached information
						*  - restart tracking, for as many viewers as before
						*/
						if (log.isDebugEnabled()) {
							log.debug("Reinitializing resource tracking: "
									+ resource);
						}
						Integer count = trackedResources.get(resource);
						Cache.this.stopTracking(resource);
						Cache.this.track(resource);
						if (count != null)
							trackedResources.put(resource, count);
					}
				}
			}

			return false;
		}
		
		/**
		 * Tells whether the delta has marker changes on problem markers:
		 * a problem marker was added or removed, or its severity changed.
		 */
		private boolean isErrorDelta(IResourceDelta delta) {
			if((delta.getFlags() & IResourceDelta.MARKERS) != 0) {
				IMarkerDelta[] markerDeltas = delta.getMarkerDeltas();
				for(IMarkerDelta element : markerDeltas) {
					if (element.isSubtypeOf(IMarker.PROBLEM)) {
						int kind = element.getKind();
						if(kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) 
							return true;
						int severity = element.getAttribute(IMarker.SEVERITY, -1);
						int newSeverity = element.getMarker().getAttribute(IMarker.SEVERITY,  -1);
						if (newSeverity != severity) {
							return true;
						}
					}
				}
				return false;
			}
			return false;
		}

		private void handleMarkerChanged(IMarkerDelta markerDelta) {
			log.error("Marker change not handled!");
		}

		private void handleMarkerRemoved(IMarkerDelta markerDelta) throws CacheOutOfDateException {
			IResource resource = markerDelta.getResource();
			Object uriString = null;
			try {
				uriString = markerDelta.getAttribute(EValidator.URI_ATTRIBUTE);
			} catch (Exception e) {
				log.error("Could not get URI !");
			}
			if (uriString == null || !(uriString instanceof String))
				return;
			URI uri = URI.createURI((String) uriString);
			if (uri == null) {
				return;
			} else {
				Object severity = markerDelta.getAttribute(IMarker.SEVERITY);
				if(severity instanceof Integer)
					Cache.this.remove(resource, uri, (Integer)severity);
			}
		}

		
		private void handleMarkerAdded(IMarkerDelta markerDelta) {
			IResource resource = markerDelta.getResource();
			Object uriString = null;
			try {
				uriString = markerDelta.getAttribute(EValidator.URI_ATTRIBUTE);
			} catch (Exception e) {
				log.error("Could not get URI !");
			}
			if (uriString == null || !(uriString instanceof String))
				return;
			URI uri = URI.createURI((String) uriString);
			if (uri == null) {
				return;
			} else {
				Object severity = markerDelta.getAttribute(IMarker.SEVERITY);
				if(severity instanceof Integer)
					Cache.this.add(resource, uri, (Integer)severity);
			}
		}

	}

	public class ResourceMarkerChangeListener implements
			IResourceChangeListener {

		public void resourceChanged(IResourceChangeEvent event) {
			try {
				// Visit the delta in a synchronized zone so that no
				// reinitialization is done concurrently in several threads.
				synchronized (this) {
					event.getDelta().accept(new MarkerDeltaVisitor());
				}
				if (log.isDebugEnabled()) {
					log.debug("Updating decorators because a resource has changed.");
					for(IResource resource : trackedResources.keySet()) {
						log.debug("\t" + resource + " : " + trackedResources.get(resource));
					}
					for(TreeEditorItemProviderAdapterFactory factory : resourceToErrorTreePathsByFactory.keySet()) {
						Map<IResource, List<TreePath>> resourceToErrorTreePaths = 
							resourceToErrorTreePathsByFactory.get(factory);
						if(resourceToErrorTreePaths == null) {
							log.debug("\tresourceToErrorTreePaths = null");
						}
						for(IResource resource : resourceToErrorTreePaths.keySet()) {
							log.debug("\tResource " + resource + " has " + 
									resourceToErrorTreePaths.get(resource).size() + "error treepaths");
						}
					}
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						PlatformUI
						.getWorkbench().getDecoratorManager().update(
								"com.calveria.emf.extras.treeviewer.decorator1");
					}
				});

			} catch (CoreException e) {
				log.error("Could not visit resource delta !", e);
			}
		}
	}
}
