/*
 * Composes the tree editor adapter factory with any further adapter factories, holds the viewer
 * that shows the tree, and stays in the plug-in's shared list of factories from construction until
 * dispose.
 */
package com.calveria.emf.extras.treeviewer;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Composes the tree editor adapter factory, first, with other adapter factories,
 * and knows the viewer showing the tree. It is registered with the plug-in while in use.
 */
public class TreeAwareComposedAdapterFactory extends ComposedAdapterFactory {

    protected TreeEditorItemProviderAdapterFactory treeEditorItemProviderAdapterFactory;

    /**
     * Null until setViewer is called.
     */
    protected TreeViewer viewer;

    public TreeAwareComposedAdapterFactory(TreeEditorItemProviderAdapterFactory treeEditorItemProviderAdapterFactory, AdapterFactory... adapterFactories) {
        // Handing the tree editor factory to super puts it ahead of the factories appended below;
        // an empty varargs array adds nothing.
        super(treeEditorItemProviderAdapterFactory);
        this.treeEditorItemProviderAdapterFactory = treeEditorItemProviderAdapterFactory;
        for (AdapterFactory adapterFactory : adapterFactories) {
            addAdapterFactory(adapterFactory);
        }
        // Each instance joins the shared list here and leaves it only through dispose.
        TreeEditorPlugin.getRegisteredFactories().add(this);
    }

    public TreeEditorItemProviderAdapterFactory getTreeEditorItemProviderAdapterFactory() {
        return treeEditorItemProviderAdapterFactory;
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    public void setViewer(TreeViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void dispose() {
        TreeEditorPlugin.getRegisteredFactories().remove(this);
        super.dispose();
    }
}
