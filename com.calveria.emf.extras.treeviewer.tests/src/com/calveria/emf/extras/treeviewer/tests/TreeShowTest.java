/*
 * Checks how model objects are found and selected in the zoo.ecore tree: show selects targets and
 * expands their ancestors, parent-context suppliers give extra tree paths, and TreePathHolder
 * answers prefix queries. Each test starts from the root node's provider and the Animal class with
 * its name attribute.
 */
package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.emf.extras.treeviewer.ContextItemProvider;
import com.calveria.emf.extras.treeviewer.internal.TreePathHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Showing model objects in the tree. */
public class TreeShowTest {

    private TreeFixture fixture;
    private ContextItemProvider root;
    private EClass animal;
    private EStructuralFeature name;

    @BeforeEach
    public void show() {
        fixture = new TreeFixture("zoo.ecore");
        // The first top item's data is the provider the show calls start from.
        root = (ContextItemProvider) fixture.viewer.getTree().getItem(0).getData();
        animal = (EClass) fixture.model.getEClassifier("Animal");
        name = animal.getEStructuralFeature("name");
    }

    @AfterEach
    public void dispose() {
        fixture.dispose();
    }

    private String selected() {
        TreeItem[] selection = fixture.viewer.getTree().getSelection();
        // One selected item gives its label; none or several give the array's text, so a failing
        // assertion shows what was selected.
        return selection.length == 1 ? selection[0].getText() : Arrays.toString(selection);
    }

    private static TreePath path(Object... segments) {
        return new TreePath(segments);
    }

    @Test
    public void deepTargetIsSelectedWithItsAncestorsExpanded() {
        // With the flag off the target itself is selected, and every item above it must be
        // expanded.
        fixture.treeFactory.show(fixture.viewer, root, Collections.<EObject>singletonList(name), false);
        assertEquals("attribute name : EString", selected());
        for (TreeItem item = fixture.viewer.getTree().getSelection()[0].getParentItem(); item != null; item = item.getParentItem()) {
            assertTrue(item.getExpanded(), item.getText());
        }
    }

    @Test
    public void parentContextSupplierGivesThePaths() {
        EObject keeper = fixture.model.getEClassifier("Keeper");
        fixture.treeFactory.registerParentContextSupplier(EcorePackage.Literals.EATTRIBUTE,
                object -> Arrays.asList(path(keeper, animal, object), path(keeper)));
        assertEquals(Arrays.asList(path(fixture.model, keeper, animal, name), path(fixture.model, keeper)),
                fixture.treeFactory.getTreePaths((EObject) name));
    }

    @Test
    public void containersOnlyKeepsTheShorterPath() {
        List<EObject> targets = Arrays.<EObject>asList(animal, name);
        fixture.treeFactory.show(fixture.viewer, root, targets, false);
        assertEquals("attribute name : EString", selected());
        // With the flag on, name is dropped because Animal, also a target, lies on its path, so
        // Animal is selected.
        fixture.treeFactory.show(fixture.viewer, root, targets, true);
        assertEquals("Animal", selected());
    }

    @Test
    public void treePathHolderMatchesStoredPrefixesOnly() {
        TreePathHolder holder = new TreePathHolder();
        holder.add(path("a", "b"));
        holder.add(path("a", "c", "d"));
        // A stored path that is a proper prefix matches, as a,b does for a,b,x; a query shorter
        // than a stored path, like a,c against a,c,d, does not, nor do paths sharing only their
        // first segment.
        assertTrue(holder.hasShorterMatch(path("a", "b", "x")));
        assertTrue(holder.hasShorterMatch(path("a", "c", "d", "x")));
        assertFalse(holder.hasShorterMatch(path("a", "c")));
        assertFalse(holder.hasShorterMatch(path("a", "e")));
        assertFalse(holder.hasShorterMatch(path("z")));
        // toTreePaths gives back exactly the stored paths, compared as sets so their order is not
        // checked.
        assertEquals(new HashSet<TreePath>(Arrays.asList(path("a", "b"), path("a", "c", "d"))), new HashSet<TreePath>(holder.toTreePaths()));
    }
}
