package com.calveria.treeviewer.tree.impl;

import com.calveria.treeviewer.tree.Binding;
import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.Tree;
import com.calveria.treeviewer.tree.TreeFactory;
import com.calveria.treeviewer.tree.TreePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 *
 * @generated
 */
public class TreeFactoryImpl extends EFactoryImpl implements TreeFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static TreeFactory init() {
		try {
			TreeFactory theTreeFactory = (TreeFactory)EPackage.Registry.INSTANCE.getEFactory(TreePackage.eNS_URI);
			if (theTreeFactory != null) {
				return theTreeFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new TreeFactoryImpl();
	}

	/** @generated */
	public TreeFactoryImpl() {
		super();
	}

	/** @generated */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case TreePackage.TREE: return createTree();
			case TreePackage.ITEM: return createItem();
			case TreePackage.BINDING: return createBinding();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	public Tree createTree() {
		return new TreeImpl();
	}

	/** @generated */
	public Item createItem() {
		return new ItemImpl();
	}

	/** @generated */
	public Binding createBinding() {
		return new BindingImpl();
	}

}
