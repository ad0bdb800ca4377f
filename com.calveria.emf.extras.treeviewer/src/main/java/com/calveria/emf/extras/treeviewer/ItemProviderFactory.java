package com.calveria.emf.extras.treeviewer;

import com.calveria.emf.extras.treeviewer.internal.TreeEditorResourceSetItemProvider;

/**
 * Creates the item providers of a tree editor adapter factory.
 */
public class ItemProviderFactory {

    /** Creates the item provider of the resource set and its resources. */
    public TreeEditorResourceSetItemProvider createTreeEditorResourceSetItemProvider(TreeEditorItemProviderAdapterFactory adapterFactory) {
        return new TreeEditorResourceSetItemProvider(adapterFactory);
    }
}
