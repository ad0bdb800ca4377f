/*
 * Adds a bottom-left error or warning overlay to the labels of ContextItemProvider elements in a
 * tree, based on a marker severity worked out by getSeverity. An item whose value is the same
 * object as its parent's value counts as a category and takes the highest severity among its
 * ContextItemProvider children, found recursively. Any other item gets its severity from the
 * plugin's problem tree path cache. The two overlay descriptors are built lazily from plugin
 * images on first use and kept in static fields shared by every instance.
 */
package com.calveria.emf.extras.treeviewer.decoration;

import com.calveria.emf.extras.treeviewer.ContextItemProvider;
import com.calveria.emf.extras.treeviewer.TreeEditorPlugin;

import java.net.URL;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Image;

/**
 * This decorator decorates the tree to represent problems with error and warning overlays.
 *
 */
public class Decorator implements ILightweightLabelDecorator {

    /**
     * Shared by all decorators; used for the debug trace of each decoration and for errors caught
     * while decorating.
     */
    protected static Log log = LogFactory.getLog(Decorator.class);

    // TODO allow customization
    protected static ImageDescriptor errorOverlayImageDescriptor  = null;
    protected static ImageDescriptor warningOverlayImageDescriptor  = null;

    public void addListener(ILabelProviderListener listener) {

    }

    public void dispose() {
    }

    /**
     * Returning false means no label property change ever asks the viewer to decorate an element
     * again through this decorator.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    /**
     * Elements that are not ContextItemProvider get no overlay. Any exception while decorating is
     * logged, and the element keeps whatever overlay was added before the failure.
     */
    public void decorate(Object element, IDecoration decoration) {

        if(element instanceof ContextItemProvider) {
            try {
                ContextItemProvider contextItemProvider = (ContextItemProvider) element;
                int severity = this.getSeverity(contextItemProvider);
                if(log.isDebugEnabled()) {
                    log.debug("Decorating to severity " + severity + " " + element);
                }
                Object image = null;
                // Severities are IMarker constants; info, or any value other than error and
                // warning, falls to the default branch.
                switch(severity) {
                    case IMarker.SEVERITY_ERROR:
                        // Built only on the first error decoration and reused for every later one.
                        if(Decorator.errorOverlayImageDescriptor == null) {
                            image = TreeEditorPlugin.getPlugin().getImage("decorators/error");
                            // The object returned for the image key is cast to a URL to create the
                            // descriptor.
                            Decorator.errorOverlayImageDescriptor = ImageDescriptor.createFromURL((URL) image);
                            if (image instanceof Image) {
                                ((Image)image).dispose();
                            }
                        }
                        decoration.addOverlay(Decorator.errorOverlayImageDescriptor, IDecoration.BOTTOM_LEFT);
                        break;
                    case IMarker.SEVERITY_WARNING:
                        // Same lazy build as the error overlay, using the warning image key.
                        if(Decorator.warningOverlayImageDescriptor == null) {
                            image = TreeEditorPlugin.getPlugin().getImage("decorators/warning");
                            Decorator.warningOverlayImageDescriptor = ImageDescriptor.createFromURL((URL) image);
                            if (image instanceof Image) {
                                ((Image)image).dispose();
                            }
                        }
                        decoration.addOverlay(Decorator.warningOverlayImageDescriptor, IDecoration.BOTTOM_LEFT);
                        break;
                    default:
                        // TODO this should be automatic.. by the decoration UI plugin.
                        decoration.addOverlay(null, IDecoration.BOTTOM_LEFT);
                }
            }
            catch(Exception e) {
                log.error("Could not decorate " + element, e);
            }
        }

    }

    /**
     * Starts from SEVERITY_INFO and only raises it, which relies on IMarker ordering info 0 <
     * warning 1 < error 2. For example, a category whose children report warning and info yields
     * warning.
     */
    private int getSeverity(ContextItemProvider contextItemProvider) {

        int severity = IMarker.SEVERITY_INFO;

        // TODO optimize..
        // We call getChildren here because at this point in the tree building  process,
        // the label is called before getChildren()
        Object parent = contextItemProvider.getParent(null);
        boolean isCategory = false;
        if (parent instanceof ContextItemProvider) {
            ContextItemProvider parentContextItemProvider = (ContextItemProvider) parent;
            // A child is considered a category if it's value is the same
            // as its parent value. This is messy but can't figure out a better
            // way of doing this.
            if (parentContextItemProvider.getValue() == contextItemProvider
                    .getValue()) {
                isCategory = true;
            }
        }
        if (isCategory) {
            // Children are requested for the item's own value, because the viewer asks for the
            // label before it asks for the children.
            Collection<?> children = contextItemProvider.getChildren(contextItemProvider.getValue());
            for (Object child : children) {
                if (child instanceof ContextItemProvider) {
                    int childSeverity = this.getSeverity((ContextItemProvider) child);
                    if (childSeverity > severity) {
                        severity = childSeverity;
                        // Error is the highest severity, so the scan of the remaining children
                        // stops here.
                        if (severity == IMarker.SEVERITY_ERROR) {
                            return severity;
                        }
                    }
                }
            }
        } else {
            // Non-category items are looked up in the cache that the plugin keeps of problem tree
            // paths.
            Cache problemTreePathCache = TreeEditorPlugin.getProblemTreePathCache();
            severity = problemTreePathCache.getSeverity(contextItemProvider);
        }

        return severity;
    }

}
