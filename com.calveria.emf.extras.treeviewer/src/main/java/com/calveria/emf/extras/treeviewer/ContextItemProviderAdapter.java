package com.calveria.emf.extras.treeviewer;

import com.calveria.emf.extras.treeviewer.internal.AbstractTreeEditorItemProvider;

import java.util.Collection;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * The delegate item provider of a business object whose class a tree item extends:
 * its children are the object's containments, and its changes reach the viewer.
 */
public class ContextItemProviderAdapter extends AbstractTreeEditorItemProvider {

    /**
     * Creates the item provider of the target; whoever creates it adds it to the target's adapters.
     */
    public ContextItemProviderAdapter(AdapterFactory adapterFactory, Notifier target) {
        super(adapterFactory);
    }

    /** The children features are the object's containment features. */
    @Override
    public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
        return ((EObject) object).eClass().getEAllContainments();
    }

    /** Forwards every change of the object to the viewer, for its children and its label. */
    @Override
    public void notifyChanged(Notification notification) {
        fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), true, true));
    }
}
