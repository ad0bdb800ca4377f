/*
 * Checks that problem markers on the workspace copy of the model put error or warning overlays on
 * the matching tree nodes. Each test opens a fresh fixture on zoo.ecore, creates markers whose URI
 * attribute names a model object, and reads the overlay by calling the decorator directly with a
 * capturing decoration. Markers belong to the file, not to the fixture, so teardown deletes them
 * before disposing.
 */
package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.emf.extras.treeviewer.TreeEditorPlugin;
import com.calveria.emf.extras.treeviewer.decoration.Decorator;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Problem markers of the model's workspace file decorate the nodes of their objects. */
public class TreeDecorationTest {

    private TreeFixture fixture;

    @BeforeEach
    public void show() {
        fixture = new TreeFixture("zoo.ecore");
    }

    @AfterEach
    public void dispose() throws CoreException {
        // The fixture writes the model over the same workspace file and keeps its markers, so
        // without this deletion markers would carry into the next test.
        fixture.file.deleteMarkers(null, true, IResource.DEPTH_ZERO);
        fixture.dispose();
    }

    private IMarker mark(String classifier, int severity) throws CoreException {
        // Looks the classifier up by name in the loaded package and marks its EMF URI, the model's
        // URI with a fragment naming that classifier.
        return mark(EcoreUtil.getURI(fixture.model.getEClassifier(classifier)), severity);
    }

    private IMarker mark(URI uri, int severity) throws CoreException {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // EValidator.URI_ATTRIBUTE and EValidator.MARKER are the attribute and marker type that
        // EMF problem markers use to point at a model object.
        attributes.put(EValidator.URI_ATTRIBUTE, uri.toString());
        attributes.put(IMarker.SEVERITY, severity);
        return fixture.file.createMarker(EValidator.MARKER, attributes);
    }

    private static ImageDescriptor icon(String key) {
        // The plugin's image for a key is a URL here; it is wrapped in a descriptor so it can be
        // compared with the decorator's overlay by equality.
        return ImageDescriptor.createFromURL((URL) TreeEditorPlugin.getPlugin().getImage(key));
    }

    /** The overlay that the decorator adds to the node with that label, as the decorator manager would receive it. */
    private ImageDescriptor overlay(String label) {
        // Starting from the missing-image descriptor rather than null means assertNull only passes
        // when the decorator itself hands over a null overlay; the one-element array lets the
        // anonymous class write the result back.
        ImageDescriptor[] overlay = { ImageDescriptor.getMissingImageDescriptor() };
        new Decorator().decorate(fixture.find(label).getData(), new IDecoration() {
            public void addOverlay(ImageDescriptor image) {
                overlay[0] = image;
            }

            public void addOverlay(ImageDescriptor image, int quadrant) {
                overlay[0] = image;
            }

            public void addPrefix(String prefix) {
            }

            public void addSuffix(String suffix) {
            }

            public void setForegroundColor(Color color) {
            }

            public void setBackgroundColor(Color color) {
            }

            public void setFont(Font font) {
            }

            public IDecorationContext getDecorationContext() {
                return DecorationContext.DEFAULT_CONTEXT;
            }
        });
        return overlay[0];
    }

    @Test
    public void markersGiveOverlaysAndCategoriesTheWorstOfTheirChildren() throws CoreException {
        // Classes is the category of both marked classes: the error on Animal outranks the warning
        // on Keeper, while the unmarked Weight gets a null overlay.
        mark("Animal", IMarker.SEVERITY_ERROR);
        mark("Keeper", IMarker.SEVERITY_WARNING);
        assertEquals(icon("decorators/error"), overlay("Animal"));
        assertEquals(icon("decorators/warning"), overlay("Keeper"));
        assertEquals(icon("decorators/error"), overlay("Classes"));
        assertNull(overlay("Weight"));
    }

    @Test
    public void deletedMarkerClearsTheOverlay() throws CoreException {
        IMarker error = mark("Animal", IMarker.SEVERITY_ERROR);
        mark("Keeper", IMarker.SEVERITY_WARNING);
        // Deleting the error clears Animal's overlay and drops Classes back to its worst remaining
        // child, Keeper's warning.
        error.delete();
        assertNull(overlay("Animal"));
        assertEquals(icon("decorators/warning"), overlay("Classes"));
    }

    @Test
    public void removingOneOfManyMarkersKeepsTheOthersPaths() throws CoreException {
        // Over 1000 cached paths: removals go through the trie of paths
        ResourcesPlugin.getWorkspace().run(monitor -> {
            // The workspace run batches these 1000 marker creations into one resource change.
            for (int i = 0; i < 1000; i++) {
                mark("Weight", IMarker.SEVERITY_ERROR);
            }
        }, null);
        // Habitat is deleted in the editor and not saved: its cached path goes stale
        EClassifier habitat = fixture.model.getEClassifier("Habitat");
        mark("Habitat", IMarker.SEVERITY_ERROR);
        // Removes Habitat through the command stack without saving, so its marker still names an
        // object no longer in the package.
        fixture.domain.getCommandStack().execute(RemoveCommand.create(fixture.domain, fixture.model, EcorePackage.Literals.EPACKAGE__ECLASSIFIERS, habitat));
        IMarker animal = mark("Animal", IMarker.SEVERITY_ERROR);
        IMarker name = mark(EcoreUtil.getURI(((EClass) fixture.model.getEClassifier("Animal")).getEStructuralFeature("name")), IMarker.SEVERITY_ERROR);
        // After Animal's marker goes, its attribute keeps its own error; once that one goes too,
        // Animal has no overlay left.
        animal.delete();
        assertEquals(icon("decorators/error"), overlay("attribute name : EString"));
        name.delete();
        assertNull(overlay("Animal"));
    }

    @Test
    public void rebuildingAnOutOfDateCacheKeepsTheOtherViewerTracking() throws CoreException {
        // A second viewer is open on the same file while the out-of-date cache is rebuilt; after
        // it is disposed, the first viewer must still pick up the new warning on Keeper.
        TreeFixture other = new TreeFixture("zoo.ecore");
        // No object of the model has this URI: the marker's removal finds the cache out of date
        mark(EcoreUtil.getURI(fixture.model).appendFragment("//Gone"), IMarker.SEVERITY_ERROR).delete();
        other.dispose();
        mark("Keeper", IMarker.SEVERITY_WARNING);
        assertEquals(icon("decorators/warning"), overlay("Keeper"));
    }

    @Test
    public void markerOnTheFileBeforeTheTreeOpensIsPickedUp() throws CoreException {
        mark("Animal", IMarker.SEVERITY_ERROR);
        // The marker is made before the new fixture exists; the file is rewritten with its markers
        // kept, so the reopened tree must read markers already present.
        fixture.dispose();
        fixture = new TreeFixture("zoo.ecore");
        assertEquals(icon("decorators/error"), overlay("Animal"));
    }

    @Test
    public void decoratorIsRegistered() {
        // The decorator must be enabled under this id in the workbench decorator manager, whose
        // label decorator the fixture's label provider uses.
        assertTrue(PlatformUI.getWorkbench().getDecoratorManager().getEnabled("com.calveria.emf.extras.treeviewer.decorator1"));
    }
}
