package com.calveria.emf.extras.treeviewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;

/**
 * An action that runs an <code>IActionDelegate</code> on the object it targets.
 */
public class DefaultDelegatingAction extends Action {

    protected IActionDelegate delegate;

    protected Object target;

    /**
     * Creates the action. Without an image it calls no setter but <code>setText</code>:
     * subclasses may redirect the setters to objects they have not assigned yet.
     */
    public DefaultDelegatingAction(String text, ImageDescriptor image, IActionDelegate delegate) {
        super(text);
        this.delegate = delegate;
        if (image != null) {
            setImageDescriptor(image);
        }
    }

    /** Targets the object and tells the delegate it is selected. */
    public void setTarget(Object target) {
        this.target = target;
        if (delegate != null) {
            delegate.selectionChanged(this, new StructuredSelection(target));
        }
    }

    @Override
    public void run() {
        if (delegate != null) {
            delegate.run(this);
        }
    }
}
