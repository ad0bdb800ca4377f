package com.calveria.treeviewer.tree;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Item</b></em>':
 * how the objects of a business model class show in the tree.
 *
 * @model
 * @generated
 */
public interface Item extends EObject {
	/**
	 * Returns the value of the '<em><b>Extends</b></em>' attribute:
	 * the fully qualified name of the business model interface this item shows.
	 * @model
	 * @generated
	 */
	String getExtends();

	/**
	 * Returns the value of the '<em><b>Content</b></em>' attribute:
	 * the OCL query that gives the children.
	 * @model
	 * @generated
	 */
	String getContent();

	/**
	 * Returns the value of the '<em><b>Label</b></em>' attribute:
	 * a <code>MessageFormat</code> pattern.
	 * @model
	 * @generated
	 */
	String getLabel();

	/**
	 * Returns the value of the '<em><b>Label Arguments</b></em>' attribute:
	 * comma-separated OCL queries giving the label's arguments.
	 * @model
	 * @generated
	 */
	String getLabelArguments();

	/**
	 * Returns the value of the '<em><b>Icon</b></em>' attribute:
	 * a key of the target resource locator.
	 * @model
	 * @generated
	 */
	String getIcon();

	/**
	 * Sets the value of the '{@link com.calveria.treeviewer.tree.Item#getIcon <em>Icon</em>}' attribute.
	 * @generated
	 */
	void setIcon(String value);

	/**
	 * Returns the value of the '<em><b>Class</b></em>' attribute:
	 * the fully qualified name of the Java item provider.
	 * @model
	 * @generated
	 */
	String getClass_();

	/**
	 * Returns the value of the '<em><b>Item</b></em>' containment reference list:
	 * categories and redefinitions.
	 * @model containment="true"
	 * @generated
	 */
	EList<Item> getItem();

}
