package com.calveria.treeviewer.tree;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 *
 * @see com.calveria.treeviewer.tree.TreePackage
 * @generated
 */
public interface TreeFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	TreeFactory eINSTANCE = com.calveria.treeviewer.tree.impl.TreeFactoryImpl.init();

	/** @generated */
	Tree createTree();

	/** @generated */
	Item createItem();

	/** @generated */
	Binding createBinding();

}
