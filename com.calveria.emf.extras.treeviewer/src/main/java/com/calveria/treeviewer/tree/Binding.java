package com.calveria.treeviewer.tree;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Binding</b></em>':
 * a root object of a definition resource that the viewer does not show.
 *
 * @model
 * @generated
 */
public interface Binding extends EObject {
}
