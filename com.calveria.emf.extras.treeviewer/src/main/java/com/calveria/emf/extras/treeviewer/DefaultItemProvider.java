package com.calveria.emf.extras.treeviewer;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.action.IAction;

/**
 * The base of the Java item providers of a target editor: every answer is neutral,
 * so the tree definition's own rules apply until a subclass overrides it.
 */
public class DefaultItemProvider implements ItemProvider {

    /** The node this provider serves. */
    protected ContextItemProvider contextItemProvider;

    public void setContextItemProvider(ContextItemProvider contextItemProvider) {
        this.contextItemProvider = contextItemProvider;
    }

    public List<?> getChildren(Object object) {
        return null;
    }

    public List<Object> getPostProcessedChildren(Object object, List<Object> children) {
        return children;
    }

    public String getText(Object object) {
        return null;
    }

    public Object getImage(Object object) {
        return null;
    }

    public Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass, CommandParameter commandParameter) {
        return null;
    }

    public List<IAction> getActions(Object object) {
        return Collections.emptyList();
    }

    public void setText(Object object, String text) {
    }

    public boolean isEditable(Object object) {
        return false;
    }

    public String getUpdateableText(Object object) {
        return null;
    }

    /** Tells whether the node of the object is shown. */
    public boolean isVisible(Object object) {
        return true;
    }
}
