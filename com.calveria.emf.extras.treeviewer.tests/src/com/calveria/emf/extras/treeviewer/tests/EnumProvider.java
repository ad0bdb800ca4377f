package com.calveria.emf.extras.treeviewer.tests;

import com.calveria.emf.extras.treeviewer.DefaultItemProvider;

import org.eclipse.emf.ecore.EEnum;

/** An enum node: its own text and image; enums named Hidden... are not shown. */
public class EnumProvider extends DefaultItemProvider {

    @Override
    public String getText(Object object) {
        return "enum " + ((EEnum) object).getName();
    }

    @Override
    public Object getImage(Object object) {
        return "full/obj16/EEnum";
    }

    @Override
    public boolean isVisible(Object object) {
        return !((EEnum) object).getName().startsWith("Hidden");
    }
}
