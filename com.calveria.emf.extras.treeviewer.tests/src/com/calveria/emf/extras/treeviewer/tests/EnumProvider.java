/*
 * Gives an enum node its own label, icon key and command, hides enums whose name starts with
 * "Hidden", and allows renaming in place by writing the name on the enum behind the node's context
 * item provider.
 */
package com.calveria.emf.extras.treeviewer.tests;

import com.calveria.emf.extras.treeviewer.DefaultItemProvider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

/** An enum node: its own text, image and commands, renamed in place (not to ""); enums named Hidden... are not shown. */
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

    @Override
    public Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass, CommandParameter commandParameter) {
        return new IdentityCommand("enum command");
    }

    @Override
    public boolean isEditable(Object object) {
        return true;
    }

    @Override
    public String getUpdateableText(Object object) {
        // Reads the name from the context item's value, not from the argument, so editing starts
        // from the bare name, e.g. "Diet" rather than "enum Diet".
        return ((EEnum) contextItemProvider.getValue()).getName();
    }

    @Override
    public void setText(Object object, String text) {
        ((EEnum) contextItemProvider.getValue()).setName(text);
        // The name is already set when this throws; the editing tests check that the enum still
        // has its old name afterwards and that an error is logged.
        if (text.isEmpty()) {
            throw new IllegalArgumentException("An enum needs a name");
        }
    }
}
