/*
 * Lists a package's enums as the children of a category, then sorts them by name from last to
 * first; its icon key resolves to no image.
 */
package com.calveria.emf.extras.treeviewer.tests;

import com.calveria.emf.extras.treeviewer.DefaultItemProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;

/** The "Enums" category: the package's enums, by name from last to first; an image key that resolves nowhere. */
public class EnumsProvider extends DefaultItemProvider {

    @Override
    public List<?> getChildren(Object object) {
        List<Object> enums = new ArrayList<Object>();
        // Keeps the classifiers' own order and skips classes and data types, so a package without
        // enums gives an empty list.
        for (EClassifier classifier : ((EPackage) object).getEClassifiers()) {
            if (classifier instanceof EEnum) {
                enums.add(classifier);
            }
        }
        return enums;
    }

    @Override
    public List<Object> getPostProcessedChildren(Object object, List<Object> children) {
        // Sorts the given list in place by String order, reversed: Diet, Habitat, HiddenDetail
        // become HiddenDetail, Habitat, Diet.
        children.sort(Comparator.comparing((Object child) -> ((ENamedElement) child).getName()).reversed());
        return children;
    }

    @Override
    public Object getImage(Object object) {
        return "full/obj16/Nowhere";
    }
}
