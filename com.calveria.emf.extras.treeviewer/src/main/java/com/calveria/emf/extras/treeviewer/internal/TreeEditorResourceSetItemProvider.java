package com.calveria.emf.extras.treeviewer.internal;

import com.calveria.emf.extras.treeviewer.ContextItemProvider;
import com.calveria.emf.extras.treeviewer.TreeEditorItemProviderAdapterFactory;
import com.calveria.treeviewer.tree.Binding;
import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Implementation for the <code>ResourceSet</code> itemprovider as well as for the
 * <code>Resource</code> ItemProvider.
 * 
 *
 */
public class TreeEditorResourceSetItemProvider extends AbstractTreeEditorItemProvider {

    protected Map<Object, ContextItemProvider> childrenCache = new HashMap<Object, ContextItemProvider>();

    /** Creates an instance for any ECore object.     */
    public TreeEditorResourceSetItemProvider(AdapterFactory adapterFactory) {
        super(adapterFactory);
    }

    /**
     * If the object is a ResourceSet we get all the children from it's
     * resources. If it's a resource, we return its children.
     */
    public Collection<?> getChildren(Object object) {
        Collection<ContextItemProvider> children = null;

        // RESOURCE SET
        if(this.getAdapterFactory() instanceof TreeEditorItemProviderAdapterFactory
                && object instanceof ResourceSet) {
            children = new ArrayList<ContextItemProvider>();
            ResourceSet resourceSet = (ResourceSet) object;
            for(Resource r : resourceSet.getResources()) {
                Collection<ContextItemProvider> resourceChildren = this.getResourceChildren(r);
                children.addAll(resourceChildren);
            }
        }

        // RESOURCE
        else if(object instanceof Resource) {
            Resource resource = (Resource) object;
            children = this.getResourceChildren(resource);
        }

        this.childrenCache.clear();

        // Add all children to the cache
        if(children != null) {
            for(ContextItemProvider itemProvider : children) {
                childrenCache.put(itemProvider.getValue(), itemProvider);
            }
            return children;
        }

        // Else return what the superclass returns
        return super.getChildren(object);
    }

    protected Collection<ContextItemProvider> getResourceChildren(Resource resource) {
        Collection<ContextItemProvider> children = new ArrayList<ContextItemProvider>();
        if(adapterFactory instanceof TreeEditorItemProviderAdapterFactory) {
            TreeEditorItemProviderAdapterFactory adapterFactory = (TreeEditorItemProviderAdapterFactory)this.adapterFactory;
            for(EObject eObject : resource.getContents()) {

                if(eObject instanceof Tree || eObject instanceof Binding) {
                    continue;
                }

                // A document root is replaced by its first contained element.
                if(eObject.getClass().getName().endsWith("DocumentRootImpl")) {
                    eObject = eObject.eContents().get(0);
                }
                Item item = adapterFactory.getRootItemOverride(eObject);

                children.add(this.getContextItemProvider(eObject, item));
            }
        }
        return children;
    }

    protected ContextItemProvider getContextItemProvider(EObject eObject, Item item) {

        // Reuse the existing ContextItemProvider if it already exists
        ContextItemProvider contextItemProvider = this.childrenCache.get(eObject);
        if(contextItemProvider != null) {
            return contextItemProvider;
        }

        // We could be more efficient about this and not require
        // container, feature, or index but these are set later on
        // when they are used.
        contextItemProvider = new ContextItemProvider(eObject, item, null, null, -1, this.getAdapterFactory(), null);

        childrenCache.put(eObject, contextItemProvider);

        return contextItemProvider;
    }

    /** Trees and resources have no parent; an Item's parent is its container. */
    public Object getParent(Object object) {
        if(object instanceof Tree) {
            return null;
        }

        if(object instanceof Item) {
            return ((Item) object).eContainer();
        }

        if(object instanceof Resource) {
            return null;
        }

        return super.getParent(object);
    }

    @Override
    public void dispose() {
        super.dispose();
        this.childrenCache.clear();
    }

}
