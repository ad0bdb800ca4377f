/*
 * Supplies a tree category with one "Add" action whose delegate stores, in two static fields, the
 * first selected element and the action it ran, so a test can read them back after running the
 * action.
 */
package com.calveria.emf.extras.treeviewer.tests;

import com.calveria.emf.extras.treeviewer.DefaultDelegatingAction;
import com.calveria.emf.extras.treeviewer.DefaultItemProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;

/** The "Abstract" category: an "Add" action whose delegate records what it was given. */
public class ActionProvider extends DefaultItemProvider {

    public static Object selected;
    public static IAction ran;

    /**
     * One delegate is shared by every action this provider returns, so the fields hold whatever
     * the last run left; selectionChanged casts to a structured selection.
     */
    private static final IActionDelegate DELEGATE = new IActionDelegate() {
        public void run(IAction action) {
            ran = action;
        }

        public void selectionChanged(IAction action, ISelection selection) {
            selected = ((IStructuredSelection) selection).getFirstElement();
        }
    };

    @Override
    public List<IAction> getActions(Object object) {
        return Collections.<IAction>singletonList(new DefaultDelegatingAction("Add", null, DELEGATE));
    }
}
