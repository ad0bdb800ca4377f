package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tree content given by the *.tree definitions of this bundle. */
public class TreeContentTest {

    private TreeFixture fixture;

    @AfterEach
    public void dispose() {
        fixture.dispose();
    }

    /** Categories give the classes and data types; the empty ones (Enums, Subpackages) are left out. */
    @Test
    public void showsPackageCategoriesAndClassifiers() {
        fixture = new TreeFixture("shop.ecore");
        assertEquals("Package shop[Classes[Customer, Order], Data types[Money]]", fixture.shown());
    }

    /** EnumsProvider's children replace the content query and are reordered; EnumProvider hides HiddenDetail. */
    @Test
    public void javaItemProviderGivesOrdersAndHidesChildren() {
        fixture = new TreeFixture("zoo.ecore");
        assertTrue(fixture.shown().contains("Enums[enum Habitat, enum Diet]"), fixture.shown());
    }

    /** The attribute shows through the item nested in the EClass item, not through the root EAttribute item. */
    @Test
    public void nestedItemRedefinesMatchingChildren() {
        fixture = new TreeFixture("zoo.ecore");
        assertTrue(fixture.shown().contains("Animal[attribute name : EString, "), fixture.shown());
    }

    /** unknown.tree extends no business class: a warning, and the tree shows as before. */
    @Test
    public void unknownExtendsIsLoggedAndIgnored() {
        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            fixture = new TreeFixture("shop.ecore");
        } finally {
            Platform.removeLogListener(listener);
        }
        assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.WARNING
                && status.getMessage().contains("org.eclipse.emf.ecore.ENothing")), logged.toString());
        assertEquals("Package shop[Classes[Customer, Order], Data types[Money]]", fixture.shown());
    }
}
