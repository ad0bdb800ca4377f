package com.calveria.emf.extras.treeviewer;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.TreePath;

/**
 * Gives the tree paths under which an object shows, where they do not follow its containment.
 */
public interface ParentContextSupplier {

    /** Returns the tree paths of the parents of the object. */
    List<TreePath> getParentContexts(EObject object);
}
