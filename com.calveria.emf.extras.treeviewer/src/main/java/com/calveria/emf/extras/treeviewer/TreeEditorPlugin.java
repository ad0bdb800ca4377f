package com.calveria.emf.extras.treeviewer;

import com.calveria.emf.extras.treeviewer.decoration.Cache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.osgi.framework.BundleContext;

/**
 * The tree viewer plug-in: its resource locator, its log, the problem marker cache
 * and the tree-aware adapter factories in use.
 */
public final class TreeEditorPlugin extends EMFPlugin {

    /** Keep track of the singleton. */
    public static final TreeEditorPlugin INSTANCE = new TreeEditorPlugin();

    /** Keep track of the singleton's activator. */
    private static Implementation plugin;

    /** The cache of the problem markers' tree paths, made on first use. */
    private static Cache problemTreePathCache;

    /** The live tree-aware adapter factories. */
    private static final List<TreeAwareComposedAdapterFactory> registeredFactories = new ArrayList<TreeAwareComposedAdapterFactory>();

    /** Creates the instance. */
    public TreeEditorPlugin() {
        super(new ResourceLocator[] {});
    }

    /** Returns the singleton's activator as the resource locator. */
    @Override
    public ResourceLocator getPluginResourceLocator() {
        return plugin;
    }

    /** Returns the singleton's activator. */
    public static Implementation getPlugin() {
        return plugin;
    }

    /** Returns the cache of the problem markers' tree paths. */
    public static synchronized Cache getProblemTreePathCache() {
        if (problemTreePathCache == null) {
            problemTreePathCache = new Cache();
        }
        return problemTreePathCache;
    }

    /** Returns the live tree-aware adapter factories. */
    public static List<TreeAwareComposedAdapterFactory> getRegisteredFactories() {
        return registeredFactories;
    }

    /** The actual implementation of the Eclipse <b>Plugin</b>. */
    public static class Implementation extends EclipsePlugin {

        /** Creates an instance. */
        public Implementation() {
            super();
            plugin = this;
        }

        /** Releases the fallback image that the tree nodes share. */
        @Override
        public void stop(BundleContext context) throws Exception {
            if (ContextItemProvider.missingImage != null) {
                ContextItemProvider.missingImage.dispose();
                ContextItemProvider.missingImage = null;
            }
            super.stop(context);
        }
    }
}
