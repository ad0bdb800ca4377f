/*
 * Checks node labels and icons in the zoo.ecore tree: filled-in label arguments, the editing
 * domain's labels as fallback, icons from a Java item provider, and icon keys resolved through the
 * Ecore edit plugin.
 */
package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.provider.EcoreEditPlugin;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.AdapterFactoryItemDelegator;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Labels and icons of the nodes. */
public class TreeLabelTest {

    private TreeFixture fixture;

    @BeforeEach
    public void show() {
        fixture = new TreeFixture("zoo.ecore");
    }

    @AfterEach
    public void dispose() {
        fixture.dispose();
    }

    private static Image icon(String key) {
        // The extended image registry hands back one cached Image per descriptor, so icons can be
        // compared with assertSame.
        return ExtendedImageRegistry.INSTANCE.getImage(EcoreEditPlugin.INSTANCE.getImage(key));
    }

    @Test
    public void labelFormatsItsArguments() {
        // Both labels exist only once their format arguments, such as the attribute's name and
        // type, are filled in.
        assertNotNull(fixture.find("attribute name : EString"));
        assertNotNull(fixture.find("Package zoo"));
    }

    /** The EReference item has no label: the domain's Ecore item providers give it. */
    @Test
    public void labelFallsBackToTheEditingDomainLabelProvider() {
        EClass animal = (EClass) fixture.model.getEClassifier("Animal");
        // Casts the transactional domain to its adapter-factory form to get the Ecore item
        // providers' own text for the keeper reference.
        String expected = new AdapterFactoryItemDelegator(((AdapterFactoryEditingDomain) fixture.domain).getAdapterFactory())
                .getText(animal.getEStructuralFeature("keeper"));
        // The regular expression cuts the shown tree down to the Animal[...] segment, which ends
        // at the first closing bracket.
        assertEquals("Animal[attribute name : EString, " + expected + "]",
                fixture.shown().replaceAll(".*(Animal\\[[^\\]]*\\]).*", "$1"));
    }

    @Test
    public void javaItemProviderTextAndImageWin() {
        // EnumProvider's key full/obj16/EEnum must give the node's icon.
        assertSame(icon("full/obj16/EEnum"), fixture.find("enum Diet").getImage());
    }

    @Test
    public void iconsResolveThroughTheTargetResourceLocator() {
        assertSame(icon("full/obj16/EClass"), fixture.find("Animal").getImage());
        // full/obj16/transparent: the icon of the value's interface
        assertSame(icon("full/obj16/EDataType"), fixture.find("Weight").getImage());
        // a key that resolves nowhere: the default image
        Image missing = ImageDescriptor.getMissingImageDescriptor().createImage();
        // The missing image is a new instance, so its pixel data is compared instead of its
        // identity, and it is disposed afterwards.
        assertArrayEquals(missing.getImageData().data, fixture.find("Enums").getImage().getImageData().data);
        missing.dispose();
    }
}
