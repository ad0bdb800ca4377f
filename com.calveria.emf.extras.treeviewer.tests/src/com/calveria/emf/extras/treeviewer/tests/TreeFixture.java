/*
 * Builds a workbench-hosted tree for one model file: the file is copied from this bundle into a
 * workspace project, loaded into a transactional editing domain, and shown through the tree
 * editor's adapter factory with decorated labels. Tests then read the tree as text, wait for
 * asynchronous updates, or look nodes up by label; dispose must be called after each test.
 */
package com.calveria.emf.extras.treeviewer.tests;

import com.calveria.emf.extras.treeviewer.TreeAwareComposedAdapterFactory;
import com.calveria.emf.extras.treeviewer.TreeEditorItemProviderAdapterFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.provider.EcoreEditPlugin;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** A business model shown in a TreeViewer, wired as the README's example wires it; this bundle is the target editor. */
public class TreeFixture {

    /**
     * The bundle holding the data files and the tree definitions the factory is pointed at.
     */
    public final Bundle bundle = FrameworkUtil.getBundle(TreeFixture.class);
    public final TransactionalEditingDomain domain = WorkspaceEditingDomainFactory.INSTANCE.createEditingDomain();
    public final TreeEditorItemProviderAdapterFactory treeFactory = new TreeEditorItemProviderAdapterFactory();
    public final TreeAwareComposedAdapterFactory adapterFactory;
    public final Shell shell = new Shell();
    public final TreeViewer viewer = new TreeViewer(shell);
    public final IFile file;
    public final EPackage model;

    /** Copies data/NAME into the workspace project "models" (its markers stay), loads it into the domain's resource set and shows it. */
    public TreeFixture(String name) {
        file = ResourcesPlugin.getWorkspace().getRoot().getProject("models").getFile(name);
        try {
            // The project is created once and reused, so later fixtures find it and only open it.
            if (!file.getProject().exists()) {
                file.getProject().create(null);
            }
            file.getProject().open(null);
            // An existing file is overwritten rather than recreated, which keeps markers set on it
            // earlier; force true accepts a file out of sync with the disk.
            if (file.exists()) {
                file.setContents(bundle.getEntry("data/" + name).openStream(), true, false, null);
            } else {
                file.create(bundle.getEntry("data/" + name).openStream(), true, null);
            }
        } catch (Exception e) {
            // Resource and I/O failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // Loads through a platform resource URI, so the resource is the workspace file and object
        // URIs match the URIs markers carry; the first root object is taken to be the package.
        model = (EPackage) domain.getResourceSet().getResource(
                URI.createPlatformResourceURI(file.getFullPath().toString(), true), true).getContents().get(0);
        treeFactory.setTargetEditorBundle(bundle);
        treeFactory.setTargetResourceLocator(EcoreEditPlugin.INSTANCE);
        // The tree factory gets its own resource set, separate from the domain's.
        treeFactory.setResourceSet(new ResourceSetImpl());
        adapterFactory = new TreeAwareComposedAdapterFactory(treeFactory);
        adapterFactory.setViewer(viewer);
        viewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory));
        viewer.setLabelProvider(new DecoratingLabelProvider(new AdapterFactoryLabelProvider(adapterFactory),
                PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
        // Setting the input last means every provider is in place when the first items are built.
        viewer.setInput(domain.getResourceSet());
    }

    /** The shown tree as text: label[child, child]. */
    public String shown() {
        // Items are created lazily; expanding all first makes every node exist before the text is
        // read.
        viewer.expandAll();
        return shown(viewer.getTree().getItems());
    }

    /** The shown tree once it contains the text, or after 5 s: the viewer refreshes and decorates asynchronously. */
    public String shownWhen(String text) throws InterruptedException {
        // Pumps the display's event queue, sleeping 10 ms whenever it is empty, until the text
        // appears or 5000 ms pass; the result is returned either way, so callers still check it.
        for (long end = System.currentTimeMillis() + 5000; !shown().contains(text) && System.currentTimeMillis() < end;) {
            if (!shell.getDisplay().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return shown();
    }

    /** The shown node with that label. */
    public TreeItem find(String label) {
        viewer.expandAll();
        return find(viewer.getTree().getItems(), label);
    }

    private static TreeItem find(TreeItem[] items, String label) {
        for (TreeItem item : items) {
            // Depth-first with a parent before its children: the first item with exactly that
            // label wins, and null means no shown item has it.
            TreeItem found = label.equals(item.getText()) ? item : find(item.getItems(), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String shown(TreeItem[] items) {
        StringBuilder text = new StringBuilder();
        for (TreeItem item : items) {
            // Example: items A with children B and C, then D, give "A[B, C], D".
            text.append(text.length() == 0 ? "" : ", ").append(item.getText());
            if (item.getItemCount() > 0) {
                text.append('[').append(shown(item.getItems())).append(']');
            }
        }
        return text.toString();
    }

    public void dispose() {
        // The shell goes first, disposing the viewer and its tree, then the adapter factory and
        // finally the domain.
        shell.dispose();
        adapterFactory.dispose();
        domain.dispose();
    }
}
