package com.calveria.treeviewer.tree.impl;

import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.Tree;
import com.calveria.treeviewer.tree.TreePackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Tree</b></em>' (reflective feature delegation).
 *
 * @generated
 */
public class TreeImpl extends MinimalEObjectImpl.Container implements Tree {
	/** @generated */
	protected TreeImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return TreePackage.Literals.TREE;
	}

	/** @generated */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	public EList<Item> getItem() {
		return (EList<Item>)eGet(TreePackage.Literals.TREE__ITEM, true);
	}

}
