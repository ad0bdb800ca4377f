package com.calveria.emf.extras.treeviewer;

import com.calveria.emf.extras.treeviewer.internal.AbstractTreeEditorItemProvider;
import com.calveria.emf.extras.treeviewer.internal.TreeEditorResourceSetItemProvider;
import com.calveria.emf.extras.treeviewer.internal.TreePathHolder;
import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.Tree;
import com.calveria.treeviewer.tree.TreePackage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.provider.ChangeNotifier;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Bundle;

/**
 * Produces the tree structure based on the business model and the tree definition
 * model.
 */
public class TreeEditorItemProviderAdapterFactory extends AdapterFactoryImpl
	implements ComposeableAdapterFactory, IChangeNotifier, IDisposable {

	/** Logger instance from commons logging.
	 * 
	 */
	protected static Log log = LogFactory.getLog(TreeEditorItemProviderAdapterFactory.class);

	/**
	 * The parent adapter factory.
	 */
	protected ComposedAdapterFactory parentAdapterFactory;
	
	/**
	 * The change notifier that will be notified to the UI.
	 */
	protected IChangeNotifier changeNotifier = new ChangeNotifier();
	
	/**
	 * The list of create adapters that will need to be disposed.
	 */
	protected WeakHashMap<IDisposable, Object> disposable = new WeakHashMap<IDisposable, Object>();
	
	/**
	 * The supported types that the factory supports.
	 */
	protected Collection<Object> supportedTypes = new ArrayList<Object>();
	
	/**
	 * The tree model EMF package.
	 */
	protected static TreePackage treePackage;
	
	/**
	 * The business model packages of the overridden classifiers.
	 */
	protected List<EPackage> domainPackages = new ArrayList<EPackage>();

	/**
	 * The resource EMF package instance.
	 */
	protected static Package resourcePackage = Resource.class.getPackage();

	/**
	 * The overrides contained by the tree definition model.
	 */
	protected Map<Resource, List<EClassifier>> overrides = new HashMap<Resource, List<EClassifier>>();

	/**
	 * The current instance of the ResourceSet item provider adapter.
	 */
	protected TreeEditorResourceSetItemProvider treeEditorResourceSetItemProvider = null;
	
	/**
	 * The editor plug-in instance that contains the
	 * business model and the tree definition model.
	 */
	protected Bundle targetEditorBundle;
	
	/**
	 * The resource locator in the target editor plug-in instance.
	 */
	protected ResourceLocator targetResourceLocator;
	
	/**
	 * The resource set containing the tree definition model.
	 */
	protected ResourceSet resourceSet = null;

	protected ResourceSet rootResourceSet = null;
	
	/**
	 * Factory for creating item providers.
	 */
	protected ItemProviderFactory itemProviderFactory = new ItemProviderFactory();
	
	/**
	 * If present, return only trees in the tree definition model registered for
	 * the specified qualifier class. 
	 */
	protected EClassifier qualifier = null;
	
	protected Map<EClass, List<ParentContextSupplier>> eClassToParentContextSupplier = new HashMap<EClass, List<ParentContextSupplier>>();
	
	protected Set<IResource> displayedResources = new HashSet<IResource>();

	public TreeEditorItemProviderAdapterFactory() {
		// Defines the list of types that the factory is able to handle
		supportedTypes.add(IStructuredItemContentProvider.class);
		supportedTypes.add(ITreeItemContentProvider.class);
		supportedTypes.add(IItemPropertySource.class);
		supportedTypes.add(IEditingDomainItemProvider.class);
		supportedTypes.add(IItemLabelProvider.class);
		if (treePackage == null) {
			treePackage = TreePackage.eINSTANCE;
		}
	}

	/**
	 * Creates the model tree resource representing of the tree definition.
	 * (usually this method is called when setting the resourceSet using its setter).
	 */
	protected void createTreeModel() {
		if (getTargetEditorBundle() == null) {
			return;
		}
		String projectName = getTargetEditorProjectName();
		
		Enumeration<?> entries = getTargetEditorBundle().findEntries("/", "*.tree", true);
		while (entries != null && entries.hasMoreElements()) {
			Object object = entries.nextElement();
			if (object instanceof URL) {

				// Look for this file in plugins...
				URI uri = URI.createPlatformPluginURI("/" + projectName + ((URL) object).getPath(), true);
				try {
					getResourceSet().getResource(uri, true);
				} catch (Exception e) {
					// Look for this file in platform:resource...
					uri = URI.createPlatformResourceURI("/" + projectName + ((URL) object).getPath(), true);
					try {
						getResourceSet().getResource(uri, true);
					} catch (Exception e1) {
						// Look for this file in the other URL possibilities...
						uri = URI.createURI(((URL) object).toString());
						getResourceSet().getResource(uri, true);
					}
				}
			}
		}

		// To avoid concurrent access
		List<Resource> resources = new ArrayList<Resource>();
		resources.addAll(getResourceSet().getResources());
		
		for (Resource resource : resources) {
			extractOverrides(resource);
		}
	}

	@Override
	public boolean isFactoryForType(Object type) {
		if ( (type == treePackage) ||
				(type instanceof Tree) ||
				(type instanceof Item) ||
				(supportedTypes.contains(type)) || 
				(type == resourcePackage) ||
				(type instanceof Resource) ||
				(type instanceof ResourceSet) ||
				(type == ResourceImpl.class.getPackage())) {
			return true;
		}
		
		// If a qualifier is present, return only trees in the tree definition
		// model that are registered for this qualifier  
		if (qualifier != null) {
			for (Resource resource: overrides.keySet()) {
				List<EClassifier> overridenClassifiers = overrides.get(resource);
				if (overridenClassifiers.contains(qualifier))
					return true;
			}
		}
	
		// Without a qualifier, accept the business model packages
		if ((qualifier == null) && domainPackages.contains(type)) {
			return true;
		}
		return false;
	}
	
	protected Adapter createAdapter(Notifier target, Object type) {
		if ((target instanceof ResourceSet) || (target instanceof Resource)) {
			return getTreeEditorResourceSetItemProvider();
		}
		for (Resource resource : overrides.keySet()) {
			for (EClassifier overridenClassifier : overrides.get(resource)) {
				if (overridenClassifier.isInstance(target)) {
					return getContextItemProviderAdapter(target);
				}
			}
		}
		return null;
	}

	public void extractOverrides(Resource resource) {
		if (resource.getContents() == null) {
			return;
		}
		if (resource.getContents().size() == 0) {
			return;
		}

		EObject root = resource.getContents().get(0);
		if (!(root instanceof Tree)) {
			return;
		}

		boolean shouldClearPreviousOverrides = true;
		Tree treeRoot = (Tree)root;
		TreeIterator<EObject> allContentsIterator = treeRoot.eAllContents();
		while (allContentsIterator.hasNext()) {
			EObject o = allContentsIterator.next();
			if (o instanceof Item) {
				Item item = (Item)o;
				EClassifier extendedClass = searchDomainModelEClassifier(item.getExtends());
				shouldClearPreviousOverrides = registerOverride(resource, shouldClearPreviousOverrides, item, extendedClass);

				
				// Registering subclasses
				String packageName = null;
				String fullyQualifiedClassName = item.getExtends();
				if (fullyQualifiedClassName != null) {
					int lastIndexOf = fullyQualifiedClassName.lastIndexOf('.');
					if (lastIndexOf > 0) {
						packageName =fullyQualifiedClassName.substring(0, lastIndexOf); 
					}
				}
				String uri = (packageName == null) ? null : getURIForPackagePrefix(packageName);
				
				if (extendedClass instanceof EClass && uri != null) {
					EClass eClass = (EClass) extendedClass;
					Object object = EPackage.Registry.INSTANCE.get(uri);
					if (object instanceof EPackage) {
						EPackage ePackage = ((EPackage) object);
						for (EClassifier classifier : ePackage.getEClassifiers()) {
							if (classifier instanceof EClass && eClass.isSuperTypeOf((EClass) classifier) && eClass != classifier) {
								registerOverride(resource, shouldClearPreviousOverrides, item, classifier);
							}
						}
						
					}
				}
			}
		}
		
	}

	private boolean registerOverride(Resource resource, boolean shouldClearPreviousOverrides, Item item, EClassifier extendedClass) {
		if (extendedClass != null) {
			List<EClassifier> overridenByResource = overrides.get(resource);
			if (overridenByResource != null) {
				if (shouldClearPreviousOverrides) {
					overridenByResource.clear();
					shouldClearPreviousOverrides = false;
				}
				overridenByResource.add(extendedClass);
				if (! domainPackages.contains(extendedClass.getEPackage())) {
					domainPackages.add(extendedClass.getEPackage());
				}
			} else {
				shouldClearPreviousOverrides = false;
				overridenByResource = new ArrayList<EClassifier>();
				overridenByResource.add(extendedClass);
				overrides.put(resource, overridenByResource);
				if (! domainPackages.contains(extendedClass.getEPackage())) {
					domainPackages.add(extendedClass.getEPackage());
				}
			}
		} else if (item.getExtends() != null && item.getExtends().length() > 0) {
			TreeEditorPlugin.INSTANCE.log(new Status(Status.WARNING,
					"com.calveria.emf.extras.treeviewer",
					"Class \"" + item.getExtends() + "\" is in tree definition, but cannot be found in business model package."));
		}
		return shouldClearPreviousOverrides;
	}
	
	/**
	 * Searches a business model element class object based on its fully
	 * qualified class name.
	 * @param fullyQualifiedClassName The business model package name followed by
	 * the element class name.
	 * @return The business model element class object if found, otherwise
	 * <code>null</code> is returned.
	 */
	protected EClassifier searchDomainModelEClassifier(String fullyQualifiedClassName) {
		if (fullyQualifiedClassName == null) {
			return null;
		}
		if (fullyQualifiedClassName.length() == 0) {
			return null;
		}

		// Separate package name and class name
		int lastDotIndex = fullyQualifiedClassName.lastIndexOf('.');
		if (lastDotIndex == -1) {
			return null;
		}
		String packageName = fullyQualifiedClassName.substring(0, lastDotIndex);
		String className = fullyQualifiedClassName.substring(lastDotIndex + 1);
		
		EClassifier classifier = searchDomainModelEClassifierByPackageURI(packageName, className);
		if (classifier != null) {
			return classifier;
		}
		
		classifier = searchDomainModelEClassifierByPackageEnumeration(packageName, className);
		if (classifier != null) {
			return classifier;	
		}

		return null;
	}

	private EClassifier searchDomainModelEClassifierByPackageURI(String packageName, String className) {
		String uri = getURIForPackagePrefix(packageName);
		if (uri == null) {
			return null;
		}
		Object object = EPackage.Registry.INSTANCE.get(uri);
		if (object instanceof EPackage) {
			EPackage ePackage = ((EPackage) object);
			EClassifier classifier = ePackage.getEClassifier(className);
			if (classifier != null) {
				return classifier;
			}
		}
		return null;
	}

	protected String getURIForPackagePrefix(String packagePrefix) {
		return null;
	}

	@Deprecated
	private EClassifier searchDomainModelEClassifierByPackageEnumeration(String packageName, String className) {
		String packageNameImpl = packageName + ".impl";
		
		resolveEPackageDescriptors();
		
		for (Object object: EPackage.Registry.INSTANCE.values()) {
			EPackage ePackage = null;
			if (object instanceof EPackage) {
				ePackage = (EPackage)object;
			}
			if (ePackage != null) {
				Package impl = ePackage.getClass().getPackage();
				if (impl.getName().equals(packageNameImpl)) {
					if (className != null) {
						EClassifier c = ePackage.getEClassifier(className);
						if (c != null) {
							return c;
						}
					}
				}
			}
		}
		return null;
	}
	
	@Deprecated
	private void resolveEPackageDescriptors() {
		List<EPackage.Descriptor> unresolvedDescriptors = new ArrayList<EPackage.Descriptor>();
		for (Object object: EPackage.Registry.INSTANCE.values()) {
			if (object instanceof EPackage.Descriptor) {
				unresolvedDescriptors.add((EPackage.Descriptor)object);
			}
		}
		for (EPackage.Descriptor descriptor:unresolvedDescriptors) {
			descriptor.getEPackage();
		}
	}

	/**
	 * Retrieves the project name that matches the bundle which is the target editor
	 * containing the business model and the tree definition model.
	 * @return The project name that matches the bundle which is the target editor.
	 * The returned value is retrieved by extracting it from the bundle location. For example :<br/>
	 * Assuming bundle location is <code>&lt;root&gt;[path]projects/ProjectX/</code>, the
	 * <code>ProjectX</code> part of the location will be returned.
	 */
	public String getTargetEditorProjectName() {
		String bundleLocation = getTargetEditorBundle().getLocation();
		String projectName = bundleLocation.substring(0,
				bundleLocation.endsWith("/")?bundleLocation.length()-1:bundleLocation.length());
		projectName = projectName.substring(projectName.lastIndexOf("/")+1,
				projectName.length());
		return projectName;
	}
	
	/**
	 * Returns whether the resource's URI points toward the target editor bundle project.
	 * @param resource The resource to check for.
	 * @param projectName The target editor bundle project name.
	 * @return <code>true</code> specifies that this resource should be ignored : not be
	 * added to the list of resource containing tree model definition.
	 */
	private boolean shouldIgnoreResource(Resource resource, String projectName) {
		URI uri = resource.getURI();
		if (uri != null) {
			// URI pointing into the target editor bundle by its id
			String uriString = uri.toString();
			int start = uriString.indexOf("://") + 3;
			int end = uriString.indexOf(".");
			if (start > 2 && end > start && String.valueOf(getTargetEditorBundle().getBundleId()).equals(uriString.substring(start, end)))
					return false;
		}

		if (uri.isPlatformPlugin() || uri.isPlatformResource()) {
			if (uri.segment(1).equals(projectName)) {
				// Point to this source editor project
				return false;
			} else {
				// Point to another source editor
				return true;
			}
		} else {
			// Log...
			IStatus status = new Status(IStatus.WARNING,
					TreeEditorPlugin.getPlugin().getSymbolicName(),
					"URI with unknown format encountered: " + uri.toString() + ".");
			TreeEditorPlugin.getPlugin().log(status);
			
			// Ignore it
			return true;
		}
	}
	
	@Override
	public void addListener(final INotifyChangedListener notifyChangedListener) {
		changeNotifier.addListener(notifyChangedListener);
	}

	@Override
	public void removeListener(INotifyChangedListener notifyChangedListener) {
		changeNotifier.removeListener(notifyChangedListener);
	}

	@Override
	public void fireNotifyChanged(Notification notification) {
		changeNotifier.fireNotifyChanged(notification);
		// Also fire to parent factory.
		if (parentAdapterFactory != null) {
			parentAdapterFactory.fireNotifyChanged(notification);
		}
	}

	@Override
	public ComposeableAdapterFactory getRootAdapterFactory() {
		return parentAdapterFactory == null ? this : parentAdapterFactory.getRootAdapterFactory();
	}

	@Override
	public void setParentAdapterFactory(ComposedAdapterFactory parentAdapterFactory) {
		this.parentAdapterFactory = parentAdapterFactory;
	}

	@Override
	public void dispose() {
		Iterator<IDisposable> i = disposable.keySet().iterator();
		while (i.hasNext()) {
			i.next().dispose();
			i.remove();
		}
		
		for (IResource resource: displayedResources) {
			TreeEditorPlugin.getProblemTreePathCache().stopTracking(this, resource);
		}
	}


	@Override
	protected void associate(Adapter adapter, Notifier target) {
		super.associate(adapter, target);
		if (adapter instanceof IDisposable) {
			disposable.put((IDisposable) adapter, null);
		}
	}
	
	@Override
	public Adapter	adaptNew(Notifier target, Object type) {
		Adapter adapter = createAdapter(target, type);
		if (adapter instanceof AbstractTreeEditorItemProvider) {
			associate(adapter, target);
		}
		return adapter;
	}
	
	/**
	 * Gets the instance of the <code>TreeEditorResourceSetItemProvider</code>
	 * to be used as the ResourceSet item provider.
	 * It is used to manage the RootResourceSet resources.
	 * @return The instance of the <code>TreeEditorResourceSetItemProvider</code>
	 * to be used as the ResourceSet item provider.
	 */
	public TreeEditorResourceSetItemProvider getTreeEditorResourceSetItemProvider() {
		if (treeEditorResourceSetItemProvider == null) {
			treeEditorResourceSetItemProvider  = itemProviderFactory.createTreeEditorResourceSetItemProvider(this);
		}
		return treeEditorResourceSetItemProvider ;
	}

	/**
	 * Gets the instance of the <code>ContextItemProviderAdapter</code>
	 * to be used as the item provider. It is used to manage the business model
	 * elements.
	 * @param target An instance of the element to be managed.
	 * @return The instance of the <code>ContextItemProviderAdapter</code>
	 * to be used as the item provider.
	 */
	public ContextItemProviderAdapter getContextItemProviderAdapter(Notifier target) {
		return new ContextItemProviderAdapter(this, target);
	}
	
	/**
	 * Gets the registered business model elements overridden in the tree definition.
	 * @return The registered business model elements.
	 */
	public Map<Resource, List<EClassifier>> getOverrides() {
		return overrides;
	}
	
	/**
	 * Gets the adapter factory target bundle containing the information 
	 * about business model and tree definition resources.
	 * @return The adapter factory target bundle.
	 */
	public Bundle getTargetEditorBundle() {
		return targetEditorBundle;
	}
	
	/**
	 * Sets the adapter factory target bundle containing the information 
	 * about business model and tree definition resources.
	 * @param targetEditorBundle The target bundle.
	 */
	public void setTargetEditorBundle(Bundle targetEditorBundle) {
		this.targetEditorBundle = targetEditorBundle;
	}
	
	/**
	 * Gets the resource locator used to access information about the adapted resource.
	 * @return The resource locator.
	 */
	public ResourceLocator getTargetResourceLocator() {
		return targetResourceLocator;
	}
	
	/**
	 * Sets the resource locator used to access information about the adapted resource.
	 * @param targetResourceLocator The resource locator.
	 */
	public void setTargetResourceLocator(ResourceLocator targetResourceLocator) {
		this.targetResourceLocator = targetResourceLocator;
	}

	public Item getRootItemOverride(EObject object) {
		String projectName = getTargetEditorProjectName();

		if ((object != null) && (object.eResource() != null)) {
			Resource eObjectResource = object.eResource();
			this.rootResourceSet = eObjectResource.getResourceSet();
			
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			if (workspaceRoot != null) {
				String fullPath = eObjectResource.getURI().toPlatformString(true);
				if (fullPath == null) {
					fullPath = eObjectResource.getURI().path();
				}
				if (fullPath != null) {
					IResource resource = workspaceRoot.getFile(new Path(fullPath));
					if (!displayedResources.contains(resource)) {
						TreeEditorPlugin.getProblemTreePathCache().track(resource);
						displayedResources.add(resource);
					}
				}
			}
		}

		for (Resource resource: getOverrides().keySet()) {
			if (shouldIgnoreResource(resource, projectName)) {
				continue;
			}
			for (EClassifier overridenClassifier: getOverrides().get(resource)) {
				if (overridenClassifier.isInstance(object)) {
					if ( (resource.getContents() != null) && (resource.getContents().size() > 0) ) {
						//It is the only element 
						Tree tree = (Tree)resource.getContents().get(0);
						for (Item childItem: tree.getItem()) {
							if ( (childItem.getExtends() != null) && (childItem.getExtends().equals(overridenClassifier.getInstanceClassName())) ) {
								return childItem;
							}							
						}
					}
				}
			}
		}
		return null;
	}
	
	public List<TreePath> getTreePaths(EObject target) {
		List<TreePath> results = new ArrayList<TreePath>();
		if (target != null) {
			List<ParentContextSupplier> parentContextSuppliers = eClassToParentContextSupplier.get(target.eClass());
			if (parentContextSuppliers != null) {
				for (ParentContextSupplier parentContextSupplier: parentContextSuppliers) {
					results.addAll(getTreePathsFromParentContextSupplier(target, parentContextSupplier));
				}
				return results;
			} else {
				List<Object> segments = new ArrayList<Object>();
				segments.add(target);
				for (EObject container = target.eContainer(); container != null; container = container.eContainer()) {
					List<ParentContextSupplier> currentParentContextSuppliers = eClassToParentContextSupplier.get(container.eClass());                   
					if (currentParentContextSuppliers != null) {
						for(ParentContextSupplier parentContextSupplier: currentParentContextSuppliers) {
							results.addAll(getTreePathsFromParentContextSupplier(container, parentContextSupplier, segments));
						}
					}
					segments.add(container);
				}
				Collections.reverse(segments);
				TreePath treePath = new TreePath(segments.toArray());
				results.add(treePath);
				return results;
			}
		} else {
			return results;
		}
	}

	protected Collection<? extends TreePath> getTreePathsFromParentContextSupplier(EObject target,
			ParentContextSupplier parentContextSupplier, List<Object> segments) {
		List<TreePath> partialResults = getTreePathsFromParentContextSupplier(target, parentContextSupplier);
		List<TreePath> finalResults = new ArrayList<TreePath>();
		assert segments != null;
		for (TreePath treePath: partialResults) {
			for (int index = segments.size()-1 ; index >= 0 ; index--) {
				treePath = treePath.createChildPath(segments.get(index));
			}
			finalResults.add(treePath);
		}
		return finalResults;
	}

	protected List<TreePath> getTreePathsFromParentContextSupplier(EObject target,
			ParentContextSupplier parentContextSupplier) {
		List<TreePath> partialResults = parentContextSupplier.getParentContexts(target);
		if (partialResults == null) {
			return new ArrayList<TreePath>();
		}
		List<TreePath> newResult = new ArrayList<TreePath>();
		for(TreePath treePath: partialResults) {
			Object firstSegment = treePath.getFirstSegment();
			if (firstSegment instanceof EObject) {
				List<TreePath> treePaths = getTreePaths( (EObject) firstSegment );
				if (treePaths != null) {
					for(TreePath currentTreePath: treePaths) {
						if (treePath.getSegmentCount() > 0) {
							for (int index = 1 ; index < treePath.getSegmentCount() ; index++) {
								currentTreePath = currentTreePath.createChildPath(treePath.getSegment(index));
							}
							newResult.add(currentTreePath);
						} else {
							newResult.add(currentTreePath);
						}
					}
					if (treePaths.size() == 0) {
						newResult.add(treePath);
					}
				}
			}
		}
		return newResult;
	}

	/**
	 * Scroll to and select the tree paths of the targets, if possible.
	 * @param viewer
	 * @param rootContextItemProvider
	 * @param targets
	 * @param containersOnly
	 */
	public void show(final Viewer viewer, final ContextItemProvider rootContextItemProvider, final List<EObject> targets, final boolean containersOnly) {
		if (viewer != null && rootContextItemProvider != null && targets != null) {
		   
			List<TreePath> unfilteredTreePath = new ArrayList<TreePath>();
			for(EObject target: targets) {
				List<TreePath> targetTreePaths = getTreePaths(target);
				unfilteredTreePath.addAll(targetTreePaths);
			}

			List<TreePath> filteredTreePaths = unfilteredTreePath;
			if (containersOnly) {
				filteredTreePaths = new ArrayList<TreePath>();
				TreePathHolder treePathHolder = new TreePathHolder();
				Collections.sort(unfilteredTreePath, new Comparator<TreePath>() {
					public int compare(org.eclipse.jface.viewers.TreePath o1,
							org.eclipse.jface.viewers.TreePath o2) {
						if (o1 == null) {
							return -1;
						} else if (o2 == null) {
							return 1;
						} else if (o1.getSegmentCount() == o2.getSegmentCount()) {
							return 0;
						} else if (o1.getSegmentCount() < o2.getSegmentCount()) {
							return -1;
						} else {
							return 1;
						}
					}
				});
				for(TreePath treePath: unfilteredTreePath) {
					if ( !treePathHolder.hasShorterMatch(treePath) ){
						treePathHolder.add(treePath);
					}
				}
				filteredTreePaths = treePathHolder.toTreePaths();
			}
			
			for(TreePath treePath: filteredTreePaths) {
				showTreePath(viewer, rootContextItemProvider, treePath);
			}
		}
	}
	   
	/**
	 * Scroll to and select the treePath, if possible.
	 * @param viewer
	 * @param rootContextItemProvider
	 * @param treePath
	 */
	public void showTreePath(final Viewer viewer, final ContextItemProvider rootContextItemProvider, final TreePath treePath) {
		if (log.isDebugEnabled()) {
			log.debug("Showing treePath " + treePath);
		}
		List<List<ContextItemProvider>> possibleMatchBySegment = new ArrayList<List<ContextItemProvider>>();
		List<ContextItemProvider> matchFor0 = new ArrayList<ContextItemProvider>();
		matchFor0.add(rootContextItemProvider);
		possibleMatchBySegment.add(matchFor0);
		for (int segmentIndex = 0 ; segmentIndex < treePath.getSegmentCount() ; segmentIndex++) {
			
			List<ContextItemProvider> possibleMatchAtSegmentIndex =
				(segmentIndex < possibleMatchBySegment.size() ? possibleMatchBySegment.get(segmentIndex): Collections.EMPTY_LIST);
			
			for (ContextItemProvider contextItemProvider: possibleMatchAtSegmentIndex) {
				if (log.isDebugEnabled()) {
					log.debug("In order to show treePath, checking children of " + contextItemProvider);
				}
				Collection<?> children = contextItemProvider.getChildren(null);
				if (log.isDebugEnabled()) {
					log.debug("In order to show treePath, checked children of " + contextItemProvider);
				}
				for (Object object: children) {
					ContextItemProvider target = searchChild(treePath,
							possibleMatchBySegment, segmentIndex, object);
					if (target != null && viewer instanceof TreeViewer) {
					      List<ContextItemProvider> pathToReveal = new ArrayList<ContextItemProvider>();
					      ContextItemProvider parentProvider = target;
					      while(parentProvider != null) {
					         pathToReveal.add(parentProvider);
					         Object parent = parentProvider.getParent(null);
					         if (parent instanceof ContextItemProvider) {
					            parentProvider = (ContextItemProvider)parent;
					         } else {
					            parentProvider = null;
					         }
					      }
					      Collections.reverse(pathToReveal);
					      reveal(new org.eclipse.jface.viewers.TreePath(pathToReveal.toArray(new Object[] {})));
					      
					      ((TreeViewer) viewer).setSelection(new StructuredSelection(target));
					   return;
					}
				}
			} 
		}
	}
	
	/**
	 * Expands the tree items along the given path, with redraw disabled meanwhile.
	 * @param path
	 */
	protected void reveal(org.eclipse.jface.viewers.TreePath path) {
		ComposeableAdapterFactory rootAdapterFactory = getRootAdapterFactory();
		if (rootAdapterFactory instanceof TreeAwareComposedAdapterFactory) {
			Viewer viewer = ((TreeAwareComposedAdapterFactory)rootAdapterFactory).getViewer();
	      if (viewer instanceof TreeViewer) {
	         TreeViewer treeViewer = (TreeViewer)viewer;
	         treeViewer.getTree().setRedraw(false);
	         for(int index = 0 ; index < path.getSegmentCount() ; index++) {
	            TreeItem item = (TreeItem) treeViewer.testFindItem(path.getSegment(index));
	            if ((item != null) && !item.getExpanded()) {
	               item.setExpanded(true);
	               treeViewer.refresh(path.getSegment(index));
	            }
	         }
	         treeViewer.getTree().setRedraw(true);
	      }
		}
	}

	protected ContextItemProvider searchChild(TreePath treePath,
			List<List<ContextItemProvider>> possibleMatchBySegment,
			int segmentIndex, Object object) {
		if (object instanceof ContextItemProvider) {
			ContextItemProvider childContextItemProvider = (ContextItemProvider)object;
			Object childValue = childContextItemProvider.getValue();
			
			int nextSegmentIndex = segmentIndex + 1;
			if (nextSegmentIndex < treePath.getSegmentCount() && childValue == treePath.getSegment(nextSegmentIndex)) {
				if (nextSegmentIndex + 1 == treePath.getSegmentCount()) {
					return childContextItemProvider;
				}
				else {
					List<ContextItemProvider> possibleMatchAtNextSegment = null;
					if (nextSegmentIndex == possibleMatchBySegment.size()) {
						possibleMatchAtNextSegment= new ArrayList<ContextItemProvider>();
						possibleMatchBySegment.add(possibleMatchAtNextSegment);
					}
					else {
						possibleMatchAtNextSegment = possibleMatchBySegment.get(nextSegmentIndex);
					}
					possibleMatchAtNextSegment.add(childContextItemProvider);
				}
			}
			else if (childValue == treePath.getSegment(segmentIndex)) {
				Collection<?> children = childContextItemProvider.getChildren(null);
				for (Object child: children) {
					ContextItemProvider target = searchChild(treePath, possibleMatchBySegment, segmentIndex, child);
					if (target != null) {
						return target;
					}
				}
			}
		}
		return null;
	}

	public void registerParentContextSupplier(EClass eClass, ParentContextSupplier parentContextSupplier) {
		List<ParentContextSupplier> parentContextSuppliers = eClassToParentContextSupplier.get(eClass);
		if (parentContextSuppliers == null) {
			parentContextSuppliers = new ArrayList<ParentContextSupplier>();
			eClassToParentContextSupplier.put(eClass, parentContextSuppliers);
		}
		parentContextSuppliers.add(parentContextSupplier);
	}
	
	/**
	 * Retrieves the resource set containing the tree definition model.
	 * @return The resource set.
	 */
	public ResourceSet getResourceSet() {
		return resourceSet;
	}
	
	/**
	 * Sets the resource set containing the tree definition model and loads
	 * the tree definitions into it.
	 * @param resourceSet The managed resource set.
	 */
	public void setResourceSet(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
		createTreeModel();
	}
	
	/**
	 * Retrieves the item provider factory associated with this adapter.
	 * @return the item provider factory.
	 */
	public ItemProviderFactory getItemProviderFactory() {
		return itemProviderFactory;
	}
	
	/**
	 * Sets the item provider factory associated with this adapter.
	 * @param itemProviderFactory the item provider factory to be set.
	 */
	public void setItemProviderFactory(ItemProviderFactory itemProviderFactory) {
		this.itemProviderFactory = itemProviderFactory;
	}
	
	/**
	 * Retrieves the qualifier class to use to decide the adapter factory trees.
	 * @return The instance of the qualifier.
	 */
	public EClassifier getQualifier() {
		return qualifier;
	}

	/**
	 * Sets the qualifier class to use to decide the adapter factory trees.
	 * @param qualifier The instance of the qualifier.
	 */
	public void setQualifier(EClassifier qualifier) {
		this.qualifier = qualifier;
	}

	public ResourceSet getRootResourceSet() {
		return rootResourceSet;
	}

	public void setRootResourceSet(ResourceSet rootResourceSet) {
		this.rootResourceSet = rootResourceSet;
	}
}
