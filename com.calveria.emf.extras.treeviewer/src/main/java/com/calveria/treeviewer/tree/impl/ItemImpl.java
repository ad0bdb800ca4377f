package com.calveria.treeviewer.tree.impl;

import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.TreePackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Item</b></em>' (reflective feature delegation).
 *
 * @generated
 */
public class ItemImpl extends MinimalEObjectImpl.Container implements Item {
	/** @generated */
	protected ItemImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return TreePackage.Literals.ITEM;
	}

	/** @generated */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/** @generated */
	public String getExtends() {
		return (String)eGet(TreePackage.Literals.ITEM__EXTENDS, true);
	}

	/** @generated */
	public String getContent() {
		return (String)eGet(TreePackage.Literals.ITEM__CONTENT, true);
	}

	/** @generated */
	public String getLabel() {
		return (String)eGet(TreePackage.Literals.ITEM__LABEL, true);
	}

	/** @generated */
	public String getLabelArguments() {
		return (String)eGet(TreePackage.Literals.ITEM__LABEL_ARGUMENTS, true);
	}

	/** @generated */
	public String getIcon() {
		return (String)eGet(TreePackage.Literals.ITEM__ICON, true);
	}

	/** @generated */
	public void setIcon(String newIcon) {
		eSet(TreePackage.Literals.ITEM__ICON, newIcon);
	}

	/** @generated */
	public String getClass_() {
		return (String)eGet(TreePackage.Literals.ITEM__CLASS, true);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	public EList<Item> getItem() {
		return (EList<Item>)eGet(TreePackage.Literals.ITEM__ITEM, true);
	}

}
