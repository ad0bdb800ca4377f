package com.calveria.treeviewer.tree.impl;

import com.calveria.treeviewer.tree.Binding;
import com.calveria.treeviewer.tree.Item;
import com.calveria.treeviewer.tree.Tree;
import com.calveria.treeviewer.tree.TreeFactory;
import com.calveria.treeviewer.tree.TreePackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 *
 * @generated
 */
public class TreePackageImpl extends EPackageImpl implements TreePackage {
	/** @generated */
	private EClass treeEClass = null;

	/** @generated */
	private EClass itemEClass = null;

	/** @generated */
	private EClass bindingEClass = null;

	/** @generated */
	private TreePackageImpl() {
		super(eNS_URI, TreeFactory.eINSTANCE);
	}

	/** @generated */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static TreePackage init() {
		if (isInited) return (TreePackage)EPackage.Registry.INSTANCE.getEPackage(TreePackage.eNS_URI);

		Object registeredTreePackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		TreePackageImpl theTreePackage = registeredTreePackage instanceof TreePackageImpl ? (TreePackageImpl)registeredTreePackage : new TreePackageImpl();

		isInited = true;

		theTreePackage.createPackageContents();
		theTreePackage.initializePackageContents();
		theTreePackage.freeze();

		EPackage.Registry.INSTANCE.put(TreePackage.eNS_URI, theTreePackage);
		return theTreePackage;
	}

	/** @generated */
	public EClass getTree() {
		return treeEClass;
	}

	/** @generated */
	public EReference getTree_Item() {
		return (EReference)treeEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getItem() {
		return itemEClass;
	}

	/** @generated */
	public EAttribute getItem_Extends() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getItem_Content() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EAttribute getItem_Label() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EAttribute getItem_LabelArguments() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(3);
	}

	/** @generated */
	public EAttribute getItem_Icon() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(4);
	}

	/** @generated */
	public EAttribute getItem_Class() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(5);
	}

	/** @generated */
	public EReference getItem_Item() {
		return (EReference)itemEClass.getEStructuralFeatures().get(6);
	}

	/** @generated */
	public EClass getBinding() {
		return bindingEClass;
	}

	/** @generated */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		treeEClass = createEClass(TREE);
		createEReference(treeEClass, TREE__ITEM);

		itemEClass = createEClass(ITEM);
		createEAttribute(itemEClass, ITEM__EXTENDS);
		createEAttribute(itemEClass, ITEM__CONTENT);
		createEAttribute(itemEClass, ITEM__LABEL);
		createEAttribute(itemEClass, ITEM__LABEL_ARGUMENTS);
		createEAttribute(itemEClass, ITEM__ICON);
		createEAttribute(itemEClass, ITEM__CLASS);
		createEReference(itemEClass, ITEM__ITEM);

		bindingEClass = createEClass(BINDING);
	}

	/** @generated */
	private boolean isInitialized = false;

	/**
	 * Completes the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		initEClass(treeEClass, Tree.class, "Tree", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTree_Item(), this.getItem(), null, "item", null, 0, -1, Tree.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(itemEClass, Item.class, "Item", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getItem_Extends(), ecorePackage.getEString(), "extends", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_Content(), ecorePackage.getEString(), "content", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_Label(), ecorePackage.getEString(), "label", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_LabelArguments(), ecorePackage.getEString(), "labelArguments", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_Icon(), ecorePackage.getEString(), "icon", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_Class(), ecorePackage.getEString(), "class", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_Item(), this.getItem(), null, "item", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(bindingEClass, Binding.class, "Binding", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

}
