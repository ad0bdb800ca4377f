package com.calveria.treeviewer.tree;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the tree definition model.
 *
 * @see com.calveria.treeviewer.tree.TreeFactory
 * @model kind="package"
 * @generated
 */
public interface TreePackage extends EPackage {
	/** @generated */
	String eNAME = "tree";

	/** @generated */
	String eNS_URI = "http://www.calveria.com/treeviewer/tree";

	/** @generated */
	String eNS_PREFIX = "tree";

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	TreePackage eINSTANCE = com.calveria.treeviewer.tree.impl.TreePackageImpl.init();

	/** @generated */
	int TREE = 0;

	/** @generated */
	int TREE__ITEM = 0;

	/** @generated */
	int ITEM = 1;

	/** @generated */
	int ITEM__EXTENDS = 0;

	/** @generated */
	int ITEM__CONTENT = 1;

	/** @generated */
	int ITEM__LABEL = 2;

	/** @generated */
	int ITEM__LABEL_ARGUMENTS = 3;

	/** @generated */
	int ITEM__ICON = 4;

	/** @generated */
	int ITEM__CLASS = 5;

	/** @generated */
	int ITEM__ITEM = 6;

	/** @generated */
	int BINDING = 2;

	/** @generated */
	EClass getTree();

	/** @generated */
	EReference getTree_Item();

	/** @generated */
	EClass getItem();

	/** @generated */
	EAttribute getItem_Extends();

	/** @generated */
	EAttribute getItem_Content();

	/** @generated */
	EAttribute getItem_Label();

	/** @generated */
	EAttribute getItem_LabelArguments();

	/** @generated */
	EAttribute getItem_Icon();

	/** @generated */
	EAttribute getItem_Class();

	/** @generated */
	EReference getItem_Item();

	/** @generated */
	EClass getBinding();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass TREE = eINSTANCE.getTree();

		/** @generated */
		EReference TREE__ITEM = eINSTANCE.getTree_Item();

		/** @generated */
		EClass ITEM = eINSTANCE.getItem();

		/** @generated */
		EAttribute ITEM__EXTENDS = eINSTANCE.getItem_Extends();

		/** @generated */
		EAttribute ITEM__CONTENT = eINSTANCE.getItem_Content();

		/** @generated */
		EAttribute ITEM__LABEL = eINSTANCE.getItem_Label();

		/** @generated */
		EAttribute ITEM__LABEL_ARGUMENTS = eINSTANCE.getItem_LabelArguments();

		/** @generated */
		EAttribute ITEM__ICON = eINSTANCE.getItem_Icon();

		/** @generated */
		EAttribute ITEM__CLASS = eINSTANCE.getItem_Class();

		/** @generated */
		EReference ITEM__ITEM = eINSTANCE.getItem_Item();

		/** @generated */
		EClass BINDING = eINSTANCE.getBinding();

	}

}
