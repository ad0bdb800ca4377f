package com.calveria.emf.extras.treeviewer;

import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.action.IAction;

/**
 * A Java item provider of a target editor, named by the <code>class</code> of a tree item.
 * A <code>null</code> answer leaves the tree definition's own rules in force.
 */
public interface ItemProvider {

    /** Sets the node this provider serves. */
    void setContextItemProvider(ContextItemProvider contextItemProvider);

    /** Returns the children of the object, or <code>null</code> to use the item's <code>content</code>. */
    List<?> getChildren(Object object);

    /** Returns the children to show, from the children found for the object. */
    List<Object> getPostProcessedChildren(Object object, List<Object> children);

    /** Returns the label of the object, or <code>null</code> to use the item's <code>label</code>. */
    String getText(Object object);

    /** Returns the image of the object (an image or a resource locator key), or <code>null</code>. */
    Object getImage(Object object);

    /** Returns the command for the object, or <code>null</code> to use the default one. */
    Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass, CommandParameter commandParameter);

    /** Returns the actions offered for the object. */
    List<IAction> getActions(Object object);

    /** Renames the object; runs inside a write transaction. */
    void setText(Object object, String text);

    /** Tells whether the object can be renamed in place. */
    boolean isEditable(Object object);

    /** Returns the text to edit when renaming the object in place. */
    String getUpdateableText(Object object);
}
