/*
 * Drives the zoo.ecore tree through its nodes: commands created on a node must change the business
 * objects, the tree must follow model changes, in-place renames must run as undoable operations,
 * and category actions must come back with their menu paths. Nodes are found by label in the
 * expanded tree and serve both as owner and as object of their commands.
 */
package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.emf.extras.treeviewer.ContextItemProvider;
import com.calveria.emf.extras.treeviewer.ContextItemProvider.RelocatedAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.workspace.ResourceUndoContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Commands, model changes, rename in place and actions through the tree. */
public class TreeEditingTest {

    private TreeFixture fixture;

    @BeforeEach
    public void show() {
        fixture = new TreeFixture("zoo.ecore");
    }

    @AfterEach
    public void dispose() {
        fixture.dispose();
    }

    private ContextItemProvider node(String label) {
        // The data of each tree item is taken to be a ContextItemProvider whose value is the
        // business object; the cast fails for any other data.
        return (ContextItemProvider) fixture.find(label).getData();
    }

    private Command command(ContextItemProvider owner, Class<? extends Command> commandClass, CommandParameter parameter) {
        // Passes the node itself as the command's object, so the command has to reach the business
        // object through the node.
        return owner.createCommand(owner, fixture.domain, commandClass, parameter);
    }

    @Test
    public void commandsActOnTheBusinessObjects() {
        CommandStack stack = fixture.domain.getCommandStack();
        EClass keeper = (EClass) fixture.model.getEClassifier("Keeper");
        // The parameter names no owner, yet the set applies to the EClass behind the Keeper node,
        // and undo on the same stack restores its name.
        stack.execute(command(node("Keeper"), SetCommand.class, new CommandParameter(null, EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Warden")));
        assertEquals("Warden", keeper.getName());
        stack.undo();
        assertEquals("Keeper", keeper.getName());

        ContextItemProvider animal = node("Animal");
        // The collection holds the attribute's node, not the EAttribute, yet the removal takes the
        // attribute out of Animal, leaving only keeper.
        stack.execute(command(animal, RemoveCommand.class, new CommandParameter(null, null, Collections.singleton(node("attribute name : EString")))));
        assertEquals(1, ((EClass) fixture.model.getEClassifier("Animal")).getEStructuralFeatures().size());

        ContextItemProvider classes = node("Classes");
        // Removing the Classes category node from the package node must give a command that cannot
        // execute.
        assertFalse(command(node("Package zoo"), RemoveCommand.class, new CommandParameter(null, null, Collections.singleton(classes))).canExecute());

        // The enum node's command comes from EnumProvider, which answers every request with the
        // same identity command.
        assertEquals("enum command", command(node("enum Diet"), RemoveCommand.class, new CommandParameter(null, null, Collections.emptyList())).getLabel());
    }

    @Test
    public void treeFollowsTheModel() throws InterruptedException {
        // Builds and expands the items before the change, so the added class must appear as an
        // update of an already shown tree.
        fixture.shown();
        EClass bird = EcoreFactory.eINSTANCE.createEClass();
        bird.setName("Bird");
        fixture.domain.getCommandStack().execute(AddCommand.create(fixture.domain, fixture.model, EcorePackage.Literals.EPACKAGE__ECLASSIFIERS, bird));
        String expected = "Classes[Animal[attribute name : EString, keeper : Keeper], Keeper, Bird]";
        assertTrue(fixture.shownWhen(expected).contains(expected));

        EClass keeper = (EClass) fixture.model.getEClassifier("Keeper");
        // With delivery off the rename sends no notification, so only the explicit refresh of the
        // node can bring the new label into the tree.
        keeper.eSetDeliver(false);
        keeper.setName("Warden");
        node("Keeper").refresh();
        assertTrue(fixture.shownWhen("Warden, Bird]").contains("Warden, Bird]"));
        bird.eSetDeliver(false);
        bird.setName("Eagle");
        // refreshAll on the Warden node must also relabel Bird, whose rename likewise sent no
        // notification.
        node("Warden").refreshAll();
        assertTrue(fixture.shownWhen("Warden, Eagle]").contains("Warden, Eagle]"));
    }

    @Test
    public void renameInPlaceRunsAnUndoableOperation() throws Exception {
        ContextItemProvider diet = node("enum Diet");
        assertTrue(diet.isEditable(diet));
        assertEquals("Diet", diet.getUpdateableText(diet));
        // The rename goes through the workbench operation history, so undoing in the resource's
        // undo context must restore the old name.
        diet.setText(diet, "Food");
        EEnum food = (EEnum) diet.getValue();
        assertEquals("Food", food.getName());
        IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
        history.undo(new ResourceUndoContext(fixture.domain, food.eResource()), null, null);
        assertEquals("Diet", food.getName());

        ContextItemProvider animal = node("Animal");
        // Animal's node is not editable, so setText must leave the class name unchanged.
        assertFalse(animal.isEditable(animal));
        animal.setText(animal, "Beast");
        assertEquals("Animal", ((EClass) animal.getValue()).getName());
    }

    @Test
    public void failedRenameLeavesTheModelAndIsLogged() {
        ContextItemProvider diet = node("enum Diet");
        StringBuilder logged = new StringBuilder();
        // Keeps only error messages, so the assertion sees exactly the one failure message.
        ILogListener listener = (status, plugin) -> logged.append(status.getSeverity() == IStatus.ERROR ? status.getMessage() : "");
        Platform.addLogListener(listener);
        try {
            // The empty name makes EnumProvider throw after setting the name; the enum must still
            // be called Diet afterwards.
            diet.setText(diet, "");
        } finally {
            Platform.removeLogListener(listener);
        }
        assertEquals("Diet", ((EEnum) diet.getValue()).getName());
        assertEquals("Set text transaction failed.", logged.toString());
    }

    @Test
    public void categoryActionsAreRelocatedWithTheirMenuPath() {
        // From the package node the single action carries the category path, Classes then
        // Abstract, before its label; from Classes itself the path starts at Abstract.
        List<IAction> actions = node("Package zoo").getActionsFromCategories();
        assertEquals(1, actions.size());
        RelocatedAction add = (RelocatedAction) actions.get(0);
        assertEquals(Arrays.asList("Classes", "Abstract", "Add"), add.getPath());
        assertEquals(Arrays.asList("Abstract", "Add"), ((RelocatedAction) node("Classes").getActionsFromCategories().get(0)).getPath());

        EClass animal = (EClass) fixture.model.getEClassifier("Animal");
        // Running the relocated action on Animal must hand the delegate a selection whose first
        // element is Animal and then run it with the wrapped action, which ActionProvider's static
        // fields record.
        add.setTarget(animal);
        add.run();
        assertSame(animal, ActionProvider.selected);
        assertSame(add.getAction(), ActionProvider.ran);

        // The removed-categories list of Classes also yields the action under the path Abstract,
        // Add.
        List<IAction> removed = node("Classes").getActionsFromRemovedCategories();
        assertEquals(Arrays.asList("Abstract", "Add"), ((RelocatedAction) removed.get(0)).getPath());
    }
}
