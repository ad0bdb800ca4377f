/*
 * Base EMF item provider adapter that declares the editing-domain, structured content, tree
 * content, label and property source interfaces. It answers adapter type queries for those five
 * interfaces, offers no new-child descriptors, and takes its strings and images from
 * TreeEditorPlugin.INSTANCE.
 */
package com.calveria.emf.extras.treeviewer.internal;

import com.calveria.emf.extras.treeviewer.TreeEditorPlugin;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

/** Base class that assists in ensuring that tree editor itemProviders conform to a common contract.  */
public abstract class AbstractTreeEditorItemProvider extends ItemProviderAdapter implements
        IEditingDomainItemProvider, IStructuredItemContentProvider,
        ITreeItemContentProvider, IItemLabelProvider, IItemPropertySource {


    /**
     * Subclasses pass in the adapter factory that creates them, so the base adapter can reach it.
     */
    public AbstractTreeEditorItemProvider(AdapterFactory adapterFactory) {
        super(adapterFactory);
    }

    /** Returns true if this ItemProvider is adaptable for the supplied type. */
    public boolean isAdapterForType(Object type) {
        // Matches the five interface class objects by identity. Any other type is left to
        // ItemProviderAdapter.
        return type == IEditingDomainItemProvider.class ||
                type == IStructuredItemContentProvider.class ||
                type == ITreeItemContentProvider.class ||
                type == IItemLabelProvider.class ||
                type == IItemPropertySource.class ? true : super.isAdapterForType(type);
    }


    /** Does not do anything. */
    @Override
    public Collection<?> getNewChildDescriptors(Object object, EditingDomain editingDomain, Object sibling) {
        // An empty list means editors built on these providers offer no create-child actions.
        return Collections.emptyList();
    }

    /**
     * Get the resource locator.
     */
    @Override
    protected ResourceLocator
    getResourceLocator() {
        // getString and getImage calls on subclasses resolve against the tree editor plugin.
        return TreeEditorPlugin.INSTANCE;
    }
}
