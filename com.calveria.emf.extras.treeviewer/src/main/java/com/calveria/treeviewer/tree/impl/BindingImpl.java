package com.calveria.treeviewer.tree.impl;

import com.calveria.treeviewer.tree.Binding;
import com.calveria.treeviewer.tree.TreePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Binding</b></em>'.
 *
 * @generated
 */
public class BindingImpl extends MinimalEObjectImpl.Container implements Binding {
	/** @generated */
	protected BindingImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return TreePackage.Literals.BINDING;
	}

	/** @generated */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

}
