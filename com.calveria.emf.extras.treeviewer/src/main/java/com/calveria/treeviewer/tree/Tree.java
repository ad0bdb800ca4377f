package com.calveria.treeviewer.tree;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Tree</b></em>':
 * the root of a tree definition, holding the root items.
 *
 * @model
 * @generated
 */
public interface Tree extends EObject {
	/**
	 * Returns the value of the '<em><b>Item</b></em>' containment reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<Item> getItem();

}
